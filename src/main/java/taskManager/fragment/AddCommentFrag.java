/*
 * Shows an editor for a comment on the task in DataManager.selectedTaskDetails. If
 * DataManager.selectedComment holds text, that text is shown read-only instead. onCreateView fills
 * or clears the field, places the cursor, opens the keyboard and takes over the host
 * TaskDetailActivity's save button. A save click hides the keyboard, checks the connection and
 * calls addEditComment. That method blocks touches, sends the text, then refreshes in order:
 * reloadTaskData, the static taskListInterface, then the static selectedTaskListener. Both static
 * listeners must be assigned before a save reaches them, and the host must be a TaskDetailActivity
 * because the code casts to it.
 */
package taskManager.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.lorrotia.erezmobile.Connectivity;
import com.lorrotia.erezmobile.DataManager;
import com.lorrotia.erezmobile.R;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import taskManager.activity.TaskDetailActivity;
import taskManager.model.Comment;

import util.CompletionCallback;
import util.SelectedTaskListener;
import util.TaskListInterface;

public class AddCommentFrag extends Fragment {

    /**
     * Holds the field's text. getComment sets it from the current text; after that, the watcher it
     * adds keeps it as the trimmed text on later edits.
     */
    public String comment;
    /**
     * Static, so every instance shares one listener. It is called last in the save chain, and only
     * after the comment was sent and both loads succeeded.
     */
    public static SelectedTaskListener selectedTaskListener;
    private ProgressBar progressBar;
    public EditText commentEditText;
    /**
     * Static and shared by every instance. Its updateList call is the second refresh step after a
     * successful send and reload.
     */
    public static TaskListInterface taskListInterface;
    private Connectivity connectivity;

    public AddCommentFrag() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_add_comment, container, false);
        commentEditText = view.findViewById(R.id.commentET);
        commentEditText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        progressBar = view.findViewById(R.id.progressBar);
        connectivity = new Connectivity(getActivity());

        //Stop Click Through/
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        //Exist Comment
        Comment existingComment;
        // A selected comment with non-null text opens read-only, showing the text after the
        // activity strips its HTML. Otherwise enableInput empties the field for a new comment.
        if (DataManager.selectedComment != null && DataManager.selectedComment.getComment() != null) {
            existingComment = DataManager.selectedComment;
            commentEditText.setText(((TaskDetailActivity) Objects.requireNonNull(getActivity())).stripHtml(existingComment.getComment()));
            disableInput(commentEditText);
        } else {
            enableInput(commentEditText);
        }

        // Runs in both cases, so the cursor placement and keyboard request happen whichever branch
        // ran above.
        displayCursor(commentEditText);
        //Save Comment
        ((TaskDetailActivity) Objects.requireNonNull(getActivity())).saveButton.setOnClickListener(new View.OnClickListener() {
                                                                                                       @Override
                                                                                                       public void onClick(View v) {
                                                                                                           //Hide Keyboard
                                                                                                           hideKeyboard(v);
                                                                                                           // When offline, only an alert is shown and nothing
                                                                                                           // is sent, so touches are never blocked on this
                                                                                                           // path.
                                                                                                           if (connectivity.amOnline()) {
                                                                                                               addEditComment(getComment());
                                                                                                           } else {
                                                                                                               ((TaskDetailActivity) Objects.requireNonNull(getActivity())).showAlert("Connectivity Error", "Your device has lost connection to the server. Please check your internet connection and try again.", false, false);
                                                                                                           }
                                                                                                       }
                                                                                                   }
        );
        return view;
    }

    /**
     * Makes the field multi-line; IME_FLAG_NO_ENTER_ACTION keeps the keyboard's Enter key from
     * being turned into an action, so it can insert a newline. It then puts the cursor after the
     * text and asks for the soft keyboard.
     */
    private void displayCursor(final EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setSingleLine(false);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        try {
            // The cursor goes at the trimmed length. For example, "Hi  " has length 4 but trimmed
            // length 2, so the cursor lands at index 2, before the trailing spaces. An empty or
            // all-blank text puts it at 0.
            if (editText.getText().toString().trim().length() != 0) {
                editText.setSelection(editText.getText().toString().trim().length());
            } else {
                editText.setSelection(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        editText.requestFocus();
        editText.setCursorVisible(true);

        // Posting defers the focus request and keyboard call to the view's message queue, after
        // the current work finishes. requireNonNull throws if the fragment is no longer attached
        // to an activity by then.
        editText.post(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * Touches are blocked before validation, so the empty-text branch must clear the flag again.
     * Without that, the screen would stay untouchable after the alert.
     */
    private void addEditComment(final String comment) {
        final String taskId = DataManager.selectedTaskDetails.getId();
        Objects.requireNonNull(requireActivity()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Rejects null, empty and newline-only text. For example, "\n\n" becomes "" after the
        // replace and is rejected.
        if (comment == null || comment.length() == 0 || comment.replace("\n", "").isEmpty()) {
            Objects.requireNonNull(requireActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            ((TaskDetailActivity) Objects.requireNonNull(getActivity())).showAlert("Comment Error", "Comment must be provided.", false, false);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // getCommentId returns null when no comment is selected, which is the case after
            // CommentsFragment's add button clears DataManager.selectedComment.
            DataManager.addComment(taskId, getCommentId(), comment, new CompletionCallback() {
                @Override
                public void onSuccess(Boolean success) {
                    if (success) {
                        // Each failed step clears the touch block and hides the progress bar
                        // without an alert. Only the final success shows one.
                        reloadTaskData(new CompletionCallback() {
                            @Override
                            public void onSuccess(Boolean success) {
                                if (success) {
                                    taskListInterface.updateList(new CompletionCallback() {
                                        @Override
                                        public void onSuccess(Boolean success) {
                                            selectedTaskListener.updateSelectedTask(new CompletionCallback() {
                                                @Override
                                                public void onSuccess(Boolean success) {
                                                    if (success) {
                                                        progressBar.setVisibility(View.GONE);
                                                        Objects.requireNonNull(requireActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                        ((TaskDetailActivity) Objects.requireNonNull(getActivity())).showAlert("Comment Added", "Your comment has been added to this task.", true, true);
                                                    } else {
                                                        Objects.requireNonNull(requireActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                        progressBar.setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    Objects.requireNonNull(requireActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        });
                    } else {
                        Objects.requireNonNull(requireActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Returns the id of DataManager.selectedComment, or null when none is selected.
     */
    private String getCommentId() {
        String id = null;
        if (DataManager.selectedComment != null) {
            id = DataManager.selectedComment.getId();
        }
        return id;
    }

    /**
     * The return value is the field's full text as read at the call, untrimmed. The TextWatcher
     * changes the comment field only on later edits, so it does not affect what this call returns.
     */
    private String getComment() {
        comment = commentEditText.getText().toString();
        commentEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                comment = s.toString().trim();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                comment = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {
                comment = s.toString().trim();
            }
        });
        return comment;
    }

    /**
     * Runs both loads from a new single-thread executor, which ends once they are sent. The counter
     * starts at 2 and goes down once per successful load, so completionCallback gets true only after
     * both succeed. The first failed load calls it once with false and sets the counter to 0, so the
     * other load's result calls nothing. The counter is a one-element array so the anonymous
     * callbacks can change it.
     */
    private void reloadTaskData(final CompletionCallback completionCallback) {
        // Example: both loads succeed, so the count goes 2, 1, 0 and true is sent at 0. If the
        // first result fails, the count is set to 0 and false is sent; a later success takes it to
        // -1, not 0, and a later failure sees 0, so neither sends anything.
        final int[] numRequests = {2};
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                DataManager.loadTasksDataOnline(new CompletionCallback() {
                    @Override
                    public void onSuccess(Boolean success) {
                        if (success) {
                            numRequests[0]--;
                            if (numRequests[0] == 0) {
                                completionCallback.onSuccess(true);
                            }
                        } else if (numRequests[0] > 0) {
                            numRequests[0] = 0;
                            completionCallback.onSuccess(false);
                        }
                    }
                });

                DataManager.loadTaskFilterDataOnline(new CompletionCallback() {
                    @Override
                    public void onSuccess(Boolean success) {
                        if (success) {
                            numRequests[0]--;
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
        // shutdown accepts no new tasks but lets the one submitted run. It returns at once without
        // waiting for the loads.
        executor.shutdown();
    }


    /**
     * Makes the field read-only. Input type TYPE_NULL keeps the keyboard from opening, and the
     * colour is set to black so the text does not look greyed out.
     */
    public void disableInput(EditText inputField) {
        inputField.setEnabled(false);
        inputField.setFocusable(false);
        inputField.setActivated(false);
        inputField.setInputType(InputType.TYPE_NULL);
        inputField.setTextColor(Color.BLACK);
    }

    /**
     * Turns the field back on and clears its text. In onCreateView, displayCursor then sets the
     * input type again, replacing the multi-line flag set here.
     */
    public void enableInput(EditText inputField) {
        inputField.setEnabled(true);
        inputField.setFocusable(true);
        inputField.setActivated(true);
        inputField.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inputField.setTextColor(Color.BLACK);
        inputField.setText(null);
    }


    /**
     * Static, so it needs no fragment instance. The 100 ms delay defers hiding, and it uses the
     * passed view's window token, so that view must still be in a window when the runnable runs.
     */
    public static void hideKeyboard(final View view) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 100);
    }
}
