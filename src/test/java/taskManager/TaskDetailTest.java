/*
 * Robolectric tests drive the task detail screen that opens from a dashboard tile's list, checking
 * field edits, outcomes, comments, a rotation and an attachment against alert dialogs, list rows
 * and DataManager's static task lists. Screens are reached in a fixed order: openTile gives the
 * list, openRow gives the detail screen, and outcome or refused then confirm an action through
 * alert dialogs. Several tests end the server session on purpose, after the server already holds
 * the change, to check that a failed reload still shows an error and leaves the window touchable.
 * Credentials for the direct server calls come from the app's SharedPreferences.
 */
package taskManager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.lorrotia.erezmobile.DataManager;
import com.lorrotia.erezmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Predicate;

import taskManager.activity.TaskActivity;
import taskManager.activity.TaskDetailActivity;
import taskManager.activity.TaskItemsActivity;
import taskManager.model.Comment;
import taskManager.model.TaskModel;
import testsupport.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taskManager.TaskDashboardTest.alert;
import static taskManager.TaskDashboardTest.message;
import static taskManager.TaskDashboardTest.returnTo;
import static taskManager.TaskDashboardTest.row;
import static taskManager.TaskDashboardTest.tap;
import static taskManager.TaskDashboardTest.texts;
import static taskManager.TaskListTest.names;
import static taskManager.TaskListTest.openTile;

@RunWith(RobolectricTestRunner.class)
public class TaskDetailTest {

    /**
     * Taps the swipe row's surface view, not the row itself, waits up to 5 s for the detail screen
     * to come to the front, then settles 300 ms so the fields are filled before callers read them.
     */
    static TaskDetailActivity openRow(TaskItemsActivity list, int i) {
        ((SwipeLayout) row(list.findViewById(R.id.mRecyclerView), i).findViewById(R.id.swipe)).getSurfaceView().performClick();
        TaskDetailActivity detail = Host.runUntilFront(TaskDetailActivity.class, 5000);
        Host.settle(300);
        return detail;
    }

    private static String text(TaskDetailActivity detail, int id) {
        // The view must be a TextView (an EditText also passes), or the cast throws.
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /** Picks an outcome and taps Save, then OK on the confirmation; waits for the screen to close. */
    private static void outcome(TaskDetailActivity detail, String choice, String confirm) {
        String[] offered = AddTaskTest.pick(detail, R.id.taskOutcomeTV, choice);
        // The choice must be among the offered outcomes for this task's state, so a wrong tile or
        // row fails here rather than at the confirmation.
        assertTrue(Arrays.asList(offered).contains(choice));
        detail.saveButton.performClick();
        tap(alert(confirm), DialogInterface.BUTTON_POSITIVE);
        // The save goes through the server, so this waits up to 20 s for the screen to close.
        Host.runUntil(detail::isFinishing, 20000);
    }

    static boolean touchable(TaskDetailActivity detail) {
        // The tests take a set FLAG_NOT_TOUCHABLE bit to mean the screen is locked while a request
        // runs; this is true only when that bit is clear.
        return (detail.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    /** Once the server holds the change (as the agent's task list shows), the session ends before the app reads the answer. */
    private static void sessionEndsOnce(Predicate<String> changed) {
        SharedPreferences p = DataManager.getSharedPreferences(Host.app());
        // The form uses the agentId and SessionId the login stored; a missing key becomes an empty
        // value.
        String form = "agent_id=" + p.getString("agentId", "") + "&session_id=" + p.getString("SessionId", "");
        // Polls the agent's task list up to 500 times, 20 ms apart (about 10 s), until the
        // predicate sees the change; if it never does, the loop ends and the reset below runs
        // anyway.
        for (int i = 0; i < 500 && !changed.test(Host.server("https://crm.agencyportal.example/TasksMobile/allTasks", form)); i++) Host.sleep(20);
        // The stub reset ends the session, so the app's next request, the reload after its save,
        // fails.
        Host.server("https://app.example/stub/reset", "");
    }

    /** Picks an outcome the server refuses: an error shows, and after OK the screen takes touches again. */
    private static void refused(TaskDetailActivity detail, String choice, String confirm, String error) {
        // Unlike outcome, this does not check the offered list, since the screen is expected to
        // stay open.
        AddTaskTest.pick(detail, R.id.taskOutcomeTV, choice);
        detail.saveButton.performClick();
        tap(alert(confirm), DialogInterface.BUTTON_POSITIVE);
        AlertDialog d = alert("Error");
        assertEquals(error, message(d));
        tap(d, DialogInterface.BUTTON_POSITIVE);
        // After the error is dismissed the screen must take touches again and stay open for
        // another try.
        assertTrue(touchable(detail) && !detail.isFinishing());
        assertEquals(View.GONE, detail.findViewById(R.id.progressBar).getVisibility());
    }

    /** The device turns: the system saves the screen, destroys it and creates it anew. */
    private static TaskDetailActivity rotate(TaskDetailActivity detail) throws ReflectiveOperationException {
        // Robolectric keeps the ActivityController in a private field of ShadowActivity;
        // reflection reaches it so recreate() runs save, destroy and create on this activity.
        Field f = ShadowActivity.class.getDeclaredField("controller");
        f.setAccessible(true);
        ActivityController<?> c = (ActivityController<?>) f.get(shadowOf(detail));
        c.recreate();
        Host.settle(300);
        // recreate() makes a new instance, so callers must use the one returned here; the old
        // reference is destroyed.
        return (TaskDetailActivity) c.get();
    }

    @Test
    public void detailsAreEditedAndSaved() {
        TaskActivity tasks = TaskDashboardTest.openDashboard();
        TaskItemsActivity list = openTile(tasks, 2);
        TaskDetailActivity detail = openRow(list, 0);
        // Tile 2, row 0 is the seeded task; the fields are joined with "|" to check all five in
        // one assertion.
        assertEquals("call alice about deposit|Call|High|John Parker|Reference: RC-448120", text(detail, R.id.nameTextInput) + "|"
                + text(detail, R.id.typeTextInput) + "|" + text(detail, R.id.priorityTextInput) + "|" + text(detail, R.id.assignToTV)
                + "|" + text(detail, R.id.referenceText));

        ((EditText) detail.findViewById(R.id.nameTextInput)).setText(" ");
        // A name of a single space counts as missing, so the save is refused with a validation
        // dialog.
        detail.saveButton.performClick();
        assertEquals("Task Name must be provided.", message(alert("Incomplete Task Information")));
        tap(alert("Incomplete Task Information"), DialogInterface.BUTTON_POSITIVE);
        // Dismissing the validation dialog must unlock the screen, or the next edit would be
        // ignored.
        assertTrue(touchable(detail));

        ((EditText) detail.findViewById(R.id.nameTextInput)).setText("Call Alice About Deposit");
        AddTaskTest.pick(detail, R.id.priorityTextInput, "Urgent");
        detail.saveButton.performClick();
        tap(alert("Task Updated"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        returnTo(list);
        assertEquals("Call Alice About Deposit;", names(list));
        // The priority picked as "Urgent" is held as "urgent" in DataManager.todayTasks, and the
        // reference is kept.
        assertEquals("urgent RC-448120", DataManager.todayTasks.get(0).getPriority() + " " + DataManager.todayTasks.get(0).getReference());
    }

    @Test
    public void outcomesCompleteDeleteAndMarkIncomplete() {
        TaskActivity tasks = TaskDashboardTest.openDashboard();
        TaskItemsActivity list = openTile(tasks, 3);
        // Tile 3 lists three upcoming tasks; completing row 0 removes it from this list.
        outcome(openRow(list, 0), "Mark As Complete", "Complete Task?");
        returnTo(list);
        assertEquals("prepare group manifest;review co-op report;", names(list));
        outcome(openRow(list, 1), "Delete Task", "Delete Task?");
        returnTo(list);
        assertEquals("prepare group manifest;", names(list));

        list.onBackPressed();
        returnTo(tasks);
        // Tile 4 is the completed list, holding the task just completed and one more.
        list = openTile(tasks, 4);
        assertEquals("follow up on honeymoon quote;post newsletter;", names(list));
        TaskDetailActivity detail = openRow(list, 0);
        // A completed task shows no pin switch.
        assertEquals(View.GONE, detail.findViewById(R.id.pinSwitch).getVisibility());
        // Passing null picks nothing and only returns the offered outcomes: a blank entry and Mark
        // As Incomplete.
        assertEquals("[ , Mark As Incomplete]", Arrays.toString(AddTaskTest.pick(detail, R.id.taskOutcomeTV, null)));
        outcome(detail, "Mark As Incomplete", "Incomplete Task?");
        returnTo(list);
        assertEquals("post newsletter;", names(list));
        // The task marked incomplete moves back into DataManager.upcomingTasks, ahead of the one
        // left there.
        assertEquals("follow up on honeymoon quote;prepare group manifest;", TaskListTest.names(DataManager.upcomingTasks));
    }

    @Test
    public void aReloadFailingAfterASaveShowsAnErrorAndFreesTheScreen() {
        TaskDetailActivity detail = openRow(openTile(TaskDashboardTest.openDashboard(), 2), 0);
        ((EditText) detail.findViewById(R.id.nameTextInput)).setText("Call Alice Today");
        detail.saveButton.performClick();
        // The predicate waits until the renamed task is on the server before the session ends, so
        // only the app's reload fails, not the save itself.
        sessionEndsOnce(tasks -> tasks.contains("Call Alice Today"));
        AlertDialog d = alert("Error");
        assertEquals("Something went wrong while updating this task. Please try again!", message(d));
        tap(d, DialogInterface.BUTTON_POSITIVE);
        Host.settle(600);
        assertTrue(touchable(detail));
    }

    @Test
    public void outcomesForATaskDeletedElsewhereShowAnErrorAndLeaveTheScreenUsable() {
        TaskActivity tasks = TaskDashboardTest.openDashboard();
        for (TaskModel gone : Arrays.asList(DataManager.upcomingTasks.get(0), DataManager.completedTasks.get(0))) {
            // Deletes the first upcoming and first completed task straight through DataManager
            // with a no-op callback, so the server no longer has them while this screen will still
            // show them.
            DataManager.deleteTask(Integer.parseInt(gone.getId()), ok -> { });   // from another device
        }
        // Gives the two deletes time to reach the server before the list is opened.
        Host.settle(1500);
        TaskItemsActivity list = openTile(tasks, 3);
        TaskDetailActivity detail = openRow(list, 0);
        refused(detail, "Mark As Complete", "Complete Task?", "We are unable to mark this task as complete at this time. Please try again!");
        refused(detail, "Delete Task", "Delete Task?", "We are unable to delete at this time. Please try again!");
        detail.onBackPressed();
        // Back out to the dashboard, then open tile 4 for the deleted completed task.
        returnTo(list).onBackPressed();
        refused(openRow(openTile(returnTo(tasks), 4), 0), "Mark As Incomplete", "Incomplete Task?",
                "We are unable to mark this task as incomplete at this time. Please try again!");
    }

    @Test
    public void aRotationClosesAnOpenPicker() throws ReflectiveOperationException {
        TaskDetailActivity detail = openRow(openTile(TaskDashboardTest.openDashboard(), 2), 0);
        // Opens the type picker fragment, then rotates; the fragment must not come back with the
        // new screen.
        detail.findViewById(R.id.typeTextInput).performClick();
        Host.settle(200);
        detail = rotate(detail);
        assertNull(detail.getSupportFragmentManager().findFragmentByTag("typeFragment"));
        detail.findViewById(R.id.dueDateTextView).performClick();
        Host.settle(200);
        detail = rotate(detail);
        assertNull(detail.getSupportFragmentManager().findFragmentByTag("datePickerFrag"));
        // After two rotations the screen still takes a new pick and shows it.
        AddTaskTest.pick(detail, R.id.priorityTextInput, "Low");
        assertEquals("Low", text(detail, R.id.priorityTextInput));
    }

    /** Adds a comment, or deletes the first; the session ends once the server has answered, so the reloads fail. */
    private static void commentChangeThenReloadFails(boolean add) {
        TaskDetailActivity detail = openRow(openTile(TaskDashboardTest.openDashboard(), 2), 0);
        // Switches the bottom navigation to the comments tab; the same recycler id then holds
        // comment rows.
        detail.navigation.setSelectedItemId(R.id.comments);
        Host.settle(300);
        if (add) {
            detail.addButton.performClick();
            Host.settle(300);
            ((EditText) detail.findViewById(R.id.commentET)).setText("Sent the invoice");
            detail.saveButton.performClick();
        } else {
            row(detail.findViewById(R.id.mRecyclerView), 0).findViewById(R.id.deleteLayout).performClick();
        }
        // For an add, waits until both the new and the old comment are on the server; for a
        // delete, until both are gone, so the first comment's removal has landed.
        sessionEndsOnce(tasks -> tasks.contains("Sent the invoice") == add && tasks.contains("Left a voicemail.") == add);
        // Succeeds once the failed reload has unlocked the screen, within 20 s.
        assertTrue(Host.runUntil(() -> touchable(detail), 20000));
    }

    @Test
    public void aReloadFailingAfterACommentIsAddedFreesTheScreen() {
        commentChangeThenReloadFails(true);
    }

    @Test
    public void aReloadFailingAfterACommentIsDeletedFreesTheScreen() {
        commentChangeThenReloadFails(false);
    }

    @Test
    public void commentsAreAddedViewedAndDeleted() {
        TaskActivity tasks = TaskDashboardTest.openDashboard();
        TaskDetailActivity detail = openRow(openTile(tasks, 2), 0);
        detail.navigation.setSelectedItemId(R.id.comments);
        Host.settle(300);
        RecyclerView rv = detail.findViewById(R.id.mRecyclerView);
        // With two ids the texts helper joins each row as "comment=agent;".
        assertEquals("Left a voicemail.=John Parker;She called back, will pay Friday.=Michael Reyes;", texts(rv, R.id.comment, R.id.agentName));
        // Only the agent's own comment can be swiped open to delete.
        assertNotNull(((SwipeLayout) row(rv, 0).findViewById(R.id.swipe)).getDragEdgeMap().get(SwipeLayout.DragEdge.Right));
        assertNull(((SwipeLayout) row(rv, 1).findViewById(R.id.swipe)).getDragEdgeMap().get(SwipeLayout.DragEdge.Right));

        detail.addButton.performClick();
        Host.settle(300);
        assertEquals("Add Comment", detail.titleTV.getText().toString());
        ((EditText) detail.findViewById(R.id.commentET)).setText("\n");
        // A comment of only a newline is refused with a Comment Error dialog.
        detail.saveButton.performClick();
        tap(alert("Comment Error"), DialogInterface.BUTTON_POSITIVE);
        ((EditText) detail.findViewById(R.id.commentET)).setText("Sent the invoice");
        detail.saveButton.performClick();
        tap(alert("Comment Added"), DialogInterface.BUTTON_POSITIVE);
        // The recycler view is looked up again after the save instead of reusing the earlier
        // reference.
        rv = detail.findViewById(R.id.mRecyclerView);
        // With 0 as the second id the helper gives only the comment text; the new comment is
        // appended last.
        assertEquals("Left a voicemail.;She called back, will pay Friday.;Sent the invoice;", texts(rv, R.id.comment, 0));

        // Another agent's comment opens read-only.
        ((SwipeLayout) row(rv, 1).findViewById(R.id.swipe)).getSurfaceView().performClick();
        Host.settle(300);
        assertEquals("Task Comment", detail.titleTV.getText().toString());
        // Another agent's comment opens in a disabled field with no Save button.
        assertFalse(detail.findViewById(R.id.commentET).isEnabled());
        assertEquals(View.GONE, detail.saveButton.getVisibility());
        detail.onBackPressed();
        Host.settle(300);

        rv = detail.findViewById(R.id.mRecyclerView);
        row(rv, 0).findViewById(R.id.deleteLayout).performClick();
        // rv is reassigned in this method, so the lambda below needs this separate local to
        // capture.
        RecyclerView comments = rv;
        // Waits for the row to be gone and the progress bar hidden, which marks the delete round
        // trip as done.
        Host.runUntil(() -> comments.getAdapter().getItemCount() == 2 && detail.findViewById(R.id.progressBar).getVisibility() == View.GONE, 20000);
        assertEquals("She called back, will pay Friday.;Sent the invoice;", texts(rv, R.id.comment, 0));
        StringBuilder held = new StringBuilder();
        // The deletion must also reach the task held in DataManager, not only the adapter.
        for (Comment c : DataManager.todayTasks.get(0).getComments()) held.append(c.getComment()).append(';');
        assertEquals("She called back, will pay Friday.;Sent the invoice;", held.toString());
    }

    @Test
    public void attachmentIsDownloadedAndOpenedThroughTheFileProvider() throws Exception {
        TaskActivity tasks = TaskDashboardTest.openDashboard();
        TaskDetailActivity detail = openRow(openTile(tasks, 2), 0);
        detail.navigation.setSelectedItemId(R.id.attachment);
        Host.settle(300);
        // The attachment tab shows no Save button.
        assertEquals(View.GONE, detail.saveButton.getVisibility());
        RecyclerView rv = detail.findViewById(R.id.mRecyclerView);
        assertEquals("deposit-schedule.txt;", texts(rv, R.id.filenameTextView, 0));

        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(downloads.isDirectory() || downloads.mkdirs());
        // Points the external storage root at the parent of Downloads, so the downloaded file
        // lands in that Downloads folder.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        row(rv, 0).performClick();
        // The viewer is another app, so this waits without Host (which starts only this app's screens).
        for (int i = 0; i < 2000 && shadowOf(Host.app()).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Host.sleep(10);
        }
        // getNextStartedActivity consumes the recorded start, unlike the peek used while waiting.
        Intent view = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.lorrotia.erezmobile.fileprovider/ext/Download/deposit-schedule.txt", view.getData().toString());
        // The viewer may read the content URI only through this grant flag.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("Deposit: $500 per person\nFinal payment: 90 days before sailing\n",
                new String(Files.readAllBytes(new File(downloads, "deposit-schedule.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(View.GONE, detail.findViewById(R.id.progressBar).getVisibility());
    }
}
