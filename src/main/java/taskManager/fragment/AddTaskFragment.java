/*
 * Form screen for creating a task, hosted by TaskActivity. onCreateView wires each field to a
 * picker: dialog pickers for type, priority, classification and assignee, a date picker for the
 * due date, and the Clients, Reservations and ClassificationActivity screens for entity fields.
 * Client and confirmation text are read back from the "userPrefs" shared preferences through
 * updateClientName and updateConfirmationNum, and the other entity names arrive through the
 * ClassificationInterface callbacks. The chosen classification label drives which entity rows are
 * visible, through okClick and handleViewVisibility. On save, both validators must pass; the form
 * then goes to DataManager.createNewTask when online, or is stored as a TaskOffline row in the
 * local task table otherwise, and a success alert pops this fragment and asks taskReloadInterface
 * to reload.
 */
package taskManager.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lorrotia.erezmobile.Clients;
import com.lorrotia.erezmobile.Connectivity;
import com.lorrotia.erezmobile.DataManager;
import com.lorrotia.erezmobile.R;
import com.lorrotia.erezmobile.Reservations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import taskManager.activity.ClassificationActivity;
import taskManager.activity.TaskActivity;
import taskManager.model.Agent;
import taskManager.model.Group;
import taskManager.model.MarketingEffort;
import taskManager.model.SalesOpportunity;
import taskManager.model.TaskOffline;
import taskManager.model.VendorCoop;

import util.ClassificationInterface;
import util.CompletionCallback;
import util.DatabaseHelper;
import util.DateUtil;
import util.MapUtil;
import util.TaskReloadInterface;

/**
 * Implements DialogOkButtonInterface so that okClick runs after a picker dialog's OK, and
 * ClassificationInterface so that ClassificationActivity can hand back the chosen group,
 * opportunity, marketing effort or vendor name.
 */
public class AddTaskFragment extends Fragment implements DialogFragment.DialogOkButtonInterface, ClassificationInterface {

    /**
     * Value views whose current text is the form state. The save path reads these views again
     * rather than keeping a separate model, so whatever text is showing at save time is what gets
     * sent or stored.
     */
    private TextView assignedToTV, dueDateTV,travelTypeTV,confirmationTV,
            clientTV,groupNumbTV,opportunityNameTV,vendorNameTV,marketingEffNameTV,classTextView,
            typeTextView,priorityTextView, descriptionTV,taskName;
    private SwitchCompat pinSwitch;
    /**
     * Title labels paired with the entity value views. Each assign...Visibility method shows or
     * hides a title together with its value, so a row is never half visible.
     */
    private TextView clientTitleTV,travelTypeTitleTV,confirmationTitleTV,groupTitleTV,
            opportunityTitleTV,marketingEffTitleTV,vendorNameTitleTV;
    /**
     * Queried once per save; amOnline decides between the server call and the local database
     * insert.
     */
    private Connectivity connectivity;
    /**
     * The "userPrefs" file. It holds agentId, the default taskType and taskPriority, and the
     * client, confirmation and reservation chosen in the Clients and Reservations screens.
     */
    private SharedPreferences prefs;
    /**
     * Only created in the classification click handler, where it clears the previous client and
     * reservation choices.
     */
    private SharedPreferences.Editor editor;

    /**
     * Static slot that is filled from outside this class. showAlert calls reloadTaskData on it
     * after a successful save pops this fragment, so it must be set before a save can succeed.
     */
    public static TaskReloadInterface taskReloadInterface;

    /**
     * Overwritten from the views each time buildFormData or getTaskOfflineData runs; they hold only
     * the last values read.
     */
    private String name, type ,priority,description,due_date, clientId, travelType ,groupNumb,opportunityName,
            marketingEffName, vendorName,classificationText, assignedAgent;

    /**
     * Writable local database opened in onCreateView; the offline branch of the save button
     * inserts into DatabaseHelper.TASK_TABLE_NAME through it.
     */
    private SQLiteDatabase db;
    /**
     * Request body for the online create call. buildFormData replaces it on each save; the empty
     * map made in onCreateView only keeps it non-null before that.
     */
    private Map<String, Object> formData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_task_add, container, false);

        // ADJUST_PAN pans the window to keep the focused field above the keyboard instead of
        // resizing the layout. The casts that follow assume the host is TaskActivity; they hide
        // the action bar and turn off pull-to-refresh and the sliding-menu swipe, and nothing in
        // this class turns them back on.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // setup layout
        ((TaskActivity)getActivity()).getSupportActionBar().hide();
        ((TaskActivity)getActivity()).swipeRefresher.setEnabled(false);
        // sliding menu does not react to touches above
        ((TaskActivity)getActivity()).menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        // Both callbacks are static slots, so the most recently created form is the one that
        // receives picker OK clicks and classification results.
        DialogFragment.setDialogOkButtonInterface( this);
        ClassificationActivity.classificationInterface = this;

        //initialize local database
        connectivity = new Connectivity(getActivity());
        // createTaskTable runs with the same database handle on every view creation, before any
        // offline insert can happen.
        db = DatabaseHelper.getInstance(getActivity()).getWritableDatabase();
        DatabaseHelper.getInstance(getActivity()).createTaskTable(db);

        taskName = view.findViewById(R.id.nameTextInput);
        taskName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        typeTextView = view.findViewById(R.id.typeTextInput);
        priorityTextView = view.findViewById(R.id.priorityTextInput);
        classTextView = view.findViewById(R.id.classTextView);
        dueDateTV = view.findViewById(R.id.dueDateTextView);
        assignedToTV = view.findViewById(R.id.assignToTV);
        descriptionTV = view.findViewById(R.id.desInputText);
        descriptionTV.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        pinSwitch = view.findViewById(R.id.pinSwitch);
        Button button = view.findViewById(R.id.saveButton);

        clientTitleTV = view.findViewById(R.id.clientText);
        clientTV = view.findViewById(R.id.clientTextView);
        travelTypeTV = view.findViewById(R.id.travelTypeTextView);
        travelTypeTitleTV = view.findViewById(R.id.travelTypeText);
        confirmationTV = view.findViewById(R.id.confirmTextView);
        confirmationTitleTV = view.findViewById(R.id.confirmText);
        groupTitleTV = view.findViewById(R.id.groupText);
        groupNumbTV = view.findViewById(R.id.groupTextView);
        marketingEffNameTV = view.findViewById(R.id.marketingEffTextView);
        marketingEffTitleTV = view.findViewById(R.id.marketingEffText);
        opportunityNameTV = view.findViewById(R.id.saleOppTextView);
        opportunityTitleTV = view.findViewById(R.id.saleOppText);
        vendorNameTV = view.findViewById(R.id.vendorCoopTextView);
        vendorNameTitleTV = view.findViewById(R.id.vendorCoopText);

        // Start from an empty map so that formData is non-null even before the first save builds
        // it.
        formData = new HashMap<>();
        // Must be loaded before getAgentName and the default type and priority lookups, which all
        // read it.
        prefs = getActivity().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        // getAgentName returns null when no agent matches the stored id. The field then stays
        // empty and validation asks for Assign To.
        assignedToTV.setText(getAgentName());

        // The form opens on the "None" classification, so handleViewVisibility hides every entity
        // row until another classification is picked.
        classTextView.setText("None");
        handleViewVisibility(classTextView.getText().toString());

        // Gives the description keyboard a Done action, which the editor listener below treats
        // like a release of the Enter key.
        descriptionTV.setImeOptions(EditorInfo.IME_ACTION_DONE);
        descriptionTV.setRawInputType(InputType.TYPE_CLASS_TEXT);

        // do when hit enter on keyboard
        taskName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter key down is reported as handled so the field takes no action of its own on
                // it. The keyboard is hidden only on Done or on Enter release, so a single press
                // hides it once rather than twice.
                boolean handled = false;
                boolean enterPressed = event != null &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER;

                boolean enterReleased = enterPressed &&
                        event.getAction() == KeyEvent.ACTION_UP;

                boolean enterDown = enterPressed &&
                        event.getAction() == KeyEvent.ACTION_DOWN;

                if (actionId == EditorInfo.IME_ACTION_DONE || enterReleased) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(taskName.getWindowToken(), 0);

                    handled = true;
                } else if (enterDown){
                    handled = true;
                }
                return handled;
            }
        });

        // Same key handling as the name field, applied to the description field.
        descriptionTV.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                boolean enterPressed = event != null &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER;

                boolean enterReleased = enterPressed &&
                        event.getAction() == KeyEvent.ACTION_UP;

                boolean enterDown = enterPressed &&
                        event.getAction() == KeyEvent.ACTION_DOWN;

                if (actionId == EditorInfo.IME_ACTION_DONE || enterReleased) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(descriptionTV.getWindowToken(), 0);

                    handled = true;
                } else if (enterDown){
                    handled = true;
                }
                return handled;
            }
        });

        // Default type taken from the stored "taskType" with its first letter capitalised. When
        // nothing is stored it is null, the field stays empty and the Task Type check fails until
        // a type is picked.
        typeTextView.setText(getDefaultType());
        typeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type picker: needNone, shouldSort and omitEmpty are all false, so generateParams
                // puts a " " entry before the type names.
                displayDialogFragment(typeTextView, "typeFragment", DataManager.types,false, false, false,false );
            }
        });

        // Default priority comes from the stored "taskPriority", capitalised the same way as the
        // type.
        priorityTextView.setText(getDefaultPriority());
        priorityTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPriority is true, so the map argument is ignored and the list comes from
                // DataManager.priorities with a blank entry added first.
                displayDialogFragment(priorityTextView,"priorityFragment",null ,false, false, false, true);
            }
        });

        classTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored client name, confirmation and reservation id on every
                // classification tap. After that, updateClientName and updateConfirmationNum read
                // null until a new pick is made, and getReservationId returns an empty string.
                editor = prefs.edit();
                editor.putString("selectedClientName", null);
                editor.putString("selectedConfirmation", null);
                editor.putString("selectedReservationId", null);
                editor.apply();

                // needNone is true, so "None" is listed first; the label picked here is what
                // handleViewVisibility, buildFormData and getTaskOfflineData switch on.
                displayDialogFragment(classTextView, "classFragment", DataManager.classifications,true, false, false, false);
            }
        });

        dueDateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayDatePicker(dueDateTV);
            }
        });

        assignedToTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agent picker with a blank first entry. The displayed name is later turned back
                // into an id by getAgentId.
                displayDialogFragment(assignedToTV,"assignedToFragment",DataManager.assignedToAgents,false, false, false, false);
            }
        });

        travelTypeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // omitEmpty is true here, so only the travel-type names are listed, with no blank
                // entry.
                displayDialogFragment(travelTypeTV,"travelTypeFragment",DataManager.travelTypes,false, false, true, false);
            }
        });

        clientTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets this shared DataManager flag before the Clients screen opens; the chosen
                // client comes back through shared preferences rather than an activity result.
                DataManager.isClientLoadedFromTask = true;
                Intent intent = new Intent(getActivity(), Clients.class);
                startActivity(intent);
            }
        });

        confirmationTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flag as for the client picker, this time set before the Reservations screen
                // opens.
                DataManager.isClientLoadedFromTask = true;
                Intent intent = new Intent(getActivity(), Reservations.class);
                startActivity(intent);
            }
        });

        groupNumbTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ClassificationActivity reads DataManager.selectedClassification to pick its
                // list. These plural strings differ from the singular labels used by
                // handleViewVisibility, and the result returns through updateGroupNumber.
                DataManager.selectedClassification = "Groups";
                Intent intent = new Intent(getActivity(), ClassificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        opportunityNameTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same launch as the group picker; the chosen name comes back through
                // updateOpportunity.
                DataManager.selectedClassification= "Sales Opportunities";
                Intent intent = new Intent(getActivity(), ClassificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        marketingEffNameTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same launch as the group picker; the chosen name comes back through
                // updateMarketingEffort.
                DataManager.selectedClassification = "Marketing Efforts";
               Intent intent = new Intent(getActivity(), ClassificationActivity.class);
               intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
               startActivity(intent);
            }
        });

        vendorNameTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same launch as the group picker; the chosen name comes back through
                // updateVendorCoop.
                DataManager.selectedClassification = "Vendor Co-Ops";
               Intent intent = new Intent(getActivity(), ClassificationActivity.class);
               intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
               startActivity(intent);
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The && short-circuits, so entity fields are only checked once the default fields
                // pass, and at most one validation alert appears per tap.
                if (isDefaultFieldValid() && isEntityFieldValid()){
                    // Blocks all touches on the window until a save callback has run and its 500
                    // ms delay has passed, so the task cannot be submitted twice.
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    final ProgressBar circleProgressBar = new ProgressBar(Objects.requireNonNull(getActivity()));
                    circleProgressBar.setVisibility(View.VISIBLE);

                    // formData is built on both branches, but only the online branch sends it; the
                    // offline branch builds its own TaskOffline.
                    buildFormData(classTextView.getText().toString());

                    // The online branch posts formData through DataManager.createNewTask. The
                    // offline branch inserts a TaskOffline row into the local task table, and the
                    // two callbacks then show the same alerts.
                    if (connectivity.amOnline()) {
                        DataManager.createNewTask(formData,new CompletionCallback() {
                            @Override
                            public void onSuccess(Boolean val) {
                                // A false result shows an error alert with shouldPop false, so the
                                // form stays open with its values for another try.
                                if (val) {
                                    circleProgressBar.setVisibility(View.GONE);
                                    showAlert("New Task Created", "Your task has been successfully created.", true, true);
                                } else {
                                    showAlert("Error", "Something went wrong. Please try again!", true, false);
                                }
                                // Runs after both success and failure. It restores touch 500 ms
                                // after the alert is shown, so the alert's own OK tap still works.
                                new Handler().postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                            }

                                        }, 500);
                            }
                        });

                    } else {
                        // add task to local database
                        DataManager.addOfflineTask(db, DatabaseHelper.TASK_TABLE_NAME, getTaskOfflineData(), new CompletionCallback() {
                            @Override
                            public void onSuccess(Boolean val) {
                                circleProgressBar.setVisibility(View.GONE);
                                // Same success and failure handling as the online callback,
                                // applied to the local insert.
                                if (val) {
                                    // show alert
                                    showAlert("New Task Created", "Your task has been successfully created.", true, true);
                                } else {
                                    showAlert("Error", "Something went wrong. Please try again!", true,false);
                                }

                                new Handler().postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                            }

                                        }, 500);
                            }
                        });
                    }

                } else {
                    // Only logs here; the validator that failed has already shown its own alert.
                    Log.e("FORM VALIDATION","FALSE");
                }
            }
        });
        return view;
    }

    // Display DatePicker Fragment
    private void displayDatePicker(TextView selectedTextView) {
        // Shows a date picker that writes into the given view. buildFormData later parses that text
        // as "MMM d, yyyy".
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        FragmentActivity fragmentActivity = Objects.requireNonNull(getActivity());
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        // The picker writes the chosen date straight into the view it is given, so no separate
        // date field is kept.
        datePickerFragment.setmTextView(selectedTextView);
        datePickerFragment.show(fragmentManager, "datePickerFrag");
    }

    // Display Dialog Picker Fragment
    private void displayDialogFragment(TextView selectedTextView, String tag, Map<String, String> map, boolean needNone, boolean shouldSort, boolean omitEmpty, boolean isPriority) {
        DialogFragment dialogFragment = new DialogFragment();
        FragmentActivity fragmentActivity = Objects.requireNonNull(getActivity());
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        // The dialog writes the picked value into the given view. okClick then reads
        // DialogFragment.pickerValue, which is how a classification pick reaches
        // handleViewVisibility.
        dialogFragment.setmTextView(selectedTextView);
        // The tag only names the fragment in the manager; which list the dialog shows comes from
        // the map or the priority flag.
        if (!isPriority) {
            dialogFragment.setDataArray(generateParams(map, needNone, shouldSort,omitEmpty));
        } else {
            dialogFragment.setDataArray(generatePriorityParams(DataManager.priorities));
        }
        dialogFragment.show(fragmentManager, tag);
    }

    // Generate Params for Picker from Hashmap
    private String[] generateParams(Map<String, String> map, boolean needNone, boolean shouldSort, boolean omitEmpty) {
        // Builds the picker list from the map's values in the map's own iteration order. A null
        // map gives null, and the flags are checked in order: needNone puts "None" first,
        // otherwise shouldSort sorts, otherwise omitEmpty false puts " " first. For values A and
        // B: needNone gives [None, A, B], all flags false gives [" ", A, B], and omitEmpty alone
        // gives [A, B].
        String[] selectedArray = null;
        if (map != null) {
            Collection<String> values = map.values();
            ArrayList<String> valuesList = new ArrayList<String>();
            valuesList.addAll(values);
            if (needNone) {
                valuesList.add(0, "None");
            } else if (shouldSort) {
                Collections.sort(valuesList);
            } else if (!omitEmpty){
                valuesList.add(0, " ");
            }
            selectedArray = valuesList.toArray(new String[0]);
        }
        return selectedArray;
    }

    /**
     * The blank is inserted into a copy, so the passed list keeps its values. A null list gives
     * null.
     */
    private String[] generatePriorityParams(ArrayList<String> list) {
        String[] selectedArray = null;
        if (list != null) {
            list = new ArrayList<>(list);
            list.add(0, " ");
            selectedArray = list.toArray(new String[0]);
        }
        return selectedArray;
    }

    // handle view visibility based on selected classification
    private void handleViewVisibility(String choice){
        // Shows at most one entity row and hides the rest. A value matching no case, such as a
        // type or priority picked in another dialog, leaves visibility unchanged because there is
        // no default branch.
        switch (choice) {
            case "None":
                assignClientVisibility(View.GONE);
                assignReservationVisibility(View.GONE);
                assignTravelTypeVisibility(View.GONE);
                assignGroupNumberVisibility(View.GONE);
                assignSalesOpVisibility(View.GONE);
                assignMarketingEffVisibility(View.GONE);
                assignVendorCoopVisibility(View.GONE);
                break;
            case "Client":
                assignClientVisibility(View.VISIBLE);
                assignReservationVisibility(View.GONE);
                assignTravelTypeVisibility(View.GONE);
                assignGroupNumberVisibility(View.GONE);
                assignSalesOpVisibility(View.GONE);
                assignMarketingEffVisibility(View.GONE);
                assignVendorCoopVisibility(View.GONE);
                break;
            case "Reservation":
                assignClientVisibility(View.GONE);
                assignReservationVisibility(View.VISIBLE);
                assignTravelTypeVisibility(View.VISIBLE);
                assignGroupNumberVisibility(View.GONE);
                assignSalesOpVisibility(View.GONE);
                assignMarketingEffVisibility(View.GONE);
                assignVendorCoopVisibility(View.GONE);
                // Each time Reservation is chosen the travel type is reset to "All", so
                // getTravelType always has a display name to map back to a key.
                travelTypeTV.setText("All");
                break;
            case "Group":
                assignClientVisibility(View.GONE);
                assignReservationVisibility(View.GONE);
                assignTravelTypeVisibility(View.GONE);
                assignGroupNumberVisibility(View.VISIBLE);
                assignSalesOpVisibility(View.GONE);
                assignMarketingEffVisibility(View.GONE);
                assignVendorCoopVisibility(View.GONE);
                break;
            case "Sales Opportunity":
                assignClientVisibility(View.GONE);
                assignReservationVisibility(View.GONE);
                assignTravelTypeVisibility(View.GONE);
                assignGroupNumberVisibility(View.GONE);
                assignSalesOpVisibility(View.VISIBLE);
                assignMarketingEffVisibility(View.GONE);
                assignVendorCoopVisibility(View.GONE);
                break;
            case "Marketing Effort":
                assignClientVisibility(View.GONE);
                assignReservationVisibility(View.GONE);
                assignTravelTypeVisibility(View.GONE);
                assignGroupNumberVisibility(View.GONE);
                assignSalesOpVisibility(View.GONE);
                assignMarketingEffVisibility(View.VISIBLE);
                assignVendorCoopVisibility(View.GONE);
                break;
            case "Vendor Co-Op":
                assignClientVisibility(View.GONE);
                assignReservationVisibility(View.GONE);
                assignTravelTypeVisibility(View.GONE);
                assignGroupNumberVisibility(View.GONE);
                assignSalesOpVisibility(View.GONE);
                assignMarketingEffVisibility(View.GONE);
                assignVendorCoopVisibility(View.VISIBLE);
                break;
        }
    }
    //DialogFragment okButton click listener
    @Override
    public void okClick() {
        // Runs after OK in any picker dialog, not only the classification one; unrelated values
        // fall through the switch in handleViewVisibility.
        handleViewVisibility(DialogFragment.pickerValue);
    }

    //client Update
    public void updateClientName(){
        // Public so it can be called once the Clients screen has stored its choice. A missing
        // preference gives null, which leaves the text view empty and makes the Client check fail.
        FragmentActivity fragmentActivity = Objects.requireNonNull(getActivity());
        SharedPreferences pref = fragmentActivity.getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        String clientName = pref.getString("selectedClientName", null);
        clientTV.setText(clientName);
    }

    //confirmation Update
    public void updateConfirmationNum(){
        // Same as updateClientName, for the confirmation number stored by the Reservations screen.
        FragmentActivity fragmentActivity = Objects.requireNonNull(getActivity());
        SharedPreferences pref = fragmentActivity.getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        String confirmationNum = pref.getString("selectedConfirmation", null);
        confirmationTV.setText(confirmationNum);
    }

    // get reservationId from sharedPref

    private String getReservationId(){
        FragmentActivity fragmentActivity = Objects.requireNonNull(getActivity());
        SharedPreferences pref = fragmentActivity.getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        // A missing reservation id becomes an empty string, so both save paths get a non-null
        // value.
        if (pref.getString("selectedReservationId", null) != null) {
            return pref.getString("selectedReservationId", null);
        }
        return "";
    }

    // Show Error Alert Dialog
    private void showAlert (String title, String message, final boolean shouldPop, boolean hasIcon) {

        AlertDialog.Builder builder;
        // From Lollipop on, the Material alert theme is used; older versions use the default
        // dialog style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        // Success alerts show the done icon; validation and error alerts show the system alert
        // icon.
        int iconId = hasIcon ? R.drawable.ic_done : android.R.drawable.ic_dialog_alert;
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the two success alerts pass shouldPop true. Validation and error
                        // alerts close without leaving the form, and setCancelable(false) means OK
                        // is the only way to dismiss.
                        if (shouldPop) {
                           FragmentActivity fragmentActivity = Objects.requireNonNull(getActivity());
                           // The pop runs synchronously, so this form is gone before the task list
                           // is asked to reload.
                           fragmentActivity.getSupportFragmentManager().popBackStackImmediate();
                           taskReloadInterface.reloadTaskData();
                        }

                    }
                })
                .setIcon(iconId)
                .setCancelable(false)
                .show();
    }

    private void buildFormData(String selectedClassification) {
        // Rebuilt on every save. Priority is lowercased, and the due date text is converted from
        // "MMM d, yyyy" to "yyyy-MM-dd".
        formData = new HashMap<>();
        name = taskName.getText().toString();
        type = typeTextView.getText().toString();
        // Priority is lowercased, for example "High" becomes "high", while the type is sent as
        // displayed; the offline path lowercases both.
        priority = priorityTextView.getText().toString().toLowerCase();
        description = descriptionTV.getText().toString();
        // assignedAgent must be set before getAgentId runs a few lines below, because getAgentId
        // matches on this field.
        assignedAgent = assignedToTV.getText().toString();

        // change date format
        due_date = DateUtil.changeDateFormat("MMM d, yyyy","yyyy-MM-dd", dueDateTV.getText().toString());
        classificationText = classTextView.getText().toString();

        formData.put("name", name);
        formData.put("type", type);
        formData.put("priority", priority);
        formData.put("description", description);
        formData.put("agent_id", getAgentId());
        formData.put("pinned", shouldPinTask());
        formData.put("due_date", due_date);

        // Maps the displayed label to the server's classification value and adds only that
        // entity's id. For example, "Sales Opportunity" becomes "sales_op" with sales_op_id,
        // "Client" becomes "client" with client_id from preferences, and "Reservation" adds
        // travel_type and reservation_id.
        switch (selectedClassification) {
            case "None":
                // None sends an empty classification and no entity id key.
                formData.put("classification", "");
                break;
            case "Client":
                clientId = getClientId();
                formData.put("classification", selectedClassification.toLowerCase());
                formData.put("client_id", clientId);
                break;
            case "Reservation":
                formData.put("travel_type", getTravelType());
                formData.put("classification", selectedClassification.toLowerCase());
                formData.put("reservation_id", getReservationId());
                break;
            case "Group": {
                String groupId = getGroupId();
                // post request form variables
                formData.put("classification", selectedClassification.toLowerCase());
                formData.put("group_id", groupId);
                break;
            }
            case "Marketing Effort": {
                String marketingEffId = getMarketingEffId();
                formData.put("classification", "marketing_effort");
                formData.put("marketing_effort_id", marketingEffId);
                break;
            }
            case "Sales Opportunity": {
                String salesOppId = getSalesOppId();
                formData.put("classification", "sales_op");
                formData.put("sales_op_id", salesOppId);
                break;
            }
            case "Vendor Co-Op": {
                String vendorCoId = getVendorCoId();
                formData.put("classification", "vendor_coop");
                formData.put("vendor_coop_id", vendorCoId);
                break;
            }
        }
    }

    // get task offline data
    private TaskOffline getTaskOfflineData() {
        // set field values
        name = taskName.getText().toString();
        // Unlike buildFormData, the type is lowercased here as well, so "Call" would be stored as
        // "call".
        type = typeTextView.getText().toString().toLowerCase();
        priority = priorityTextView.getText().toString().toLowerCase();
        description = descriptionTV.getText().toString();
        assignedAgent = assignedToTV.getText().toString();

        // change date format
        due_date = DateUtil.changeDateFormat("MMM d, yyyy","yyyy-MM-dd", dueDateTV.getText().toString());
        classificationText = classTextView.getText().toString();

        // Same label-to-value mapping as the server map in buildFormData.
        switch (classificationText) {
            case "None":
                classificationText = "";
                break;
            case "Client":
                classificationText = "client";
                break;
            case "Reservation":
                classificationText = "reservation";
                break;
            case "Group":
                classificationText = "group";
                break;
            case "Marketing Effort":
                classificationText = "marketing_effort";
                break;
            case "Sales Opportunity":
                classificationText = "sales_op";
                break;
            case "Vendor Co-Op":
                classificationText = "vendor_coop";
                break;
        }
        // Every entity id is looked up whatever the classification, so a lookup for a hidden row
        // still reads that row's current text, and finds no match (giving "") when that text is
        // empty.
        String agentId = getAgentId();
        String clientId = getClientId();
        String travelType = getTravelType();
        String groupId = getGroupId();
        String salesOpId = getSalesOppId();
        String marketingEffId = getMarketingEffId();
        String vendorCoopId = getVendorCoId();
        boolean needPin = shouldPinTask();

        // The argument order must match the TaskOffline constructor. The last argument is the
        // agent's display name, kept alongside the agentId looked up from it.
        TaskOffline task = new TaskOffline(
                name,
                type,
                priority,
                description,
                agentId,
                needPin,
                due_date,
                classificationText,
                clientId,
                travelType,
                getReservationId(),
                groupId,
                salesOpId,
                marketingEffId,
                vendorCoopId,
                assignedAgent);

        return task;
    }

    // agent logic
    private String getAgentId() {
        // Resolves the displayed agent name back to an id; the first agent with an equal name
        // wins, and no match gives "". It relies on assignedAgent having been set from the view
        // just before.
        for (Agent agent : DataManager.assignedAgents) {
            if (agent.getAgentName().equals(assignedAgent)) {
                return String.valueOf(agent.getAgentId());
            }
        }
        return "";
    }

    private String getAgentName() {
        // Compares each agent id as text with the stored "agentId" string, so id 42 matches "42".
        // A missing preference is null and matches nothing.
        String agentId = prefs.getString("agentId", null);
        for (Agent agent: DataManager.assignedAgents) {
            String id = String.valueOf(agent.getAgentId());
            if (id.equals(agentId)) {
                return String.valueOf(agent.getAgentName());
            }
        }
        return null;
    }

    // group number logic
    private String getGroupId(){
        // Stores the view text in groupNumb, then returns the id of the first group whose number
        // equals it exactly, or "" when none does.
        groupNumb = groupNumbTV.getText().toString();
        for (Group group : DataManager.groups) {
            if (group.getGroupNumber().equals(groupNumb)) {
                return group.getId();
            }
        }
        return "";
    }

    // opportunity logic
    private String getSalesOppId(){
        // Same lookup as getGroupId, matching sales opportunities by exact name.
        opportunityName = opportunityNameTV.getText().toString();
        for (SalesOpportunity opportunity : DataManager.salesOpportunities) {
            if (opportunity.getName().equals(opportunityName)) {
                return opportunity.getId();
            }
        }
        return "";
    }

    // marketing effort logic
    private String getMarketingEffId() {
        // Same lookup as getGroupId, matching marketing efforts by exact name.
        marketingEffName = marketingEffNameTV.getText().toString();
        for (MarketingEffort marketingEffort : DataManager.marketingEfforts) {
            if (marketingEffort.getName().equals(marketingEffName)) {
                return marketingEffort.getId();
            }
        }
        return "";
    }

    // vendor coop  logic
    private String getVendorCoId(){
        // Same lookup as getGroupId, matching vendor co-ops by vendor name.
        vendorName = vendorNameTV.getText().toString();
        for (VendorCoop vendorCoop : DataManager.vendorCoops) {
            if (vendorCoop.getVendorName().equals(vendorName)) {
                return vendorCoop.getId();
            }
        }
        return "";
    }

    // travel type logic
    private String getTravelType(){
        // Empty text gives "". Otherwise the displayed name is mapped back to its key in
        // DataManager.travelTypes, and the first key found is used.
        travelType = travelTypeTV.getText().toString();
        if (travelType.length() != 0) {
            List<String> list = MapUtil.getAllKeysForValue(DataManager.travelTypes, travelType);
            return list.get(0);
        }
        return "";
    }

    // default values
    private String getDefaultType(){
        // A stored empty string also ends up as null, because capitalizeFirstLetter returns null
        // for empty input.
        String type = prefs.getString("taskType", null);
        if (type != null) {
            return capitalizeFirstLetter(type);
        } return null;
    }

    private String getDefaultPriority(){
        String priority = prefs.getString("taskPriority", null);
        if (priority != null) {
            return capitalizeFirstLetter(priority);
        } return null;
    }
    /**
     * Uppercases only the first character and keeps the rest as stored: "high" gives "High" and
     * "HIGH" stays "HIGH". Null or empty input gives null.
     */
    private String capitalizeFirstLetter(String original) {
        try {
            if(original == null || original.length() == 0) {
                return null;
            }
            return original.toUpperCase().charAt(0) + original.substring(1, original.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // pin task logic
    private boolean shouldPinTask() {
        return pinSwitch.isChecked();
    }

    // get clientId
    private String getClientId(){
        // The client id comes from shared preferences, not from the client text view, so it is
        // whatever the Clients screen stored last; a missing one gives "".
        if (prefs.getString("selectedClientId", null) != null) {
            return prefs.getString("selectedClientId", null);
        } return "";
    }

    //field validation
    private boolean isDefaultFieldValid(){
        // name field
        if (TextUtils.isEmpty(taskName.getText()) || taskName.getText().toString().trim().length() == 0) {
            // Show alert
            showAlert("Incomplete Task Information", "Task Name must be provided.", false, false);

            // Return false if invalid
            return false;
        }

        // task type
        if (TextUtils.isEmpty(typeTextView.getText()) || typeTextView.getText().toString().length() == 0) {
            // Show alert
            showAlert("Incomplete Task Information", "Task Type must be provided.", false, false);

            // Return false if invalid
            return false;
        }

        // priority
        if (TextUtils.isEmpty(priorityTextView.getText()) || priorityTextView.getText().toString().length() == 0) {
            // Show alert
            showAlert("Incomplete Task Information", "Priority must be provided", false, false);

            // Return false if invalid
            return false;
        }

        // assign to
        if (TextUtils.isEmpty(assignedToTV.getText()) || assignedToTV.getText().toString().length() == 0) {
            // Show alert
            showAlert("Incomplete Task Information", "Assign To must be provided.", false, false);

            // Return false if invalid
            return false;
        }

        // due date
        if (TextUtils.isEmpty(dueDateTV.getText().toString()) || dueDateTV.getText().toString().length() == 0) {
            // Show alert
            showAlert("Incomplete Task Information", "Due Date must be provided.", false, false);

            // Return false if invalid
            return false;
        }
        // The default fields are checked in a fixed order: name, type, priority, assignee, due
        // date. Only the name is trimmed, so a name of spaces fails. The first empty field shows
        // its alert and stops the check.
        return true;
    }

    // field validation for entity fields
    private boolean isEntityFieldValid() {
        // Each entity check applies only when the classification label matches. Client,
        // Reservation and Group reject a value view whose text is empty.
        if (classTextView.getText().toString().equals("Client") && (clientTV.getText() == null || TextUtils.isEmpty(clientTV.getText().toString()) || clientTV.getText().toString().length() == 0)) {
            // Show alert
            showAlert("Incomplete Task Information", "Client Name must be provided.", false, false);

            // Return false if invalid
            return false;
        }

        if (classTextView.getText().toString().equals("Reservation") && (confirmationTV.getText() == null || TextUtils.isEmpty(confirmationTV.getText().toString()) || confirmationTV.getText().toString().length() == 0)) {
            // Show alert
            showAlert("Incomplete Task Information", "Confirmation Number must be provided.", false, false);

            // Return false if invalid
            return false;
        }

        if (classTextView.getText().toString().equals("Group") && (groupNumbTV.getText() == null || TextUtils.isEmpty(groupNumbTV.getText().toString()) || groupNumbTV.getText().toString().length() == 0)) {
            // Show alert
            showAlert("Incomplete Task Information", "Group Number must be provided.", false, false);

            // Return false if invalid
            return false;
        }

       if (classTextView.getText().equals("Sales Opportunity") && (opportunityNameTV.getText() == null && TextUtils.isEmpty(opportunityNameTV.getText().toString()) || opportunityNameTV.getText().toString().length() == 0)) {
           // Show alert
           showAlert("Incomplete Task Information", "Opportunity Name must be provided.", false, false);

           // Return false if invalid
           return false;
       }

        if (classTextView.getText().equals("Marketing Effort") && (marketingEffNameTV.getText() == null && TextUtils.isEmpty(marketingEffNameTV.getText().toString()) || marketingEffNameTV.getText().toString().length() == 0)) {
            // Show alert
            showAlert("Incomplete Task Information", "Marketing Effort Name must be provided.", false, false);

            // Return false if invalid
            return false;
        }

        if (classTextView.getText().equals("Vendor Co-Op") && (vendorNameTV.getText() == null && TextUtils.isEmpty(vendorNameTV.getText().toString()) || vendorNameTV.getText().toString().length() == 0)) {
            // Show alert
            showAlert("Incomplete Task Information", "Vendor Name must be provided.", false, false);

            // Return false if invalid
            return false;
        }
        // A None classification has no entity field, so it always reaches this point.
        return true;
    }

    /**
     * Each visibility helper sets the title and the value view together; handleViewVisibility
     * calls all seven on every change.
     */
    private void assignClientVisibility (int visibility) {
        clientTitleTV.setVisibility(visibility);
        clientTV.setVisibility(visibility);
    }

    private void assignTravelTypeVisibility(int visibility) {
        travelTypeTV.setVisibility(visibility);
        travelTypeTitleTV.setVisibility(visibility);
    }

    private void assignGroupNumberVisibility(int visibility) {
        groupNumbTV.setVisibility(visibility);
        groupTitleTV.setVisibility(visibility);
    }
     private void assignSalesOpVisibility(int visibility) {
        opportunityNameTV.setVisibility(visibility);
        opportunityTitleTV.setVisibility(visibility);
     }

    private void assignMarketingEffVisibility(int visibility) {
        marketingEffNameTV.setVisibility(visibility);
        marketingEffTitleTV.setVisibility(visibility);
    }

    private void assignVendorCoopVisibility(int visibility) {
        vendorNameTV.setVisibility(visibility);
        vendorNameTitleTV.setVisibility(visibility);
    }

    private void assignReservationVisibility(int visibility){
        confirmationTV.setVisibility(visibility);
        confirmationTitleTV.setVisibility(visibility);
    }

    @Override
    public void updateGroupNumber(String groupNumber) {
        // ClassificationInterface callbacks only set the displayed name. The matching id is looked
        // up by that name when the task is saved.
        groupNumbTV.setText(groupNumber);
    }

    @Override
    public void updateOpportunity(String opportunityName) {
        opportunityNameTV.setText(opportunityName);
    }

    @Override
    public void updateMarketingEffort(String marketingEffName) {
        marketingEffNameTV.setText(marketingEffName);
    }

    @Override
    public void updateVendorCoop(String vendorName) {
        vendorNameTV.setText(vendorName);
    }
}
