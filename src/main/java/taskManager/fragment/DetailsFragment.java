/*
 * Shows the task held in DataManager.selectedTaskDetails as an editable form and saves changes
 * when the host TaskDetailActivity's save button is pressed. The name and description are edited
 * in place. Type, priority, assignee, outcome and due date are picked in dialogs that receive the
 * target TextView, so the displayed text is the only record of those choices until
 * generateFormData reads it back. A save checks connectivity, builds a TaskUpdate and validates
 * required fields. It then either asks to confirm a chosen outcome (complete, incomplete, delete)
 * or sends the update, and each success path calls reloadTask before closing or alerting. Window
 * touches are blocked with FLAG_NOT_TOUCHABLE while a request runs, and showAlert releases them.
 */
package taskManager.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lorrotia.erezmobile.Connectivity;
import com.lorrotia.erezmobile.DataManager;
import com.lorrotia.erezmobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import taskManager.activity.TaskDetailActivity;
import taskManager.model.Agent;
import taskManager.model.TaskModel;
import taskManager.model.TaskUpdate;

import util.CompletionCallback;
import util.DateUtil;
import util.TaskUpdateInterface;

/**
 * Must be hosted in TaskDetailActivity: getActivity() is cast to it to reach saveButton and
 * navigation, so any other host fails with a ClassCastException.
 */
public class DetailsFragment extends Fragment {
    // Variable declarations
    private Connectivity connectivity;
    /**
     * Static and public, so it must be assigned from outside before a complete, incomplete or
     * delete succeeds; those three success paths call updateView on it.
     */
    public static TaskUpdateInterface taskUpdateInterface;
    private TextView taskName, typeTextView, priorityTextView, dueDateTV, assignedToTV, reference, outcomeTV, pinTitleTV;
    private EditText descriptionTV;
    private SwitchCompat pinSwitch;
    private TaskModel selectedTaskDetails;
    /**
     * Filled only by generateFormData from the current form text; they hold nothing before the
     * first save press.
     */
    private String name, type, priority, description, due_date, assignedAgent;
    /**
     * Starts as the task's stored pin state, follows the switch, and is read when formData is
     * built.
     */
    private boolean isPinned;
    /**
     * Rebuilt on each online save press and sent by DataManager.updateTask when no outcome action
     * is chosen.
     */
    private TaskUpdate formData;
    private ProgressBar progressBar;
    /**
     * Replaced by getOutcomes on every outcome click, so it always reflects the current
     * DataManager.taskTitle.
     */
    private Map<String, String> outcomes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Adjust-pan moves the window instead of resizing it, so the focused field stays visible
        // above the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        View view = inflater.inflate(R.layout.fragment_details
                , container, false);

        connectivity = new Connectivity(getActivity());
        // Read once here. The form and every later request use this object, so
        // DataManager.selectedTaskDetails must be set before the view is created or the calls
        // below throw a NullPointerException.
        selectedTaskDetails = DataManager.selectedTaskDetails;

        // Initialize FormUI
        taskName = view.findViewById(R.id.nameTextInput);
        taskName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
        typeTextView = view.findViewById(R.id.typeTextInput);
        priorityTextView = view.findViewById(R.id.priorityTextInput);
        dueDateTV = view.findViewById(R.id.dueDateTextView);
        assignedToTV = view.findViewById(R.id.assignToTV);
        descriptionTV = view.findViewById(R.id.desInputText);
        reference = view.findViewById(R.id.referenceText);
        pinSwitch = view.findViewById(R.id.pinSwitch);
        outcomeTV = view.findViewById(R.id.taskOutcomeTV);
        progressBar = view.findViewById(R.id.progressBar);
        pinTitleTV = view.findViewById(R.id.pinStatus);

        // Generate FormUI
        taskName.setText(selectedTaskDetails.getName());
        // capitalizeFirstLetter returns null for null or empty input, which leaves the field
        // blank; for example "high" is shown as "High".
        typeTextView.setText(capitalizeFirstLetter(selectedTaskDetails.getType()));
        priorityTextView.setText(capitalizeFirstLetter(selectedTaskDetails.getPriority()));

        // The literal string "null" is treated like a missing description, so it is never shown as
        // text.
        if (selectedTaskDetails.getDescription() != null && !selectedTaskDetails.getDescription().equals("null")) {
            descriptionTV.setText(capitalizeFirstLetter(selectedTaskDetails.getDescription()));
        } else {
            descriptionTV.setText(null);
        }

        // setReference calls equals on getReference(), so the task's reference must not be null.
        setReference();
        assignedToTV.setText(selectedTaskDetails.getAssignedAgent());
        // Converts the stored yyyy-MM-dd date to the display pattern MMM d, yyyy; generateFormData
        // applies the reverse conversion, so the field must keep the display pattern.
        dueDateTV.setText(DateUtil.changeDateFormat("yyyy-MM-dd", "MMM d, yyyy", selectedTaskDetails.getDueDate()));
        pinSwitch.setChecked(selectedTaskDetails.isPinned());
        isPinned = selectedTaskDetails.isPinned();
        // setRawInputType changes only the content type and leaves other view state alone, so the
        // keyboard offers a Done action for the description.
        descriptionTV.setImeOptions(EditorInfo.IME_ACTION_DONE);
        descriptionTV.setRawInputType(InputType.TYPE_CLASS_TEXT);

        // Needs the activity's navigation to have a selected item, so it runs after the views are
        // bound.
        handlePinVisibility();

        taskName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(
                    TextView v, int actionId, KeyEvent event) {
                // An Enter key arrives as a down event and then an up event. Returning true for
                // the down event claims the key so that the up event reaches this listener and is
                // handled like Done.
                boolean isEnterKey = (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
                boolean isEnterKeyUp = isEnterKey && event.getAction() == KeyEvent.ACTION_UP;
                boolean isEnterKeyDown = isEnterKey && event.getAction() == KeyEvent.ACTION_DOWN;

                // Consume the enter key down; act on done or enter key up
                if (actionId != EditorInfo.IME_ACTION_DONE && !isEnterKeyUp) {
                    // Any other action or key is left to the framework by returning false, except
                    // the Enter down event, which is consumed.
                    return isEnterKeyDown;
                }

                // Dropping focus and hiding the keyboard ends editing without moving to another
                // field.
                taskName.clearFocus();
                InputMethodManager in = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(taskName.getWindowToken(), 0);
                return true;
            }
        });

        taskName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The two text fields clear each other's focus, so at most one of them shows a
                // cursor at a time.
                if (hasFocus) {
                    descriptionTV.clearFocus();
                    taskName.setTextIsSelectable(true);
                    taskName.setCursorVisible(true);
                }
            }
        });

        descriptionTV.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(
                    TextView v, int actionId, KeyEvent event) {
                boolean isEnterKey = (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
                boolean isEnterKeyUp = isEnterKey && event.getAction() == KeyEvent.ACTION_UP;
                boolean isEnterKeyDown = isEnterKey && event.getAction() == KeyEvent.ACTION_DOWN;

                // Unlike the name listener, focus is cleared before the action check, so every
                // editor action on the description drops its focus, even those returned unhandled.
                descriptionTV.clearFocus();

                // Consume the enter key down; act on done or enter key up
                if (actionId != EditorInfo.IME_ACTION_DONE && !isEnterKeyUp) {
                    return isEnterKeyDown;
                }

                InputMethodManager in = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(descriptionTV.getWindowToken(), 0);
                return true;
            }
        });

        descriptionTV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    taskName.clearFocus();
                    descriptionTV.setTextIsSelectable(true);
                    descriptionTV.setCursorVisible(true);
                }
            }
        });

        pinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                taskName.clearFocus();
                descriptionTV.clearFocus();
                // Only the field changes here; the pin state reaches the server when the save
                // button builds formData.
                if (isChecked) {
                    isPinned = true;
                } else {
                    isPinned = false;
                }
            }
        });

        typeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                taskName.clearFocus();
                descriptionTV.clearFocus();

                // Passes neither flag, so the type names appear in the map's own iteration order
                // with a blank entry first.
                displayDialogFragment(typeTextView, "typeFragment", DataManager.types, false, false);
            }
        });

        priorityTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                taskName.clearFocus();
                descriptionTV.clearFocus();
                // The null map is ignored: priority=true makes displayDialogFragment read
                // DataManager.priorities instead.
                displayDialogFragment(priorityTextView, "priorityFragment", null, true, false);
            }
        });

        dueDateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                taskName.clearFocus();
                descriptionTV.clearFocus();
                displayDatePicker(dueDateTV);
            }
        });

        assignedToTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                taskName.clearFocus();
                descriptionTV.clearFocus();
                // sort=true lists the agent names alphabetically, with the blank entry normally
                // first.
                displayDialogFragment(assignedToTV, "assignedToFragment", DataManager.assignedToAgents, false, true);
            }
        });

        outcomeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                taskName.clearFocus();
                descriptionTV.clearFocus();
                // getOutcomes must run first because it replaces the outcomes field that is passed
                // next. A HashMap gives no defined order, so the two outcome choices may appear in
                // either order.
                getOutcomes();
                displayDialogFragment(outcomeTV, "outcomeFragment", outcomes, false, false);
            }
        });

        ((TaskDetailActivity) getActivity()).saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, nothing is read from the form and only the connectivity alert is
                // shown.
                if (connectivity.amOnline()) {
                    // formData is built before validation, from whatever the fields show at this
                    // moment.
                    generateFormData();

                    if (isRequiredFieldValid()) {
                        progressBar.setVisibility(View.VISIBLE);
                        // The callback runs only when the outcome text is not one of the three
                        // action labels. For those labels a confirmation alert opens instead, and
                        // the chosen action runs from its OK button without sending formData.
                        handleTaskOutcome(new CompletionCallback() {
                            @Override
                            public void onSuccess(Boolean success) {
                                if (success) {
                                    taskName.clearFocus();
                                    descriptionTV.clearFocus();
                                    // Sends the edited fields. On success both lists are refreshed
                                    // before the user is told.
                                    DataManager.updateTask(formData, new CompletionCallback() {
                                        @Override
                                        public void onSuccess(Boolean success) {
                                            if (success) {
                                                reloadTask(new CompletionCallback() {
                                                    @Override
                                                    public void onSuccess(Boolean success) {
                                                        if (success) {
                                                            progressBar.setVisibility(View.GONE);
                                                            // reload=true makes OK set
                                                            // DataManager.shouldReloadTask and finish the
                                                            // activity.
                                                            showAlert("Task Updated", "Your task has been successfully updated.", null, true, false, false, false, true,  false);
                                                        } else {
                                                            // showAlert hides the progress bar and clears the
                                                            // touch block itself, so this branch needs no
                                                            // separate cleanup.
                                                            showAlert("Error", "Something went wrong while updating this task. Please try again!", null, false, false, false, false, false, true);
                                                        }

                                                        // Runs after either alert and clears
                                                        // FLAG_NOT_TOUCHABLE again 500 ms later. Pressing OK
                                                        // on the success alert sets the flag again just
                                                        // before the activity finishes.
                                                        new Handler().postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                            }
                                                        }, 500);
                                                    }
                                                });
                                            } else {
                                                progressBar.setVisibility(View.GONE);
                                                showAlert("Error", "Something went wrong. Please try again!", null, false, false, false, false, false, true);
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                    }
                                                }, 500);
                                            }
                                        }
                                    });
                                } else {
                                    progressBar.setVisibility(View.GONE);
                                    showAlert("Error", "Something went wrong. Please try again!", null, false, false, false, false, false,  true);
                                }
                            }
                        });
                    }
                } else {
                    // connectivityError=true makes OK clear the touch block again.
                    showAlert("Connectivity Error", "Your device has lost connection to the server. Please check your internet connection and try again.", null, false, false, false, false, false, true);
                }
            }
        });

        return view;
    }

    /**
     * The picker receives the due-date TextView through setmTextView. Whatever text ends up there
     * is parsed later with the MMM d, yyyy pattern.
     */
    private void displayDatePicker(TextView textView) {
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        FragmentActivity activity = getActivity();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        datePickerFragment.setmTextView(textView);
        datePickerFragment.show(fragmentManager, "datePickerFrag");
    }

    /**
     * sort is checked first, so it takes effect even if priority is also true. When priority is
     * true the keyValue argument is ignored and DataManager.priorities supplies the entries.
     */
    private void displayDialogFragment(TextView textView, String fragmentName, Map<String, String> keyValue, boolean priority, boolean sort) {
        DialogFragment dialogFragment = new DialogFragment();
        FragmentActivity activity = getActivity();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        dialogFragment.setmTextView(textView);

        if (sort) {
            dialogFragment.setDataArray(generateParams(keyValue, true));
        } else if (!priority) {
            dialogFragment.setDataArray(generateParams(keyValue, false));
        } else {
            // Handle priority passing the values
            dialogFragment.setDataArray(generatePriorityParams(DataManager.priorities));
        }

        dialogFragment.show(fragmentManager, fragmentName);
    }

    /**
     * Copies the map's values, puts a single-space entry at index 0, and optionally sorts. For
     * example {a=Zoe, b=Al} with sort gives [" ", "Zoe", "Al"], which sorts to [" ", "Al", "Zoe"].
     * A null map returns null, which is passed on to setDataArray.
     */
    private String[] generateParams(Map<String, String> keyValue, boolean sort) {
        String[] arrayParams = null;

        if (keyValue != null) {
            ArrayList<String> values = new ArrayList(keyValue.values());
            // The space code is lower than any letter or digit, so after sorting this entry stays
            // first unless a value is empty or starts with a control character.
            values.add(0, " ");

            if (sort) {
                Collections.sort(values);
            }

            arrayParams = values.toArray(new String[0]);
        }

        return arrayParams;
    }

    /**
     * Keeps the order of the given list and prepends the same single-space entry. A null list
     * returns null.
     */
    private String[] generatePriorityParams(ArrayList<String> priorities) {
        String[] arrayParams = null;

        if (priorities != null) {
            try {
                ArrayList<String> values = new ArrayList<>(priorities);
                values.add(0, " ");
                arrayParams = values.toArray(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return arrayParams;
    }

    /**
     * Linear search for the first agent whose name exactly matches the displayed assignee. If none
     * matches it returns null, and that null becomes the agent id in formData.
     */
    private String getAgentId() {
        for (Agent agent: DataManager.assignedAgents) {
            if (agent.getAgentName().equals(assignedToTV.getText().toString())) {
                return String.valueOf(agent.getAgentId());
            }
        }

        return null;
    }

    /**
     * Uppercases the whole string but keeps only its first character, then appends the rest
     * unchanged. Null or empty input returns null rather than an empty string.
     */
    private String capitalizeFirstLetter(String text)
    {
        String firstLetter = null;

        try {
            if (text != null && text.length() != 0) {
                firstLetter = text.toUpperCase().charAt(0) + text.substring(1, text.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return firstLetter;
    }

    /**
     * Only the values are shown and later compared. They must match the case labels in
     * handleTaskOutcome exactly, or a chosen outcome falls to the default branch and saves as a
     * plain update.
     */
    private Map<String, String> getOutcomes() {
        outcomes = new HashMap<>();

        // Tasks opened from the Completed Tasks list can only be reopened; all other lists offer
        // completion and deletion.
        if (DataManager.taskTitle.equals("Completed Tasks")) {
            outcomes.put("complete", "Mark As Incomplete");
        } else {
            outcomes.put("complete", "Mark As Complete");
            outcomes.put("delete", "Delete Task");
        }

        return outcomes;
    }

    /**
     * Hides the pin row only when the list is Completed Tasks and the details tab is the selected
     * navigation item. requireActivity throws if the fragment is detached.
     */
    public void handlePinVisibility() {
        int selectedItemId = ((TaskDetailActivity) requireActivity()).navigation.getSelectedItemId();
        MenuItem selectedMenuItem = ((TaskDetailActivity) requireActivity()).navigation.getMenu().findItem(selectedItemId);

        if (DataManager.taskTitle.equals("Completed Tasks") && selectedMenuItem.getItemId() == R.id.task_details) {
            pinTitleTV.setVisibility(View.GONE);
            pinSwitch.setVisibility(View.GONE);
        } else {
            pinTitleTV.setVisibility(View.VISIBLE);
            pinSwitch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks the fields in the order name, type, priority, assignee, due date and alerts only for
     * the first empty one. Only the name is trimmed, so the other fields pass with any non-empty
     * text.
     */
    private boolean isRequiredFieldValid() {
        boolean isValid = false;

        if (TextUtils.isEmpty(taskName.getText()) || taskName.getText().toString().trim().length() == 0) {
            showAlert("Incomplete Task Information", "Task Name must be provided.", null, false, false, false, false, false,  false);
        } else if (TextUtils.isEmpty(typeTextView.getText()) || typeTextView.getText().toString().length() == 0) {
            showAlert("Incomplete Task Information", "Task Type must be provided.", null, false, false, false, false, false,  false);
        } else if (TextUtils.isEmpty(priorityTextView.getText()) || priorityTextView.getText().toString().length() == 0) {
            showAlert("Incomplete Task Information", "Priority must be provided", null, false, false, false, false, false,  false);
        } else if (TextUtils.isEmpty(assignedToTV.getText()) || assignedToTV.getText().toString().length() == 0) {
            showAlert("Incomplete Task Information", "Assign To must be provided.", null, false, false, false, false, false,  false);
        } else if (TextUtils.isEmpty(dueDateTV.getText().toString()) || dueDateTV.getText().toString().length() == 0) {
            showAlert("Incomplete Task Information", "Due Date must be provided.", null, false, false, false, false, false,  false);
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Opens a modal alert whose OK button runs the action named by the flags. The reload, delete,
     * complete and incomplete flags choose what OK does; success picks the done icon;
     * connectivityError makes OK release the touch block.
     */
    private void showAlert(String title, String message, String cancelButton, boolean reload, boolean deleteTask, boolean completeTask, boolean incompleteTask, boolean success, boolean connectivityError) {
        // Opening any alert releases the touch block and hides the progress bar, so callers need
        // not do either on error paths.
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressBar.setVisibility(View.GONE);
        AlertDialog.Builder alertDialogBuilder;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(getActivity());
        }

        // The done icon marks success; every other alert uses the system warning icon.
        int icon = success ? R.drawable.ic_done : android.R.drawable.ic_dialog_alert;

        // setCancelable(false) blocks back and outside taps, so the alert closes only through one
        // of its buttons.
        alertDialogBuilder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Touches are blocked again only when an action starts; an alert that starts
                        // none, such as a validation alert, leaves the screen usable.
                        if (deleteTask || completeTask || incompleteTask || reload) {
                            // The block stays on while the chosen request runs and is lifted by
                            // the next alert or by finishing the activity.
                            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }
                        dialogInterface.dismiss();
                        // Parsed on every OK press, so the task id must be a decimal int string or
                        // a NumberFormatException is thrown.
                        int taskId = Integer.parseInt(selectedTaskDetails.getId());

                        // These are separate ifs, not else-ifs. Every call in this code sets at
                        // most one of the four action flags.
                        if (deleteTask) {
                            deleteTask(taskId);
                        } if (completeTask) {
                            markTaskAsComplete(taskId);
                        } if (incompleteTask) {
                            markTaskAsIncomplete(taskId);
                        } if (reload) {
                            DataManager.shouldReloadTask = true;
                            getActivity().finish();
                        } if (connectivityError) {
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }

                    }
                })

                .setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel only dismisses. The touch block and progress bar were already
                        // reset when the alert opened, so nothing needs undoing.
                        dialogInterface.dismiss();
                    }
                })
                .setIcon(icon)
                .setCancelable(false)
                .show();
    }

    private void generateFormData() {
        name = taskName.getText().toString();
        type = typeTextView.getText().toString();
        // Priority is shown capitalized but sent in lower case; type is sent as displayed.
        priority = priorityTextView.getText().toString().toLowerCase();
        description = descriptionTV.getText().toString();
        // Reverses the display conversion made when the form was filled, giving the yyyy-MM-dd
        // form.
        due_date = DateUtil.changeDateFormat("MMM d, yyyy", "yyyy-MM-dd", dueDateTV.getText().toString());

        // The assignee is resolved to an id here, so the displayed name must match an entry in
        // DataManager.assignedAgents.
        formData = new TaskUpdate(name, type, priority, selectedTaskDetails.getId(), description, getAgentId(), isPinned, due_date, "");
    }

    private void setReference() {
        // "N/A" marks a task without a reference, and the label is then hidden entirely.
        if (!selectedTaskDetails.getReference().equals("N/A")) {
            reference.setVisibility(View.VISIBLE);
            reference.setText("Reference: " + selectedTaskDetails.getReference());
        } else {
            reference.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses by the outcome field's displayed text. Each action label opens a confirmation with a
     * Cancel button; any other text, blank included, blocks touches and reports success at once.
     */
    private void handleTaskOutcome(CompletionCallback completionCallback) {
        switch (outcomeTV.getText().toString()) {
            case "Mark As Complete":
                showAlert("Complete Task?", "Are you sure you want to mark this task as complete?", "Cancel", false, false, true, false, false, false);
                break;
            case "Mark As Incomplete":
                showAlert("Incomplete Task?", "Are you sure you want to mark this task as incomplete?", "Cancel", false, false, false, true, false, false);
                break;
            case "Delete Task":
                showAlert("Delete Task?", "Are you sure you want to delete this task?", "Cancel", false, true, false, false, false, false);
                break;
            default:
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                completionCallback.onSuccess(true);
        }
    }

    /**
     * After the server accepts, both lists are reloaded; only then is the list screen told to
     * update and the activity closed.
     */
    private void markTaskAsComplete(int taskId) {
        progressBar.setVisibility(View.VISIBLE);
        DataManager.completeTask(taskId, new CompletionCallback() {
            @Override
            public void onSuccess(Boolean success) {
                if (success) {
                    reloadTask(new CompletionCallback() {
                        @Override
                        public void onSuccess(Boolean success) {
                            if (success) {
                                DataManager.shouldReloadTask = true;
                                // Needs taskUpdateInterface to have been assigned, or this throws
                                // a NullPointerException after a successful request.
                                taskUpdateInterface.updateView();
                                progressBar.setVisibility(View.GONE);
                                getActivity().finish();
                            } else {
                                progressBar.setVisibility(View.GONE);
                                showAlert("Error", "We are unable to mark this task as complete at this time. Please try again!", null, false, false, false, false, false, false);
                            }
                        }
                    });
                } else {
                    showAlert("Error", "We are unable to mark this task as complete at this time. Please try again!", null, false, false, false, false, false, true);
                }
            }
        });
    }

    /**
     * Same sequence as markTaskAsComplete, except that updateView runs before shouldReloadTask is
     * set.
     */
    private void markTaskAsIncomplete(int taskId) {
        progressBar.setVisibility(View.VISIBLE);
        DataManager.incompleteTask(taskId, new CompletionCallback() {
            @Override
            public void onSuccess(Boolean success) {
                if (success) {
                    reloadTask(new CompletionCallback() {
                        @Override
                        public void onSuccess(Boolean success) {
                            if (success) {
                                taskUpdateInterface.updateView();
                                DataManager.shouldReloadTask = true;
                                progressBar.setVisibility(View.GONE);
                                getActivity().finish();
                            } else {
                                progressBar.setVisibility(View.GONE);
                                showAlert("Error", "We are unable to mark this task as incomplete at this time. Please try again!", null, false, false, false, false, false, true);
                            }
                        }
                    });
                } else {
                    showAlert("Error", "We are unable to mark this task as incomplete at this time. Please try again!", null, false, false, false, false, false, true);
                }
            }
        });
    }

    /**
     * Same sequence as markTaskAsComplete, using DataManager.deleteTask.
     */
    private void deleteTask(int taskId) {
        progressBar.setVisibility(View.VISIBLE);
        DataManager.deleteTask(taskId, new CompletionCallback() {
            @Override
            public void onSuccess(Boolean success) {
                if (success) {
                    reloadTask(new CompletionCallback() {
                        @Override
                        public void onSuccess(Boolean success) {
                            if (success) {
                                DataManager.shouldReloadTask = true;
                                taskUpdateInterface.updateView();
                                progressBar.setVisibility(View.GONE);
                                getActivity().finish();
                            } else {
                                progressBar.setVisibility(View.GONE);
                                showAlert("Error", "We are unable to delete at this time. Please try again!", null, false, false, false, false, false, true);
                            }
                        }
                    });
                } else {
                    showAlert("Error", "We are unable to delete at this time. Please try again!", null, false, false, false, false, false, true);
                }
            }
        });
    }

    /**
     * Runs the task list load and the filter load and calls completionCallback with true only
     * after both have reported success. The first load that reports false calls it once with false
     * and sets the count to 0, so the other load's result calls nothing.
     */
    private void reloadTask(CompletionCallback completionCallback) {
        // A one-element array lets both anonymous callbacks change a shared counter, because
        // captured locals must be effectively final.
        final int[] numRequests = new int[]{2};
        // A new single-thread executor starts both loads off the calling thread, one after the
        // other. The result is reported through completionCallback rather than returned.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                DataManager.loadTasksDataOnline(new CompletionCallback() {
                    @Override
                    public void onSuccess(Boolean success) {
                        if (success) {
                            // Both loads succeeding take the count from 2 to 1 to 0, and only the
                            // second decrement reports true.
                            numRequests[0] -= 1;

                            if (numRequests[0] == 0) {
                                completionCallback.onSuccess(true);
                            }
                        } else if (numRequests[0] > 0) {
                            // Zeroing the count stops later results from reporting again. A
                            // success arriving afterwards drops the count to -1, which never
                            // equals 0.
                            numRequests[0] = 0;
                            completionCallback.onSuccess(false);
                        }
                    }
                });

                DataManager.loadTaskFilterDataOnline(new CompletionCallback() {
                    @Override
                    public void onSuccess(Boolean success) {
                        if (success) {
                            numRequests[0] -= 1;

                            if (numRequests[0] == 0) {
                                completionCallback.onSuccess(true);
                            }
                        } else if (numRequests[0] > 0) {
                            numRequests[0] = 0;
                            completionCallback.onSuccess(false);
                        }
                    }
                });
            }
        });
    }
}
