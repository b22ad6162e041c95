/*
 * Tests the task dashboard in TaskActivity: its category tiles after login and sync,
 * pull-to-refresh both online and offline, a past-due push notification, and how the tiles and an
 * open list follow DataManager's lists. It also holds the static helpers the other task tests
 * call: opening the dashboard, bringing a covered screen back with returnTo, laying out a
 * RecyclerView to read its rows, waiting for an alert by title, tapping dialog buttons, and
 * switching Robolectric's network state. Rows are read as "a=b;" strings so that a whole list is
 * compared in one assertion. The expected strings record that the Past Due tile disappears when
 * its list is empty, while other zero counts still show.
 */
package taskManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;
import com.lorrotia.erezmobile.DataManager;
import com.lorrotia.erezmobile.FireBaseMessagingService;
import com.lorrotia.erezmobile.Home;
import com.lorrotia.erezmobile.R;
import com.lorrotia.erezmobile.UILApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import taskManager.activity.TaskActivity;
import taskManager.activity.TaskItemsActivity;
import taskManager.model.TaskFilterModel;
import taskManager.model.TaskModel;
import testsupport.Flows;
import testsupport.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The task dashboard, and the screen helpers the other task tests share. */
@RunWith(RobolectricTestRunner.class)
public class TaskDashboardTest {

    /**
     * Tiles after the five fixed categories are filters, such as High Priority and All Follow Ups
     * here.
     */
    static final String SEEDED = "Pinned Tasks=2;Past Due Tasks=1;Today's Tasks=1;Upcoming Tasks=3;Completed Tasks=1;"
            + "High Priority=2;All Follow Ups=2;";

    /** Logs in as John, syncs, and opens the dashboard from the side menu's Tasks row. */
    static TaskActivity openDashboard() {
        Home home = Flows.loginAndSync(Flows.JOHN);
        ListView menu = home.findViewById(R.id.widgetlist);
        // Side-menu row 5 is Tasks. The row view is built fresh from the adapter for
        // performItemClick.
        menu.performItemClick(menu.getAdapter().getView(5, null, menu), 5, 5);
        TaskActivity tasks = Host.runUntilFront(TaskActivity.class, 10000);
        RecyclerView tiles = tasks.findViewById(R.id.mRecyclerView);
        // More than five tiles means the filter tiles have arrived as well. The wait also requires
        // the refresh spinner to stop.
        Host.runUntil(() -> tiles.getAdapter().getItemCount() > 5 && !tasks.swipeRefresher.isRefreshing(), 20000);
        return tasks;
    }

    /**
     * The host's part when the screen on top has finished: the one under it comes back to the
     * front (Host starts new screens but leaves the ones beneath as they were).
     */
    static <T extends Activity> T returnTo(T activity) {
        try {
            // ShadowActivity holds the activity's ActivityController in its declared field
            // 'controller'. Reflection fetches it so that the lifecycle can be run as pause, stop,
            // restart, resume.
            Field f = ShadowActivity.class.getDeclaredField("controller");
            f.setAccessible(true);
            ((ActivityController<?>) f.get(shadowOf(activity))).pause().stop().restart().resume();
        } catch (ReflectiveOperationException e) {
            // If the field cannot be read, the helper fails the test as an assertion.
            throw new AssertionError(e);
        }
        Host.settle(200);
        return activity;
    }

    /** Lays the list out on a phone-sized screen and returns its i-th row. */
    static View row(RecyclerView rv, int i) {
        // An exact 1080 by 4000 pixel pass lays out the rows. Without a layout pass the
        // RecyclerView has no children and getChildAt returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.getChildAt(i);
    }

    /** Each row's two texts as the user reads them, "a=b;". */
    static String texts(RecyclerView rv, int first, int second) {
        // Called only for its layout pass, so only rows that fit within 4000 px are read.
        row(rv, 0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            sb.append(((TextView) v.findViewById(first)).getText());
            // A second id of 0 means one text per row, e.g. "GRP-2055;" or a task name.
            if (second != 0) sb.append('=').append(((TextView) v.findViewById(second)).getText());
            sb.append(';');
        }
        return sb.toString();
    }

    static String tiles(TaskActivity tasks) {
        return texts(tasks.findViewById(R.id.mRecyclerView), R.id.taskCategory, R.id.countLabel);
    }

    /** Waits for the alert with this title, then gives the user the time to read it. */
    static AlertDialog alert(String title) {
        // Polls the latest alert until it is showing with the wanted title. A showing dialog with
        // another title keeps the wait going up to its limit.
        Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 30000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, String.valueOf(shadowOf(d).getTitle()));
        Host.settle(600);
        return d;
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    static void tap(AlertDialog d, int button) {
        // getButton needs the dialog to have been shown. The settle lets the click's handlers run.
        d.getButton(button).performClick();
        Host.settle(200);
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a Wi-Fi NetworkInfo that is either connected or
        // disconnected, so the app's next connectivity check sees the change.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, online));
    }

    /** The user's pull on the list, as SwipeRefreshLayout reports it. */
    static void pullToRefresh(TaskActivity tasks) {
        try {
            // Calls the listener that SwipeRefreshLayout keeps in 'mListener', which stands in for
            // a real pull without a touch gesture.
            Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(tasks.swipeRefresher)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Host.runUntil(() -> !tasks.swipeRefresher.isRefreshing(), 20000);
        Host.settle(300);
    }

    @Test
    public void dashboardShowsTheServersTasksAndRefreshesOnlineAndOffline() {
        TaskActivity tasks = openDashboard();
        assertEquals(SEEDED, tiles(tasks));

        // Another device completes the past-due task; a pull shows it without the Past Due tile.
        DataManager.completeTask(1002, ok -> { });
        Host.settle(1500);
        pullToRefresh(tasks);
        String refreshed = "Pinned Tasks=2;Today's Tasks=1;Upcoming Tasks=3;Completed Tasks=2;High Priority=2;All Follow Ups=2;";
        assertEquals(refreshed, tiles(tasks));

        // Another change; leaving for Home through the side menu makes the next dashboard load afresh.
        DataManager.completeTask(1004, ok -> { });
        Host.settle(1500);
        ListView menu = tasks.findViewById(R.id.widgetlist);
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        Home home = Host.runUntilFront(Home.class, 10000);
        menu = home.findViewById(R.id.widgetlist);
        menu.performItemClick(menu.getAdapter().getView(5, null, menu), 5, 5);
        TaskActivity again = Host.runUntilFront(TaskActivity.class, 10000);
        // The wait also checks the new count, so an early render from older data cannot pass.
        Host.runUntil(() -> !again.swipeRefresher.isRefreshing() && tiles(again).contains("Upcoming Tasks=2;"), 20000);
        refreshed = "Pinned Tasks=2;Today's Tasks=1;Upcoming Tasks=2;Completed Tasks=3;High Priority=2;All Follow Ups=2;";
        assertEquals(refreshed, tiles(again));
        tasks = again;

        // Offline, a pull reads the lists back from the files the last online load wrote.
        setOnline(false);
        // With the in-memory lists cleared, the same tiles can only come back from the files
        // written by the last online load.
        DataManager.pinnedTasks = null;
        DataManager.taskFilters = null;
        pullToRefresh(tasks);
        assertEquals(refreshed, tiles(tasks));
    }

    @Test
    public void pastDuePushOpensThePastDueList() {
        Flows.loginAndSync(Flows.JOHN);
        // With the app flagged as in the background, the message is expected to become a system
        // notification.
        UILApplication.isInForeground = false;   // the user has left the app
        Bundle data = new Bundle();
        // The payload is JSON whose alert field is itself a JSON string, hence the double
        // escaping. Its body becomes the notification text.
        data.putString("message", "{\"notificationType\":\"pastDueTasks\",\"alert\":\"{\\\"body\\\":\\\"You have 1 past due task\\\"}\"}");
        Robolectric.setupService(FireBaseMessagingService.class).onMessageReceived(new RemoteMessage(data));

        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("You have 1 past due task", n.extras.getString(Notification.EXTRA_TEXT));
        try {
            // Sending the content intent is the user's tap on the notification.
            n.contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        TaskItemsActivity list = Host.runUntilFront(TaskItemsActivity.class, 20000);
        Host.settle(500);
        TextView title = list.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
        assertEquals("Past Due Tasks", title.getText().toString());
        assertEquals("send brochure to brian;", texts(list.findViewById(R.id.mRecyclerView), R.id.taskName, 0));
        // Both redirect flags are expected to be false once the list has opened.
        assertFalse(DataManager.pushToPastDueTasks || DataManager.goToTaskActivity);
    }

    private static TaskModel task(String id, String name) {
        // Only id and name vary. The due date 2030-01-01 is fixed far ahead.
        return new TaskModel(id, name, "", "Call", "normal", "", "", "2030-01-01", null, "N/A", "John Parker",
                false, false, new ArrayList<>(), new ArrayList<>());
    }

    @Test
    public void tilesFollowTheListsAndAnOpenListFollowsItsTile() {
        Host.boot();
        // Both redirect flags are cleared, so starting TaskActivity shows the dashboard itself.
        DataManager.goToTaskActivity = DataManager.pushToPastDueTasks = false;
        TaskModel late = task("1", "late"), today1 = task("2", "today one"), today2 = task("3", "today two");
        DataManager.pinnedTasks = new ArrayList<>();
        DataManager.pastDueTasks = new ArrayList<>(Arrays.asList(late));
        DataManager.todayTasks = new ArrayList<>(Arrays.asList(today1, today2));
        DataManager.upcomingTasks = new ArrayList<>();
        DataManager.completedTasks = new ArrayList<>();
        DataManager.taskFilters = new ArrayList<>(Arrays.asList(new TaskFilterModel("61", "Calls", "", "#43A047", "1", "0", "1",
                new ArrayList<>(Arrays.asList(today1)))));
        TaskActivity tasks = Host.start(TaskActivity.class, null);
        // Each of the five fixed tiles counts its list. Then comes one tile per filter with its
        // own tasks: Calls holds today1, so its count is 1.
        assertEquals("Pinned Tasks=0;Past Due Tasks=1;Today's Tasks=2;Upcoming Tasks=0;Completed Tasks=0;Calls=1;", tiles(tasks));
        RecyclerView rv = tasks.findViewById(R.id.mRecyclerView);
        assertEquals(tasks.getColor(R.color.lightPink), colour(rv, 1));
        assertEquals(tasks.getColor(R.color.lightYellow), colour(rv, 2));
        // The filter tile takes its own hex colour #43A047 with full alpha, 0xFF43A047, while Past
        // Due is pink and Today's is yellow.
        assertEquals(0xFF43A047, colour(rv, 5));

        row(rv, 2).performClick();
        Host.runUntilFront(TaskItemsActivity.class, 5000);
        // listPosition records the tapped tile's index, which is 2 for Today's.
        assertEquals(2, DataManager.listPosition);

        // A reload elsewhere empties the past-due list: the Today tile moves up and the open list
        // is pointed at its new tasks.
        DataManager.pastDueTasks = new ArrayList<>();
        DataManager.todayTasks = new ArrayList<>(Arrays.asList(today2));
        boolean[] called = {false};
        // The callback has run by the time updateList returns, since called[0] is checked straight
        // after.
        tasks.updateList(ok -> called[0] = ok);
        assertTrue(called[0]);
        assertSame(DataManager.todayTasks, DataManager.selectedTasks);
        // With Past Due empty its tile is dropped, so Today's moves from position 2 to 1 and
        // listPosition follows. selectedTasks is the new todayTasks object itself.
        assertEquals(1, DataManager.listPosition);
        assertEquals("Pinned Tasks=0;Today's Tasks=1;Upcoming Tasks=0;Completed Tasks=0;Calls=1;", tiles(tasks));
        // The colour goes with the category, not the position: Today's stays yellow at index 1.
        assertEquals(tasks.getColor(R.color.lightYellow), colour(rv, 1));
    }

    private static int colour(RecyclerView rv, int i) {
        // Lays the list out, then reads the card background of row i.
        return ((CardView) row(rv, i).findViewById(R.id.relativeL)).getCardBackgroundColor().getDefaultColor();
    }
}
