/*
 * Lists the tasks of one section in a swipeable RecyclerView and handles each row's pin, comment,
 * attachment and manage actions; buildOutListOfTask copies the rows from DataManager's shared
 * lists, choosing the list by DataManager.viewType. onCreate puts this activity into static
 * listener fields of the adapter and of the details and comment fragments, so those classes call
 * back into updateView, updateSelectedTask and reloadTaskData. Pinning or unpinning goes to the
 * server, then reloads both task lists through reloadTaskData, then refreshes the shared lists
 * through taskListInterface before the rows are rebuilt. The window ignores touches until the
 * first layout is done and while a pin request is in progress.
 */
package taskManager.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lorrotia.erezmobile.BaseActivity;
import com.lorrotia.erezmobile.Connectivity;
import com.lorrotia.erezmobile.DataManager;
import com.lorrotia.erezmobile.R;
import com.lorrotia.erezmobile.UILApplication;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.Executors;

import taskManager.adapter.TaskItemsAdapter;
import taskManager.fragment.AddCommentFrag;
import taskManager.fragment.CommentsFragment;
import taskManager.fragment.DetailsFragment;
import taskManager.model.TaskModel;

import util.CompletionCallback;
import util.SelectedTaskListener;
import util.SwipeMenuListener;
import util.TaskListInterface;
import util.TaskReloadInterface;
import util.TaskUpdateInterface;

public class TaskItemsActivity extends BaseActivity implements TaskUpdateInterface, SwipeMenuListener, SelectedTaskListener, TaskReloadInterface {
    private RecyclerView mRecyclerView;
    private TaskItemsAdapter adapter;
    private Connectivity connectivity;
    private TextView noNotificationsMessage, noNotificationsTitle;
    private ProgressBar progressBar;
    /**
     * Static and assigned outside this class; it must be set before onResume asks for a reload or
     * a pin succeeds, since both call updateList on it.
     */
    public static TaskListInterface taskListInterface;
    private SharedPreferences prefs;
    /**
     * Backing list that buildOutListOfTask fills and returns, so the same object is handed to the
     * adapter on every rebuild.
     */
    private ArrayList<TaskModel> list;
    private RecyclerViewReadyCallback recyclerViewReadyCallback;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_items);
        // Touches are blocked until the RecyclerView finishes its first layout, where
        // recyclerViewReadyCallback clears this flag.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        setActionBar();
        list = new ArrayList<>();
        progressBar = findViewById(R.id.progressBar);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView = findViewById(R.id.mRecyclerView);
        noNotificationsMessage = findViewById(R.id.noNotificationsMessageTV);
        noNotificationsTitle = findViewById(R.id.noNoficationsTitleTV);
        // For a viewType other than 0 or 1, buildOutListOfTask returns null and the adapter is
        // given null.
        adapter = new TaskItemsAdapter(buildOutListOfTask(), this, progressBar);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        connectivity = new Connectivity(this);
        // Each static assignment below makes this activity the listener for that class; because
        // the fields are static, the most recently created instance is the one that gets called.
        TaskItemsAdapter.taskReloadInterface = this;
        prefs = UILApplication.getAppContext().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        // Single mode in the swipe library keeps at most one row's swipe menu open at a time.
        adapter.setMode(Attributes.Mode.Single);
        mRecyclerView.setAdapter(adapter);
        // Reset at creation so a leftover flag from another screen doesn't trigger a reload on
        // this activity's first onResume.
        DataManager.shouldReloadTask = false;
        DetailsFragment.taskUpdateInterface = this;
        TaskItemsAdapter.swipeMenuListener = this;
        AddCommentFrag.selectedTaskListener = this;
        CommentsFragment.selectedTaskListener = this;
        DataManager.pushToPastDueTasks = false;

        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                // This is to detect when the RecylerView has laid itself and is ready.
                if(recyclerViewReadyCallback != null)
                    recyclerViewReadyCallback.onLayoutReady();
                // The listener removes itself after its first call, so the touch lock is lifted
                // only once and later layouts do nothing here.
                mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Assigned after the layout listener is added; that listener only fires on a layout pass
        // after onCreate returns, by which time this field is set.
        recyclerViewReadyCallback = new RecyclerViewReadyCallback() {
            @Override
            public void onLayoutReady() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        };

    }

    /**
     * Inflates the toggle_slide menu into the action bar; returning true makes it show.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toggle_slide, menu);
        return true;
    }

    private void setActionBar(){
        try {
            // Builds a custom action bar view with the logo hidden and only the title shown,
            // centered. Any exception here is printed and the bar is left as it was.
            LayoutInflater inflator = (LayoutInflater) this .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflator.inflate(R.layout.actionbar_logo, null);

            ImageView logo = v.findViewById(R.id.actionBarLogo);
            logo.setVisibility(View.GONE);
            v.invalidate();
            TextView textView = v.findViewById(R.id.action_bar_title);
            // displayTitle never returns null, so this check always passes and a null
            // DataManager.taskTitle shows as empty text.
            if(displayTitle(DataManager.taskTitle) != null ){
                textView.setText(displayTitle(DataManager.taskTitle));
            }
            final ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            actionBar.setCustomView(v, params);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each task into list, with the flag after isPinned set to false, from selectedTasks
     * when viewType is 0 or from selectedFilterTasks when it is 1. Case 0 appends without
     * clearing, so callers that want fresh rows clear list first; case 1 clears on its own. With
     * viewType 1 and three filter tasks, list ends with exactly those three copies. Any other
     * viewType returns null and leaves list untouched.
     */
    private ArrayList<TaskModel> buildOutListOfTask(){
        ArrayList<TaskModel> tasks = DataManager.selectedTasks;
        ArrayList<TaskModel> filterTasks = DataManager.selectedFilterTasks;
        switch (DataManager.viewType){
            case 0:
                if(tasks.size() != 0){
                    for(TaskModel t : tasks){
                        list.add(new TaskModel(t.getId(), t.getName(), t.getDescription(), t.getType(), t.getPriority(), t.getClassification(), t.getTravelType(), t.getDueDate(), t.getCompletedDate(), t.getReference(), t.getAssignedAgent(), t.isPinned(), false, t.getComments(), t.getAttachments()));
                    }
                }
                break;
            case 1:
                list.clear();
                if(filterTasks.size() != 0){
                    for(TaskModel t : filterTasks){
                        list.add(new TaskModel(t.getId(), t.getName(), t.getDescription(), t.getType(), t.getPriority(), t.getClassification(), t.getTravelType(), t.getDueDate(), t.getCompletedDate(), t.getReference(), t.getAssignedAgent(), t.isPinned(), false, t.getComments(), t.getAttachments()));
                    }
                }
                break;
            default:
                return null;

        }
        return list;
    }

    /**
     * Returns the title to show. Known upper-case section titles map to title case, so "PAST
     * DUE TASKS" becomes "Past Due Tasks". Other titles pass through unchanged, and null gives "",
     * so the result is never null.
     */
    private String displayTitle(String title){
        String t = null;
        if(title != null){
            switch (title){
                case "PINNED TASKS" :
                    t = "Pinned Tasks";
                    break;
                case "TODAY'S TASKS":
                    t = "Today's Tasks";
                    break;
                case "COMPLETED TASKS":
                    t = "Completed Tasks";
                    break;
                case "UPCOMING TASKS":
                    t = "Upcoming Tasks";
                    break;
                case "PAST DUE TASKS":
                    t = "Past Due Tasks";
                    break;
                default:
                    t = title;
                    break;

            }
        }else{
            t = "";
        }
        return t;
    }
    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(0,0);
        // Disables swipe-to-open of BaseActivity's sliding menu on this screen, then records
        // "taskItems" as the current screen in "userPrefs".
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("whichActivity", "taskItems");
        editor.apply();

        // A reload runs if another screen set DataManager.shouldReloadTask or the launching intent
        // carried shouldReloadTask=true. The extra stays on the intent, so it causes a reload on
        // every resume.
        boolean result = getIntent().getBooleanExtra("shouldReloadTask", false);
        if(DataManager.shouldReloadTask || result){
            taskListInterface.updateList(new CompletionCallback() {
                @Override
                public void onSuccess(Boolean success) {
                    // On failure the current rows are left as they were.
                    if(success){
                        adapter.clearAdapter();
                        adapter.updateAdapter(buildOutListOfTask());

                    }
                }
            });
        }
        DataManager.selectedComment = null;
        // If updateList answers asynchronously, this check runs before the rebuild above and
        // reflects the rows shown before the reload.
        handleNoTask();
    }

    /**
     * Called by DetailsFragment through taskUpdateInterface. Rebuilds the rows, then drops the one
     * at DataManager.taskPosition, so that task leaves this list; with five rows and taskPosition
     * 2, four rows remain and the old fourth row becomes the third.
     */
    @Override
    public void updateView()
    {
        adapter.clearAdapter();
        adapter.updateAdapter(buildOutListOfTask());
        adapter.getDataSet().remove(DataManager.taskPosition);
        adapter.notifyDataSetChanged();

    }

    /**
     * Clears list before rebuilding so the viewType 0 branch doesn't append to old rows. It then
     * publishes the row at DataManager.taskPosition as selectedTaskDetails and sets
     * shouldReloadTask so this list reloads on return. Any exception, such as a position past the
     * last row, is printed and the callback is never called.
     */
    @Override
    public void updateSelectedTask(CompletionCallback completionCallback) {
        try {
            adapter.clearAdapter();
            list.clear();
            adapter.updateAdapter(buildOutListOfTask());
            ArrayList<TaskModel> setList = Objects.requireNonNull(adapter.getDataSet());
            TaskModel model = setList.get(DataManager.taskPosition);
            DataManager.selectedTaskDetails = model;
            DataManager.shouldReloadTask = true;
            completionCallback.onSuccess(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void handleNoTask(){
        // Both empty-state texts show only when the adapter holds no rows, and hide otherwise.
        if(adapter.getDataSet().size() == 0){
            noNotificationsMessage.setVisibility(View.VISIBLE);
            noNotificationsTitle.setVisibility(View.VISIBLE);
        }else{
            noNotificationsMessage.setVisibility(View.GONE);
            noNotificationsTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClickPin(final int position) {

        // Offline, nothing is locked and only the connectivity alert is shown.
        if(connectivity.amOnline()){
            // Touches stay blocked until the request chain ends; each success and failure branch
            // below hides the progress bar and clears this flag.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            // The row's id and pin state are read before any request starts. The id string must
            // parse as an int, or parseInt throws here.
            final int taskId = Integer.parseInt(adapter.getDataSet().get(position).getId());
            final boolean isPinned = adapter.getDataSet().get(position).isPinned();
            progressBar.setVisibility(View.VISIBLE);
            // Outside the pinned list, the action toggles the pin and rebuilds the whole list once
            // both task loads and updateList succeed. Inside it, the action always unpins and
            // drops just that row locally. A failed load or updateList only unlocks the screen.
            if(!DataManager.taskTitle.equals("Pinned Tasks")){
                if(!isPinned){
                    DataManager.pinTask(taskId, new CompletionCallback() {
                        @Override
                        public void onSuccess(Boolean success) {
                            if(success){
                                reloadTaskData(new CompletionCallback() {
                                    @Override
                                    public void onSuccess(Boolean success) {
                                        if(success){
                                            taskListInterface.updateList(new CompletionCallback() {
                                                @Override
                                                public void onSuccess(Boolean success) {
                                                    if(success){
                                                        progressBar.setVisibility(View.GONE);
                                                        adapter.clearAdapter();
                                                        // list is cleared so the viewType 0 branch rebuilds
                                                        // from scratch instead of appending to the old rows.
                                                        list.clear();
                                                        adapter.updateAdapter(buildOutListOfTask());
                                                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                    }else{
                                                        progressBar.setVisibility(View.GONE);
                                                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                    }
                                                }
                                            });
                                        }else{
                                            progressBar.setVisibility(View.GONE);
                                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                        }
                                    }
                                });
                            }else{
                                progressBar.setVisibility(View.GONE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            }
                            // Runs as soon as the pin call answers, while reloadTaskData is still
                            // running on its background thread, so it checks the rows as they were
                            // before the rebuild.
                            handleNoTask();
                        }
                    });
                }else{
                    DataManager.unpinTask(taskId, new CompletionCallback() {
                        @Override
                        public void onSuccess(Boolean success) {
                            if(success){
                                reloadTaskData(new CompletionCallback() {
                                    @Override
                                    public void onSuccess(Boolean success) {
                                        if(success){
                                            taskListInterface.updateList(new CompletionCallback() {
                                                @Override
                                                public void onSuccess(Boolean success) {
                                                    if(success){
                                                        progressBar.setVisibility(View.GONE);
                                                        adapter.clearAdapter();
                                                        adapter.updateAdapter(buildOutListOfTask());
                                                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                    }else{
                                                        progressBar.setVisibility(View.GONE);
                                                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                    }
                                                }
                                            });
                                        }else{
                                            progressBar.setVisibility(View.GONE);
                                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                        }
                                    }
                                });
                            }else{
                                progressBar.setVisibility(View.GONE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            }
                            handleNoTask();
                        }
                    });
                }
            }else{
                DataManager.unpinTask(taskId, new CompletionCallback() {
                    @Override
                    public void onSuccess(Boolean success) {
                        if(success){
                            reloadTaskData(new CompletionCallback() {
                                @Override
                                public void onSuccess(Boolean success) {
                                    if(success){
                                        // In the pinned list the row is removed by position
                                        // instead of being rebuilt; shouldReloadTask is set so the
                                        // next onResume refreshes the list from the server.
                                        adapter.getDataSet().remove(position);
                                        adapter.notifyDataSetChanged();
                                        mRecyclerView.setItemAnimator(null);
                                        progressBar.setVisibility(View.GONE);
                                        DataManager.shouldReloadTask = true;
                                        handleNoTask();
                                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    }else{
                                        progressBar.setVisibility(View.GONE);
                                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    }
                                }
                            });

                        }else{
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });

            }
        }else{
            showAlert("Connectivity Error", "Your device has lost connection to the server. Please check your internet connection and try again.");
        }

    }

    /**
     * Starts both loads from one fresh background thread. The counter begins at 2 and drops on
     * each successful load, so the callback reports true only after both succeed. The first
     * failure zeroes it and reports false once. It is held in an array so the anonymous callbacks
     * can change it.
     */
    private void reloadTaskData(CompletionCallback completionCallback){
        // The counter tracks the outcome of both loads. If both succeed: 2, then 1, then 0, and
        // true is reported once. If the first fails: set to 0 and false is reported; a later
        // success takes it to -1, which isn't 0, and a later failure sees a count that isn't above
        // 0, so nothing is reported again.
        int[] numRequests = {2};
        // A new single-thread executor on each call starts both loads one after the other on one
        // background thread; each callback runs on whichever thread its load reports from.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                DataManager.loadTasksDataOnline(new CompletionCallback() {
                    @Override
                    public void onSuccess(Boolean success) {
                        if(success){
                            numRequests[0]--;

                            if(numRequests[0] == 0)
                                completionCallback.onSuccess(true);
                        }else if(numRequests[0] > 0){
                            numRequests[0] = 0;
                            completionCallback.onSuccess(false);
                        }
                    }
                });
                DataManager.loadTaskFilterDataOnline(new CompletionCallback() {
                    @Override
                    public void onSuccess(Boolean success) {
                        if(success){
                            numRequests[0]--;

                            if(numRequests[0] == 0)
                                completionCallback.onSuccess(true);
                        }else if(numRequests[0] > 0){
                            numRequests[0] = 0;
                            completionCallback.onSuccess(false);
                        }
                    }
                });
            }
        });

    }

    @Override
    public void onClickAttachment(int position) {
        // All three row actions start TaskDetailActivity the same way and don't use position;
        // which tab opens is decided by DataManager.fragmentToLoad, not by anything in the intent.
        Intent intent = new Intent(TaskItemsActivity.this, TaskDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    @Override
    public void onClickComment(int position) {
        // Same launch as onClickAttachment; the comments tab opens only if
        // DataManager.fragmentToLoad says so.
        Intent intent = new Intent(TaskItemsActivity.this, TaskDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

    }

    @Override
    public void onClickManage(int position) {
        // Same launch as onClickAttachment; an empty fragmentToLoad makes TaskDetailActivity open
        // on the details tab.
        Intent intent = new Intent(TaskItemsActivity.this, TaskDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }
    /**
     * Uses the Material alert theme on Lollipop and later and the default dialog below that. OK
     * only dismisses, and back or an outside tap can't cancel the dialog.
     */
    private void showAlert(String title, String message){
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(TaskItemsActivity.this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(TaskItemsActivity.this);
        }
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }

    /**
     * Called by TaskItemsAdapter through taskReloadInterface. Unlike the private reloadTaskData,
     * it fetches nothing and only refreshes the empty-state texts.
     */
    @Override
    public void reloadTaskData() {
        handleNoTask();

    }
}
