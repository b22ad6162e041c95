/*
 * Robolectric tests of the add-task form shown inside TaskActivity. The tests cover creating a
 * task online with a group found through ClassificationActivity's search, storing a task offline
 * in the local tasks table and uploading it once the network returns, and the form's
 * required-field checks for each classification. Static helpers drive the form's two dialog kinds:
 * a NumberPicker wheel inside an AlertDialog, and a DatePickerDialog. Other helpers open the form
 * from the action-bar menu and save it. Each test starts from TaskDashboardTest.openDashboard, and
 * results are read back from DataManager.upcomingTasks or directly from DatabaseHelper's SQLite
 * database.
 */
package taskManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrotia.erezmobile.Clients;
import com.lorrotia.erezmobile.DataManager;
import com.lorrotia.erezmobile.Home;
import com.lorrotia.erezmobile.R;
import com.lorrotia.erezmobile.Reservations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;

import taskManager.activity.ClassificationActivity;
import taskManager.activity.TaskActivity;
import taskManager.model.TaskModel;
import testsupport.Host;
import util.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taskManager.TaskDashboardTest.alert;
import static taskManager.TaskDashboardTest.message;
import static taskManager.TaskDashboardTest.returnTo;
import static taskManager.TaskDashboardTest.tap;

@RunWith(RobolectricTestRunner.class)
public class AddTaskTest {

    /** Taps a picker field and turns the wheel to the value, then Done (or Cancel for null); returns the choices. */
    static String[] pick(Activity screen, int field, String value) {
        screen.findViewById(field).performClick();
        Host.settle(200);
        // The picker is taken as the most recently shown dialog, so the field click must open
        // exactly one dialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker wheel = d.findViewById(R.id.picker);
        String[] values = wheel.getDisplayedValues();
        // The wheel's value is an index into its displayed values, so the name is turned into its
        // position. A value that is not in the list gives indexOf -1.
        if (value != null) wheel.setValue(Arrays.asList(values).indexOf(value));
        // null means cancel: the negative button closes the dialog without a choice, which lets a
        // test read the list without changing the field.
        tap(d, value != null ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        return values;
    }

    static void pickDueDate(Activity screen, int daysAhead) {
        screen.findViewById(R.id.dueDateTextView).performClick();
        Host.settle(200);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysAhead);
        // The date is today plus daysAhead through Calendar arithmetic, so month and year roll
        // over: 3 days from Jan 30 gives Feb 2. Calendar's zero-based month is what updateDate
        // takes.
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        tap(d, DialogInterface.BUTTON_POSITIVE);
    }

    static void openForm(TaskActivity tasks) {
        // The form opens from the add_task options-menu item, not a button. shadowOf clicks that
        // item without showing a real menu.
        shadowOf(tasks).clickMenuItem(R.id.add_task);
        Host.settle(300);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Save, and the alert's message. */
    private static String save(TaskActivity tasks, String title) {
        tasks.findViewById(R.id.saveButton).performClick();
        // alert waits for a dialog with exactly this title, so an unexpected outcome (an error
        // instead of success) fails here, before the message is read.
        AlertDialog d = alert(title);
        tap(d, DialogInterface.BUTTON_POSITIVE);
        return message(d);
    }

    private static TaskModel find(String name) {
        // Linear search by exact name, where the first match wins. If nothing matches, the
        // AssertionError lists the names actually loaded.
        for (TaskModel t : DataManager.upcomingTasks) if (t.getName().equals(name)) return t;
        throw new AssertionError(name + " not among " + TaskListTest.names(DataManager.upcomingTasks));
    }

    @Test
    public void taskIsCreatedOnlineWithAGroupPickedBySearch() {
        TaskActivity tasks = TaskDashboardTest.openDashboard();
        openForm(tasks);
        assertEquals(View.VISIBLE, tasks.findViewById(R.id.frame_container).getVisibility());
        assertFalse(tasks.getSupportActionBar().isShowing() || tasks.swipeRefresher.isEnabled());
        // Opening the form shows frame_container, hides the action bar and disables
        // pull-to-refresh. The defaults are Call, Normal, the logged-in agent John Parker, and no
        // classification.
        assertEquals("Call|Normal|John Parker|None", text(tasks, R.id.typeTextInput) + "|" + text(tasks, R.id.priorityTextInput)
                + "|" + text(tasks, R.id.assignToTV) + "|" + text(tasks, R.id.classTextView));

        ((EditText) tasks.findViewById(R.id.nameTextInput)).setText("Book Alaska Excursions");
        pickDueDate(tasks, 3);
        ((android.widget.CompoundButton) tasks.findViewById(R.id.pinSwitch)).setChecked(true);
        pick(tasks, R.id.classTextView, "Group");
        // Choosing Group reveals the group field, and tapping it opens the search screen.
        assertEquals(View.VISIBLE, tasks.findViewById(R.id.groupTextView).getVisibility());
        tasks.findViewById(R.id.groupTextView).performClick();
        ClassificationActivity groups = Host.runUntilFront(ClassificationActivity.class, 5000);
        ((EditText) groups.findViewById(R.id.search)).setText("grp-2055");
        RecyclerView rv = groups.findViewById(R.id.mRecyclerView);
        // The lower-case search "grp-2055" still finds GRP-2055, so the group search ignores case.
        assertEquals("GRP-2055;", TaskDashboardTest.texts(rv, R.id.client_name, 0));
        TaskDashboardTest.row(rv, 0).performClick();
        // returnTo drives TaskActivity back through restart and resume once the pick closes
        // ClassificationActivity, so the chosen group reaches the form.
        returnTo(Host.runUntilFront(TaskActivity.class, 5000));
        assertEquals("GRP-2055", text(tasks, R.id.groupTextView));

        assertEquals("Your task has been successfully created.", save(tasks, "New Task Created"));
        // Saving starts a refresh, and the tiles and the new task can only be read once the
        // spinner stops.
        Host.runUntil(() -> !tasks.swipeRefresher.isRefreshing(), 20000);
        Host.settle(300);
        assertEquals(View.GONE, tasks.findViewById(R.id.frame_container).getVisibility());
        assertTrue(tasks.getSupportActionBar().isShowing() && tasks.swipeRefresher.isEnabled());
        // Compared with the seeded counts in TaskDashboardTest.SEEDED (Pinned 2, Upcoming 3), both
        // rise by one, because the new task is pinned and due in 3 days.
        assertTrue(TaskDashboardTest.tiles(tasks).startsWith("Pinned Tasks=3;Past Due Tasks=1;Today's Tasks=1;Upcoming Tasks=4;"));
        TaskModel created = find("Book Alaska Excursions");
        // The reference holds the group number, type keeps 'Call' but priority comes back lower
        // case, and the due date is in LocalDate.toString's yyyy-MM-dd form.
        assertEquals("GRP-2055|Call|normal|true|" + LocalDate.now().plusDays(3), created.getReference() + "|" + created.getType()
                + "|" + created.getPriority() + "|" + created.isPinned() + "|" + created.getDueDate());
    }

    @Test
    public void taskIsStoredOfflineAndUploadedLater() {
        TaskActivity tasks = TaskDashboardTest.openDashboard();
        // The network is cut before the form opens, so the save goes to local storage.
        TaskDashboardTest.setOnline(false);
        openForm(tasks);
        ((EditText) tasks.findViewById(R.id.nameTextInput)).setText("Call Brian Back");
        pickDueDate(tasks, 2);
        pick(tasks, R.id.classTextView, "Client");
        tasks.findViewById(R.id.clientTextView).performClick();
        Clients clients = Host.runUntilFront(Clients.class, 5000);
        ListView lv = clients.findViewById(R.id.listView);
        // The client list loads asynchronously, so this waits for its three rows; row 1 is Brian
        // Chen.
        Host.runUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3, 5000);
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        returnTo(Host.runUntilFront(TaskActivity.class, 5000));
        assertEquals("Brian Chen", text(tasks, R.id.clientTextView));
        save(tasks, "New Task Created");
        assertFalse(DataManager.isClientLoadedFromTask);

        SQLiteDatabase db = DatabaseHelper.getInstance(Host.app()).getWritableDatabase();
        try (Cursor c = db.rawQuery("SELECT name, type, priority, classification, client_id, agent_id, due_date FROM tasks", null)) {
            assertTrue(c.moveToFirst());
            // The offline row stores type and classification in lower case, and stores ids (client
            // 5002, agent 101) rather than names.
            assertEquals("Call Brian Back|call|normal|client|5002|101|" + LocalDate.now().plusDays(2), c.getString(0) + "|" + c.getString(1)
                    + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4) + "|" + c.getString(5) + "|" + c.getString(6));
            // Exactly one pending row exists, matching the single task the upload prompt below
            // counts.
            assertEquals(1, c.getCount());
        }
        // A lead form opened on this device leaves its (empty) table beside the tasks.
        db.execSQL("CREATE TABLE IF NOT EXISTS lead_form_21 (id INTEGER PRIMARY KEY AUTOINCREMENT, agentId TEXT, form_id TEXT)");

        TaskDashboardTest.setOnline(true);
        // checkTaskData is called directly on the activity once online. It finds the one pending
        // row and asks before uploading.
        DataManager.checkTaskData(tasks);
        AlertDialog ask = alert("Task Manager");
        assertEquals("You have 1 task that needs to be synced with CP Maxx. Would you like to upload them now?", message(ask));
        tap(ask, DialogInterface.BUTTON_POSITIVE);
        Host.runUntilFront(Home.class, 90000);
        assertEquals("Your tasks have been synced with CP Maxx.", message(alert("Task Synced")));
        // After upload, the server's copy carries the client's name as its reference, where the
        // local row held id 5002.
        assertEquals("Brian Chen", find("Call Brian Back").getReference());
        // A new handle is fetched because the one above was closed by the upload.
        db = DatabaseHelper.getInstance(Host.app()).getReadableDatabase();   // the upload closed it
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE name = 'tasks'", null)) {
            // After the upload no table named 'tasks' is left in sqlite_master.
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void formChecksEachClassificationAndKeepsThePriorityList() {
        TaskActivity tasks = TaskDashboardTest.openDashboard();
        openForm(tasks);
        String[] priorities = pick(tasks, R.id.priorityTextInput, null);
        assertEquals("[ , Low, Normal, High, Urgent]", Arrays.toString(priorities));
        // Cancel reads the priority wheel twice without choosing. The list starts with a blank
        // entry and must be identical the second time, so opening the picker again adds no
        // entries.
        assertEquals(Arrays.toString(priorities), Arrays.toString(pick(tasks, R.id.priorityTextInput, null)));

        // Validation runs in order: task name first, then due date, then the field the chosen
        // classification requires.
        assertEquals("Task Name must be provided.", save(tasks, "Incomplete Task Information"));
        ((EditText) tasks.findViewById(R.id.nameTextInput)).setText("Confirm Cabin Numbers");
        assertEquals("Due Date must be provided.", save(tasks, "Incomplete Task Information"));
        pickDueDate(tasks, 5);
        // Each pair is a classification and the field it makes required. With nothing picked for
        // that field, save names it as missing.
        String[][] checks = {{"Client", "Client Name"}, {"Reservation", "Confirmation Number"}, {"Group", "Group Number"},
                {"Sales Opportunity", "Opportunity Name"}, {"Marketing Effort", "Marketing Effort Name"}, {"Vendor Co-Op", "Vendor Name"}};
        for (String[] check : checks) {
            pick(tasks, R.id.classTextView, check[0]);
            assertEquals(check[1] + " must be provided.", save(tasks, "Incomplete Task Information"));
        }

        pick(tasks, R.id.classTextView, "Reservation");
        // Reservation also shows a travel-type field, which defaults to All.
        assertEquals("All", text(tasks, R.id.travelTypeTextView));
        tasks.findViewById(R.id.confirmTextView).performClick();
        Reservations reservations = Host.runUntilFront(Reservations.class, 5000);
        ListView lv = reservations.findViewById(R.id.listView);
        Host.runUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0, 5000);
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        returnTo(Host.runUntilFront(TaskActivity.class, 5000));
        String confirmation = text(tasks, R.id.confirmTextView);
        // Either seeded reservation may be listed first, so both confirmation numbers are
        // accepted. The failure message shows the actual value.
        assertTrue(confirmation, confirmation.matches("RC-448120|DL-90211"));
        save(tasks, "New Task Created");
        Host.runUntil(() -> !tasks.swipeRefresher.isRefreshing(), 20000);
        assertEquals(confirmation, find("Confirm Cabin Numbers").getReference());
        assertFalse(DataManager.isClientLoadedFromTask);
    }
}
