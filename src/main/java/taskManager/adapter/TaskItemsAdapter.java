/*
 * Binds a list of task models to swipeable RecyclerView rows that show a name, a date and a
 * reference, with a check box to complete or reopen a task and a swipe menu for pin, comments,
 * attachments and details. onBindViewHolder fills each row and wires its listeners. Menu taps
 * close the swipe layout, then after a short delay on the main looper write the chosen task and
 * position into DataManager's static fields and call the static swipeMenuListener. Check box taps
 * go through showAlertDialog, which asks DataManager to complete or reopen the task, refreshes
 * tasks and filters through reloadTaskData, removes the row and calls the static
 * taskReloadInterface. Which date and which check box state rows show depends on whether
 * DataManager.taskTitle equals "Completed Tasks".
 */
package taskManager.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrotia.erezmobile.Connectivity;
import com.lorrotia.erezmobile.DataManager;
import com.lorrotia.erezmobile.R;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.google.android.gms.common.util.Strings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;

import taskManager.activity.TaskDetailActivity;
import taskManager.model.TaskModel;

import util.CompletionCallback;
import util.SwipeMenuListener;
import util.TaskReloadInterface;

/**
 * An adapter object to display tasks
 */
public class TaskItemsAdapter extends RecyclerSwipeAdapter<TaskItemsAdapter.TaskItemViewHolder> {
    //context where the tasks will be viewed
    private Context mContext;
    /**
     * Backing list read by getItemCount and onBindViewHolder. updateAdapter swaps the reference,
     * clearAdapter empties it in place, and a completed or reopened task is removed from it.
     */
    private ArrayList<TaskModel> dataSet;

    /**
     * Static, so shared by every adapter instance. It must be set before a complete or reopen
     * succeeds, because reloadTaskData is called on it at the end of that path.
     */
    public static TaskReloadInterface taskReloadInterface;

    /**
     * This is a single value for the whole adapter, not one per row. showCompletedCheckBox is the
     * only code that changes it.
     */
    String imageTag = "incomplete";
    /**
     * Made visible while a complete or reopen request and the follow-up reload run. It is hidden
     * on every outcome of those requests and when the dialog's negative button is pressed.
     */
    public ProgressBar progressBar;
    /**
     * Set by the swipe listeners of every row, so it reflects the last open or close event
     * anywhere in the list. A surface tap reads it to decide between closing the menu and opening
     * task details.
     */
    public boolean isSwipeMenuOpen = false;
    /**
     * Static receiver of the pin, comment, attachment and manage taps; it must be set before any
     * of those menu buttons is tapped.
     */
    public static SwipeMenuListener swipeMenuListener;
    /**
     * Checked on each check box tap. When offline, the dialog only reports the connection error
     * and sends no request.
     */
    private Connectivity connectivity;
    /**
     * Captured in onAttachedToRecyclerView so the complete and reopen paths can null the item
     * animator after removing a row; it stays null until the adapter is attached.
     */
    private RecyclerView mRecyclerView;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.mRecyclerView = recyclerView;
    }

    /**
     * The adapter keeps the caller's list reference, so removals made here also change the
     * caller's list.
     */
    public TaskItemsAdapter(ArrayList<TaskModel> data, Context context, ProgressBar progressBar) {
        this.dataSet = data;
        this.mContext = context;
        this.progressBar = progressBar;
        connectivity = new Connectivity(context);
    }

    @Override
    public TaskItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates the same swipe_layout, so viewType is not used.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.swipe_layout, parent, false);
        return new TaskItemViewHolder(view);
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Tells the swipe adapter base which view in each row is the SwipeLayout. It matches the
        // id the view holder looks up for swipeLayout.
        return R.id.swipe;
    }

    @Override
    public void onBindViewHolder(final TaskItemViewHolder holder, final int position) {
        // task and position are captured by the listeners created below, so each listener acts on
        // the row as it was at this bind.
        final TaskModel task = dataSet.get(position);
        if (task.getName() != null) {
            holder.name.setText(task.getName());
        }
        // Rows show the due date, or the completed date on the Completed Tasks screen. Input is
        // yyyy-MM-dd. Output is the full weekday name, abbreviated month, day without a leading
        // zero, and year, in the default locale. A row without that date shows neither label nor
        // date, whatever the reused view showed before.
        holder.taskDueTitle.setText(null);
        holder.due.setText(null);
        // The branch follows the static screen title, not any field of the task.
        if (!DataManager.taskTitle.equals("Completed Tasks")){
            if (task.getDueDate() != null) {
                holder.taskDueTitle.setText("Due Date: ");
                holder.due.setText(changeDateFormat("yyyy-MM-dd", "EEEE, MMM d, yyyy", task.getDueDate()));
            }
        }else {

            if (task.getCompletedDate() != null) {
                holder.taskDueTitle.setText("Completed Date: ");
                holder.due.setText(changeDateFormat("yyyy-MM-dd", "EEEE, MMM d, yyyy", task.getCompletedDate()));
            }
        }

        if (task.getReference() != null) {
            holder.reference.setText(task.getReference());
        }else{
            holder.reference.setText("N/A");
        }
        // Replaces the plain text just set with a coloured version. For reference "R1", the view
        // reads "Reference: R1" with the label in gray and the value in black; a null reference
        // shows "N/A" the same way.
        setLabelColor(task.getReference() != null ? task.getReference() : "N/A", holder.reference, "Reference: ");
        // On the Completed Tasks screen this sets the completed icon and moves the adapter-wide
        // imageTag to complete. On other screens it changes neither the icon nor the tag.
        showCompletedCheckBox(holder.checkBox);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int taskId;
                // Parsed at tap time, so a task id that is not a number throws
                // NumberFormatException inside this listener.
                taskId = Integer.parseInt(task.getId());

                // When offline, both completeTask and incompleteTask are passed as false, so the
                // dialog's OK button only dismisses it.
                if (connectivity.amOnline()) {
                    // The wording and the request sent are chosen by the shared imageTag, not by
                    // the task's own state.
                    if (imageTag.equals("incomplete")) {
                        showAlertDialog("Complete Task", "Are you sure you want to mark this task as complete?", "Yes", "Cancel", taskId, true, false, holder.checkBox, position);
                    } else if (imageTag.equals("complete")) {
                        showAlertDialog("Incomplete Task", "Are you sure you want to mark this task as incomplete?", "Yes", "Cancel", taskId, false, true, holder.checkBox, position);

                    }
                } else {
                    showAlertDialog("Connectivity Error", "Your device has lost connection to the server. Please check your internet connection and try again.", "OK", null, taskId, false, false, holder.checkBox, position);
                }
            }
        });

        // Both branches set the text and the colour, so a reused view never keeps the previous
        // row's pin look.
        if (task.isPinned()){
            holder.pinTextView.setText("Unpin");
            holder.pinLayout.setBackgroundColor(Color.parseColor("#808080"));

        }else{
            holder.pinTextView.setText("Pin");
            holder.pinLayout.setBackgroundColor(Color.parseColor("#008000"));
        }

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

        // The left drag reveals the pin wrapper, so pinning is not offered on the Completed Tasks
        // screen. The right drag reveals the other menu on every screen.
        if (!DataManager.taskTitle.equals("Completed Tasks")){
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.swipeLayout.findViewById(R.id.bottom_wrapper1));
        }
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.swipeLayout.findViewById(R.id.bottom_wraper));

        // Each bind replaces this holder's listener on the reused swipe layout.
        holder.swipeLayout.removeSwipeListener(holder.swipeListener);
        // Only the open and close callbacks do anything: they set the adapter-wide isSwipeMenuOpen
        // flag. The remaining callbacks are empty.
        holder.swipeLayout.addSwipeListener(holder.swipeListener = new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {

            }

            @Override
            public void onOpen(SwipeLayout layout) {
                isSwipeMenuOpen = true;
            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onClose(SwipeLayout layout) {
                isSwipeMenuOpen = false;
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }
        });

        // A tap on the row surface either closes an open menu or opens task details, depending on
        // isSwipeMenuOpen.
        holder.swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSwipeMenuOpen) {
                    holder.swipeLayout.close();
                    // The flag is also cleared 290 ms later on the main looper, so the next tap
                    // opens details even if onClose has not fired by then.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isSwipeMenuOpen = false;
                        }
                    }, 290);
                } else {
                    // The intent carries no extras. The task and its position are left in
                    // DataManager's static fields, and the activity opens without a transition
                    // animation.
                    DataManager.selectedTaskDetails = task;
                    DataManager.taskPosition = position;
                    Intent intent = new Intent(mContext, TaskDetailActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    mContext.startActivity(intent);
                }

            }
        });

        holder.pinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pin closes the menu and calls the listener after only 10 ms. The other three
                // menu buttons wait 290 ms and also set DataManager.fragmentToLoad.
                holder.swipeLayout.close();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeMenuListener.onClickPin(position);
                    }
                }, 10);
            }
        });

        holder.commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.swipeLayout.close();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // fragmentToLoad, taskPosition and selectedTaskDetails are all set before
                        // the listener call, so they hold this row's values when onClickComment
                        // runs.
                        DataManager.fragmentToLoad = "commentsFrag";
                        DataManager.taskPosition = position;
                        DataManager.selectedTaskDetails = task;
                        swipeMenuListener.onClickComment(position);
                    }
                }, 290);

            }
        });

        holder.attachmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.swipeLayout.close();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Follows the same sequence as the comment button, using the fragment name
                        // attachmentsFrag and calling onClickAttachment.
                        DataManager.fragmentToLoad = "attachmentsFrag";
                        DataManager.selectedTaskDetails = task;
                        DataManager.taskPosition = position;
                        swipeMenuListener.onClickAttachment(position);
                    }
                }, 290);

            }
        });

        holder.detailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.swipeLayout.close();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Follows the same sequence, using the fragment name detailsFrag and
                        // calling onClickManage.
                        DataManager.fragmentToLoad = "detailsFrag";
                        DataManager.selectedTaskDetails = task;
                        DataManager.taskPosition = position;
                        swipeMenuListener.onClickManage(position);
                    }
                }, 290);

            }
        });

        // Registers the row's view with the swipe adapter's item manager for this position.
        mItemManger.bindView(holder.itemView, position);

    }

    /**
     * Builds one dialog for three cases. With completeTask true, the positive button sends a
     * complete request; with incompleteTask true, it sends a reopen request; with both false, it
     * only dismisses. negativeButtonText may be null, as in the offline and error dialogs.
     * mContext must be an Activity for the window flag calls. Any exception while building or
     * showing the dialog is printed and swallowed.
     */
    private void showAlertDialog(String title, String message, String positiveButtonText, String negativeButtonText, int taskId, boolean completeTask, boolean incompleteTask, ImageView checkBox, int position) {
        try {
            if (mContext != null) {
                AlertDialog.Builder builder = null;
                // From API 21 the dialog uses the Material dialog theme; older versions use the
                // default theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(mContext,
                            android.R.style.Theme_Material_Dialog);

                } else {
                    builder = new AlertDialog.Builder(mContext);
                }

                // Because the dialog is not cancelable, only its buttons close it.
                builder.setTitle(title).setMessage(message).setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Completing a task runs in this order: block touches on the whole window,
                        // show the progress bar, call the server, reload tasks and filters, update
                        // the list, then clear the touch block. Touches are released after the reload
                        // completes or fails, or in the failure branch below.
                        if (completeTask) {
                            ((Activity) mContext).getWindow()
                                    .setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            progressBar.setVisibility(View.VISIBLE);
                            DataManager.completeTask(taskId, new CompletionCallback() {
                                @Override
                                public void onSuccess(Boolean status) {
                                    // A false status skips the reload and shows an Error dialog.
                                    if (status) {
                                        reloadTaskData(new CompletionCallback() {
                                            @Override
                                            public void onSuccess(Boolean completed) {
                                                if (completed) {
                                                    // The row is taken out of the backing list at the
                                                    // position captured when this row was bound, and
                                                    // every row is bound again with its new position.
                                                    dataSet.remove(position);
                                                    // Resets the tapped view's icon to the incomplete
                                                    // image before every row is bound again.
                                                    checkBox.setImageResource(R.drawable.incompleted_task);
                                                    notifyDataSetChanged();
                                                    // The animator is set to null after the full
                                                    // refresh, and nothing in this adapter sets it back.
                                                    mRecyclerView.setItemAnimator(null);
                                                    // Marks DataManager for a task reload, then asks the
                                                    // static taskReloadInterface to reload. Both happen
                                                    // before the touch block is cleared.
                                                    DataManager.shouldReloadTask = true;
                                                    progressBar.setVisibility(View.GONE);
                                                    taskReloadInterface.reloadTaskData();
                                                    ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                } else {
                                                    progressBar.setVisibility(View.GONE);
                                                    ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                }
                                            }
                                        });
                                    } else {
                                        ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                        progressBar.setVisibility(View.GONE);
                                        // Reuses this method for the error message. Both flags are
                                        // false, so its OK button only dismisses.
                                        showAlertDialog("Error", "We are unable to perform this action at this time. Please try again later!", "OK", null, taskId, false, false, checkBox, position);
                                    }
                                }
                            });
                        }

                        // Reopening follows the same steps as completing, but calls
                        // DataManager.incompleteTask and leaves the check box icon unchanged.
                        if (incompleteTask) {
                            ((Activity) mContext).getWindow()
                                    .setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            progressBar.setVisibility(View.VISIBLE);
                            DataManager.incompleteTask(taskId, new CompletionCallback() {
                                @Override
                                public void onSuccess(Boolean status) {
                                    if (status) {
                                        reloadTaskData(new CompletionCallback() {
                                            @Override
                                            public void onSuccess(Boolean completed) {
                                                if (completed) {
                                                    dataSet.remove(position);
                                                    notifyDataSetChanged();
                                                    mRecyclerView.setItemAnimator(null);
                                                    DataManager.shouldReloadTask = true;
                                                    progressBar.setVisibility(View.GONE);
                                                    taskReloadInterface.reloadTaskData();
                                                    ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                } else {
                                                    progressBar.setVisibility(View.GONE);
                                                    ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                }
                                            }
                                        });
                                    } else {
                                        ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                        progressBar.setVisibility(View.GONE);
                                        showAlertDialog("Error", "We are unable to perform this action at this time. Please try again later!", "OK", null, taskId, false, false, checkBox, position);
                                    }
                                }
                            });
                        }

                    }


                }).setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancel hides the progress bar and sends no request, so the task is
                        // unchanged.
                        progressBar.setVisibility(View.GONE);
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reloads tasks and task filters; reports success once both requests have succeeded, else failure once
    private void reloadTaskData(CompletionCallback completionCallback) {
        // A one-element array is used because the anonymous callbacks can only capture effectively
        // final locals, so the counter lives in its element. It starts at 2 and completionCallback
        // reports true only when both loads have reported true. The first load to report false
        // zeroes the count and completionCallback reports false once.
        final int[] numRequests = {2};
        // Each call creates a new single-thread executor that only starts both loads; the shared
        // counter in their callbacks decides the outcome. For example, if tasks report true, the
        // count drops from 2 to 1; if filters then report true, it drops to 0 and true is
        // reported. If tasks report false first, the count is set to 0 and false is reported; a
        // later true from filters drops it to -1 and reports nothing.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                DataManager.loadTasksDataOnline(new CompletionCallback() {
                    @Override
                    public void onSuccess(Boolean status) {
                        if (status) {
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

                // Follows the same rule as the task load. Both callbacks share one counter, so a
                // false from either load, in either order, gives a single false report.
                DataManager.loadTaskFilterDataOnline(new CompletionCallback() {
                    @Override
                    public void onSuccess(Boolean completed) {
                        if (completed) {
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
    }

    @Override
    public int getItemCount() {
        // Reads the current backing list, so the count reflects removals and any list swapped in
        // by updateAdapter.
        return dataSet.size();
    }

    /**
     * Holds the views of a single task row and its swipe menu.
     */
    public static class TaskItemViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView due;
        public TextView reference;
        public ImageView checkBox;
        public TextView pinTextView;
        public ImageView detailIV;
        public ImageView commentIV;
        public ImageView attachmentIV;
        public ImageView pinIV;
        public SwipeLayout swipeLayout;
        public LinearLayout detailsLayout;
        public LinearLayout commentLayout;
        public LinearLayout pinLayout;
        public LinearLayout attachmentLayout;
        public TextView taskDueTitle;
        /**
         * Kept so the next bind of this holder can remove the listener that the previous bind
         * added.
         */
        public SwipeLayout.SwipeListener swipeListener;

        public TaskItemViewHolder(View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.taskName);
            this.due = itemView.findViewById(R.id.taskDue);
            this.reference = itemView.findViewById(R.id.referenceText);
            this.checkBox = itemView.findViewById(R.id.checkbox);
            this.pinTextView = itemView.findViewById(R.id.pinTextView);
            this.detailIV = itemView.findViewById(R.id.detailIV);
            this.commentIV = itemView.findViewById(R.id.commentIV);
            this.attachmentIV = itemView.findViewById(R.id.attachmentIV);
            this.pinIV = itemView.findViewById(R.id.pinIV);
            this.swipeLayout = itemView.findViewById(R.id.swipe);
            this.detailsLayout = itemView.findViewById(R.id.detailsLayout);
            this.commentLayout = itemView.findViewById(R.id.commentLayout);
            this.attachmentLayout = itemView.findViewById(R.id.attachmentLayout);
            // pinLayout is the left-drag wrapper itself, so its click listener and background
            // colour cover the whole pin panel.
            this.pinLayout= itemView.findViewById(R.id.bottom_wrapper1);
            this.taskDueTitle = itemView.findViewById(R.id.taskDueTitle);

        }
    }

    /**
     * Parses date with initialPattern and reformats it with finalPattern, both in the default
     * locale. Input that is empty or only whitespace, and input that fails to parse, both return
     * an empty string, so the row shows a blank date.
     */
    private static String changeDateFormat(String initialPattern, String finalPattern, String date) {
        if (Strings.isEmptyOrWhitespace(date)) {
            return "";
        }

        SimpleDateFormat initialFormat = new SimpleDateFormat(initialPattern, Locale.getDefault());
        SimpleDateFormat finalFormat = new SimpleDateFormat(finalPattern, Locale.getDefault());

        Date finalDate = null;
        try {
            // SimpleDateFormat.parse stops after the pattern and ignores any trailing text. It is
            // lenient by default, so out-of-range fields roll over instead of failing.
            finalDate = initialFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (finalDate != null) {
            date = finalFormat.format(finalDate);
        } else {
            date = "";
        }
        return date;
    }

    /**
     * Uppercases the whole string only to take its first character, then appends the rest
     * unchanged: "task" becomes "Task". An empty string throws StringIndexOutOfBoundsException.
     */
    private static String capitalizeFirstLetter(String original) {
        return original.toUpperCase().charAt(0) + original.substring(1, original.length());
    }

    /**
     * Removes every copy of labelText from sText, then appends the label in gray followed by the
     * value in black. For sText "Reference: A7" and label "Reference: ", the view shows a gray
     * "Reference: " followed by a black "A7".
     */
    private void setLabelColor(String sText, TextView textView, String labelText) {
        sText = sText.replace(labelText,"");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString labelSpan = new SpannableString(labelText);
        labelSpan.setSpan(new ForegroundColorSpan(Color.GRAY), 0, labelText.length(), 0);
        builder.append(labelSpan);

        SpannableString sTextSpan = new SpannableString(sText);
        sTextSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sText.length(), 0);
        builder.append(sTextSpan);
        textView.setText(builder, TextView.BufferType.SPANNABLE);
    }

    /**
     * Only ever sets the icon and imageTag to the completed state. On other screens it leaves both
     * as they were.
     */
    private void showCompletedCheckBox(final ImageView checkBox) {
        if (DataManager.taskTitle.equals("Completed Tasks")){
            checkBox.setImageResource(R.drawable.completed_task);
            imageTag = "complete";
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<TaskModel> getDataSet() {
        return dataSet;
    }

    /**
     * Replaces the list reference and rebinds every row; later removals act on taskList.
     */
    public void updateAdapter(ArrayList<TaskModel> taskList) {
        this.dataSet = taskList;
        this.notifyDataSetChanged();
    }

    /**
     * Empties the current list in place but does not notify the RecyclerView. If the caller still
     * holds the same list object, that list is emptied too.
     */
    public void clearAdapter() {
        this.dataSet.clear();
    }
}
