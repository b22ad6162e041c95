package taskManager.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lorrotia.erezmobile.BaseActivity;
import com.lorrotia.erezmobile.Connectivity;
import com.lorrotia.erezmobile.DataManager;
import com.lorrotia.erezmobile.Home;
import com.lorrotia.erezmobile.R;
import com.lorrotia.erezmobile.UILApplication;

import java.util.ArrayList;

import taskManager.adapter.TaskAdapter;
import taskManager.fragment.AddCommentFrag;
import taskManager.fragment.AddTaskFragment;
import taskManager.fragment.CommentsFragment;
import taskManager.model.TaskFilterModel;
import taskManager.model.TaskModel;

import util.CompletionCallback;
import util.TaskListInterface;
import util.TaskReloadInterface;

/**
 * The task dashboard: one tile per task category, then one per task filter, all drawn by
 * TaskAdapter from DataManager's lists. It loads those lists online (pull to refresh) or, offline,
 * from the files the last online load and sync left in hardFiles. It hosts AddTaskFragment and is
 * the TaskListInterface the task list, comment and add-comment screens call after a reload.
 */
public class TaskActivity extends BaseActivity implements TaskListInterface, TaskReloadInterface {

    /**
     * Public because AddTaskFragment disables it while the form is shown.
     */
    public SwipeRefreshLayout swipeRefresher;
    private RecyclerView mRecyclerView;
    private FrameLayout frameContainer;
    private TaskAdapter adapter;
    private ArrayList<TaskModel> tiles;
    private Connectivity connectivity;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        overridePendingTransition(0, 0);
        UILApplication.setSelectedIndex(5);
        setActionBar();

        prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        connectivity = new Connectivity(this);

        // These static hooks point at the most recently created dashboard. The list, comment and
        // add-task screens call them once their own reload has finished.
        TaskItemsActivity.taskListInterface = this;
        CommentsFragment.taskListInterface = this;
        AddCommentFrag.taskListInterface = this;
        AddTaskFragment.taskReloadInterface = this;

        // The adapter holds this same list, so buildTiles refills it in place.
        tiles = new ArrayList<>();
        adapter = new TaskAdapter(tiles, this);
        mRecyclerView = findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(adapter);

        swipeRefresher = findViewById(R.id.swipeRefresher);
        swipeRefresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTaskData(connectivity.amOnline());
            }
        });

        // The add-task form lives in frame_container on the back stack. Once it is popped (its
        // own OK, or Back) the dashboard gets its action bar, refresh and side menu back.
        frameContainer = findViewById(R.id.frame_container);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        frameContainer.setVisibility(fragmentManager.getBackStackEntryCount() > 0 ? View.VISIBLE : View.GONE);
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    closeAddTask();
                }
            }
        });

        boolean online = connectivity.amOnline();
        // The pickers, agents and classification entities come from the sync. Offline, or in a
        // process that has not synced, they are read back from the files it wrote.
        if (!online || DataManager.classifications == null) {
            loadPickerDataOffline();
        }
        showTasks(online);
    }

    /**
     * A past-due notification tapped while this dashboard is on top comes here (SINGLE_TOP).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showTasks(connectivity.amOnline());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_task, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_task) {
            openAddTask();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Other task screens may have reloaded DataManager's lists meanwhile, so the tiles are
     * rebuilt. Coming back from Clients or Reservations, the pick they stored is put on the form.
     */
    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(0, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("whichActivity", "task");
        editor.apply();

        buildTiles();
        Fragment form = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (form instanceof AddTaskFragment && form.getView() != null) {
            ((AddTaskFragment) form).updateClientName();
            ((AddTaskFragment) form).updateConfirmationNum();
        }
    }

    @Override
    public void onBackPressed() {
        if (menu.isMenuShowing()) {
            menu.toggle();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            if (connectivity.amOnline()) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("whichActivity", "home");
                editor.apply();
                Intent intent = new Intent(TaskActivity.this, Home.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
            finish();
        }
    }

    private void setActionBar() {
        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.actionbar_logo, null);
        ImageView logo = v.findViewById(R.id.actionBarLogo);
        logo.setVisibility(View.GONE);
        v.invalidate();
        TextView textView = v.findViewById(R.id.action_bar_title);
        textView.setText("Task Manager");
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        actionBar.setCustomView(v, params);
    }

    /**
     * Online, the lists are fetched when they are missing, when the side menu asked for it
     * ("shouldLoadTaskOnline") or when a past-due notification came while the app was running
     * (DataManager.goToTaskActivity). Offline they are read from the files. Otherwise the lists
     * in memory are shown as they are.
     */
    private void showTasks(boolean online) {
        if (!online) {
            loadTaskData(false);
        } else if (DataManager.pinnedTasks == null || DataManager.taskFilters == null
                || prefs.getBoolean("shouldLoadTaskOnline", false) || DataManager.goToTaskActivity) {
            loadTaskData(true);
        } else {
            buildTiles();
            openPastDueTasks();
        }
    }

    /**
     * Tasks and filters load side by side; each redraws the tiles when it arrives, and the
     * refresh spinner stops after both. A failed online request never calls back (DataManager),
     * so the spinner then stays until the next pull. The offline loaders call back only when
     * their file exists, so the tiles are drawn from memory after them as well.
     */
    private void loadTaskData(boolean online) {
        final int[] numRequests = {2};
        CompletionCallback tasksLoaded = new CompletionCallback() {
            @Override
            public void onSuccess(Boolean success) {
                if (success) {
                    DataManager.goToTaskActivity = false;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("shouldLoadTaskOnline", false);
                    editor.apply();
                    buildTiles();
                    openPastDueTasks();
                }
                if (--numRequests[0] == 0)
                    swipeRefresher.setRefreshing(false);
            }
        };
        CompletionCallback filtersLoaded = new CompletionCallback() {
            @Override
            public void onSuccess(Boolean success) {
                if (success)
                    buildTiles();
                if (--numRequests[0] == 0)
                    swipeRefresher.setRefreshing(false);
            }
        };
        if (online) {
            swipeRefresher.setRefreshing(true);
            DataManager.loadTasksDataOnline(tasksLoaded);
            DataManager.loadTaskFilterDataOnline(filtersLoaded);
        } else {
            DataManager.loadTasksDataOffline(tasksLoaded);
            DataManager.loadTaskFilterDataOffline(filtersLoaded);
            buildTiles();
            swipeRefresher.setRefreshing(false);
        }
    }

    /**
     * The add-task pickers read these. Each loader skips a missing file without calling back, and
     * there is nothing to wait for.
     */
    private void loadPickerDataOffline() {
        CompletionCallback ignored = new CompletionCallback() {
            @Override
            public void onSuccess(Boolean success) {
            }
        };
        DataManager.loadTaskPickerDataOffline(ignored);
        DataManager.loadAssignedAgentsOffline(ignored);
        DataManager.loadSyncEntitiesOffline(ignored);
    }

    /**
     * Category tiles first, titled as the list screens expect ("Pinned Tasks" and "Completed
     * Tasks" are compared verbatim there); "Past Due Tasks" only when there are any, which is also
     * how TaskAdapter picks the colours by index. Then one tile per filter, in the server's order.
     */
    private void buildTiles() {
        tiles.clear();
        if (DataManager.pinnedTasks != null) {
            addCategory("Pinned Tasks", DataManager.pinnedTasks);
            if (DataManager.pastDueTasks.size() != 0)
                addCategory("Past Due Tasks", DataManager.pastDueTasks);
            addCategory("Today's Tasks", DataManager.todayTasks);
            addCategory("Upcoming Tasks", DataManager.upcomingTasks);
            addCategory("Completed Tasks", DataManager.completedTasks);
        }
        if (DataManager.taskFilters != null) {
            for (TaskFilterModel filter : DataManager.taskFilters) {
                tiles.add(new TaskModel(1, filter.getName(), filter.getTasksCount(), filter.getColor(), tiles.size(), filter.getTaskList()));
            }
        }
        adapter.updateAdapter(tiles);
    }

    private void addCategory(String title, ArrayList<TaskModel> tasks) {
        tiles.add(new TaskModel(0, title, String.valueOf(tasks.size()), null, tiles.size(), tasks));
    }

    /**
     * A past-due notification (the "pastDueNotification" extra, or DataManager.pushToPastDueTasks
     * when it came through the login) opens the past-due list once the tasks are in. The list
     * asks this dashboard for its rows again on every resume ("shouldReloadTask"), as it was not
     * opened from a tile.
     */
    private void openPastDueTasks() {
        if (!DataManager.pushToPastDueTasks && !getIntent().hasExtra("pastDueNotification"))
            return;
        getIntent().removeExtra("pastDueNotification");
        DataManager.pushToPastDueTasks = false;

        DataManager.selectedTasks = new ArrayList<>();
        DataManager.listPosition = -1;
        for (int i = 0; i < tiles.size(); i++) {
            if (tiles.get(i).viewType == 0 && tiles.get(i).getTitle().equals("Past Due Tasks")) {
                DataManager.selectedTasks = tiles.get(i).getTaskItems();
                DataManager.listPosition = i;
            }
        }
        DataManager.taskTitle = "Past Due Tasks";
        DataManager.viewType = 0;
        Intent intent = new Intent(TaskActivity.this, TaskItemsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("shouldReloadTask", true);
        startActivity(intent);
    }

    private void openAddTask() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentById(R.id.frame_container) == null) {
            frameContainer.setVisibility(View.VISIBLE);
            fragmentManager.beginTransaction()
                    .add(R.id.frame_container, new AddTaskFragment())
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Undoes what AddTaskFragment did to this screen. The form is the only thing that opens
     * Clients or Reservations in pick mode from here, so that mode ends with it.
     */
    private void closeAddTask() {
        frameContainer.setVisibility(View.GONE);
        getSupportActionBar().show();
        swipeRefresher.setEnabled(true);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        DataManager.isClientLoadedFromTask = false;
    }

    /**
     * After a reload elsewhere, redraws the tiles and points the open list (DataManager.listPosition,
     * checked against its title and kind, since the past-due tile comes and goes) at its new
     * tasks; a tile that is gone leaves it empty.
     */
    @Override
    public void updateList(CompletionCallback callback) {
        buildTiles();
        TaskModel tile = null;
        int position = DataManager.listPosition;
        if (position >= 0 && position < tiles.size() && isOpenTile(tiles.get(position))) {
            tile = tiles.get(position);
        } else {
            for (int i = 0; i < tiles.size(); i++) {
                if (isOpenTile(tiles.get(i))) {
                    tile = tiles.get(i);
                    DataManager.listPosition = i;
                    break;
                }
            }
        }
        ArrayList<TaskModel> tasks = tile != null ? tile.getTaskItems() : new ArrayList<TaskModel>();
        if (DataManager.viewType == 1) {
            DataManager.selectedFilterTasks = tasks;
        } else {
            DataManager.selectedTasks = tasks;
        }
        callback.onSuccess(true);
    }

    private boolean isOpenTile(TaskModel tile) {
        return tile.viewType == DataManager.viewType && tile.getTitle().equals(DataManager.taskTitle);
    }

    /**
     * Called by AddTaskFragment once a new task was saved and the form popped.
     */
    @Override
    public void reloadTaskData() {
        loadTaskData(connectivity.amOnline());
    }
}
