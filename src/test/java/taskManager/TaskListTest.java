/*
 * Robolectric tests for the task list screens reached from dashboard tiles: pinning, completing by
 * check box, marking incomplete, an offline refusal and opening a row's details. openTile and the
 * two names helpers are shared with TaskDetailTest. check and pin wait on the adapter count,
 * DataManager.shouldReloadTask or the progress bar, so each action has finished before the next
 * assertion. Two tests end the session after the server acts to check that the list still unlocks.
 */
package taskManager;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.lorrotia.erezmobile.DataManager;
import com.lorrotia.erezmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;

import taskManager.activity.TaskActivity;
import taskManager.activity.TaskDetailActivity;
import taskManager.activity.TaskItemsActivity;
import taskManager.model.TaskModel;
import testsupport.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taskManager.TaskDashboardTest.alert;
import static taskManager.TaskDashboardTest.row;
import static taskManager.TaskDashboardTest.tap;
import static taskManager.TaskDashboardTest.texts;

@RunWith(RobolectricTestRunner.class)
public class TaskListTest {

    static TaskItemsActivity openTile(TaskActivity tasks, int i) {
        // Tile rows are indexed in dashboard order; these tests use 0 for pinned, 3 for upcoming
        // and 4 for completed.
        row(tasks.findViewById(R.id.mRecyclerView), i).performClick();
        TaskItemsActivity list = Host.runUntilFront(TaskItemsActivity.class, 5000);
        Host.settle(300);
        return list;
    }

    static String names(TaskItemsActivity list) {
        // 0 as the second id makes the helper return only each row's name, as "name;" per row.
        return texts(list.findViewById(R.id.mRecyclerView), R.id.taskName, 0);
    }

    /**
     * Names are joined the same way as the row helper does, so screen and DataManager lists
     * compare directly.
     */
    static String names(ArrayList<TaskModel> tasks) {
        StringBuilder sb = new StringBuilder();
        for (TaskModel t : tasks) sb.append(t.getName()).append(';');
        return sb.toString();
    }

    /** Taps a row's check box and answers Yes; waits until the list has the given number of rows. */
    private static void check(TaskItemsActivity list, int i, String title, int rowsAfter) {
        RecyclerView rv = list.findViewById(R.id.mRecyclerView);
        row(rv, i).findViewById(R.id.checkbox).performClick();
        tap(alert(title), DialogInterface.BUTTON_POSITIVE);
        // Waits up to 20 s for the row count to drop to rowsAfter and for
        // DataManager.shouldReloadTask to be set.
        Host.runUntil(() -> rv.getAdapter().getItemCount() == rowsAfter && DataManager.shouldReloadTask, 20000);
        Host.settle(300);
    }

    /** The row's swipe menu: Pin or Unpin. */
    private static void pin(TaskItemsActivity list, int i) {
        // bottom_wrapper1 is the row's swipe menu entry that pins or unpins.
        row(list.findViewById(R.id.mRecyclerView), i).findViewById(R.id.bottom_wrapper1).performClick();
        Host.settle(100);
        View progress = list.findViewById(R.id.progressBar);
        // The progress bar going away marks the pin request and its reload as done.
        Host.runUntil(() -> progress.getVisibility() == View.GONE, 20000);
        Host.settle(300);
    }

    /** The server takes the action, then the session ends before the list reloads: the list unlocks. */
    private static void sessionEndsBeforeReload(TaskItemsActivity list) {
        View progress = list.findViewById(R.id.progressBar);
        while (progress.getVisibility() != View.VISIBLE) shadowOf(Looper.getMainLooper()).runOneTask();
        // Gives the action time to reach the server before the stub reset ends the session.
        Host.sleep(2000);
        Host.server("https://app.example/stub/reset", "");
        Host.runUntil(() -> progress.getVisibility() == View.GONE, 20000);
        assertEquals(View.GONE, progress.getVisibility());
        // A zero FLAG_NOT_TOUCHABLE bit means the window takes touches again after the failed
        // reload.
        assertEquals(0, list.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void failedReloadAfterPinUnlocksTheList() {
        TaskItemsActivity list = openTile(TaskDashboardTest.openDashboard(), 3);
        // The pin is tapped directly, not through pin(), which would wait for the progress bar to
        // hide before the session could be ended.
        row(list.findViewById(R.id.mRecyclerView), 1).findViewById(R.id.bottom_wrapper1).performClick();
        sessionEndsBeforeReload(list);
    }

    @Test
    public void failedReloadAfterCompleteUnlocksTheList() {
        TaskItemsActivity list = openTile(TaskDashboardTest.openDashboard(), 3);
        row(list.findViewById(R.id.mRecyclerView), 0).findViewById(R.id.checkbox).performClick();
        alert("Complete Task").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        sessionEndsBeforeReload(list);
    }

    @Test
    public void upcomingListPinsCompletesAndOpensDetails() {
        TaskActivity tasks = TaskDashboardTest.openDashboard();
        TaskItemsActivity list = openTile(tasks, 3);
        RecyclerView rv = list.findViewById(R.id.mRecyclerView);
        assertEquals("follow up on honeymoon quote;prepare group manifest;review co-op report;", names(list));
        // The due date is formatted with the default locale, as the row shows it.
        String tomorrow = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("EEEE, MMM d, yyyy", Locale.getDefault()));
        // Only the first row's due title and date are compared, so the split keeps the part before
        // the first ";".
        assertEquals("Due Date: =" + tomorrow + ";", texts(rv, R.id.taskDueTitle, R.id.taskDue).split(";")[0] + ";");
        assertEquals("Reference: Carla honeymoon", ((TextView) row(rv, 0).findViewById(R.id.referenceText)).getText().toString());

        pin(list, 1);
        // After pinning, the same row offers Unpin.
        assertEquals("Unpin", ((TextView) row(rv, 1).findViewById(R.id.pinTextView)).getText().toString());

        // Completing a row removes it; the next tap acts on the task the row now shows.
        check(list, 0, "Complete Task", 2);
        assertEquals("prepare group manifest;review co-op report;", names(list));
        // Index 1 now holds "review co-op report", since the first completion shifted the rows up.
        check(list, 1, "Complete Task", 1);
        assertEquals("prepare group manifest;", names(list));
        assertEquals("follow up on honeymoon quote;review co-op report;post newsletter;", names(DataManager.completedTasks));

        list.onBackPressed();
        TaskDashboardTest.returnTo(tasks);
        // The dashboard counts change with the two completions and the pin made above.
        assertEquals("Pinned Tasks=2;Past Due Tasks=1;Today's Tasks=1;Upcoming Tasks=1;Completed Tasks=3;High Priority=1;"
                + "All Follow Ups=2;", TaskDashboardTest.tiles(tasks));

        list = openTile(tasks, 3);
        ((SwipeLayout) row(list.findViewById(R.id.mRecyclerView), 0).findViewById(R.id.swipe)).getSurfaceView().performClick();
        TaskDetailActivity detail = Host.runUntilFront(TaskDetailActivity.class, 5000);
        Host.settle(300);
        assertEquals("Task Details", detail.titleTV.getText().toString());
        assertEquals("prepare group manifest", ((TextView) detail.findViewById(R.id.nameTextInput)).getText().toString());
    }

    @Test
    public void pinnedListUnpinsAndCompletedListMarksIncomplete() {
        TaskActivity tasks = TaskDashboardTest.openDashboard();
        TaskItemsActivity list = openTile(tasks, 0);
        // Tile 0 is the pinned list; unpinning a row removes it from this list.
        assertEquals("call alice about deposit;follow up on honeymoon quote;", names(list));
        pin(list, 0);
        assertEquals("follow up on honeymoon quote;", names(list));
        pin(list, 0);
        assertEquals("", names(list));
        // With no rows left, the empty-list title is shown.
        assertEquals(View.VISIBLE, list.findViewById(R.id.noNoficationsTitleTV).getVisibility());
        assertEquals(0, DataManager.pinnedTasks.size());

        list.onBackPressed();
        TaskDashboardTest.returnTo(tasks);
        list = openTile(tasks, 4);
        RecyclerView rv = list.findViewById(R.id.mRecyclerView);
        // Completed rows show a completed date title instead of a due date.
        assertEquals("Completed Date: ", ((TextView) row(rv, 0).findViewById(R.id.taskDueTitle)).getText().toString());

        // While offline, tapping the check box only shows a connectivity error and changes
        // nothing.
        TaskDashboardTest.setOnline(false);
        row(rv, 0).findViewById(R.id.checkbox).performClick();
        tap(alert("Connectivity Error"), DialogInterface.BUTTON_POSITIVE);
        TaskDashboardTest.setOnline(true);

        // rowsAfter 0: marking the last completed task incomplete empties the list.
        check(list, 0, "Incomplete Task", 0);
        assertEquals(0, DataManager.completedTasks.size());
        // The task marked incomplete lands in the past due list rather than upcoming.
        assertTrue(names(DataManager.pastDueTasks).contains("post newsletter;"));
    }
}
