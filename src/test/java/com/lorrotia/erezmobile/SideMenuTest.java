/*
 * Tests the side menu on the BaseActivity screens. Each test taps rows on one host screen and
 * reads what starts next through HomeTest's nextScreen and nextStarted. Online, rows 0 to 9 open
 * their screens in a fixed order. A screen opened from the menu greys its own row, and tapping
 * that row leaves it in front. Offline, rows that need the network open OfflineActivity and store
 * "home" in whichActivity. Rows backed by stored data open normally, except the one for the screen
 * already in front.
 */
package com.lorrotia.erezmobile;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import leadForm.LeadFormList;
import taskManager.activity.TaskActivity;
import testsupport.Flows;
import testsupport.Host;

import static com.lorrotia.erezmobile.HomeTest.nextScreen;
import static com.lorrotia.erezmobile.HomeTest.nextStarted;
import static com.lorrotia.erezmobile.HomeTest.online;
import static com.lorrotia.erezmobile.HomeTest.prefs;
import static com.lorrotia.erezmobile.HomeTest.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The side menu of the BaseActivity screens: each row's screen, online and offline. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    /**
     * JUnit runs this after every test, so each test starts with no screens left open.
     */
    @After
    public void closeApp() {
        HomeTest.closeAll();
    }

    /**
     * Same as ReminderTest.tapRow: the row view is bound fresh from the adapter before the click.
     */
    static void tapRow(Activity a, int row) {
        ListView list = a.findViewById(R.id.widgetlist);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        Home home = Flows.loginAndSync(Flows.JOHN);
        assertEquals("John Parker", ((TextView) home.findViewById(R.id.agentName)).getText().toString());
        // The array index is the menu row, so a reordered menu fails on the first row that moved.
        Class<?>[] screens = {Home.class, Clients.class, Reservations.class, CalendarActivity.class, LeadFormList.class,
                TaskActivity.class, FindACruise.class, CPHub.class, AdditionalSections.class, ChatActivity.class};
        for (int row = 0; row < screens.length; row++) {
            tapRow(home, row);
            assertEquals(screens[row].getName(), nextScreen());
        }

        // the screen opened from the menu has its row marked, and its row starts nothing there
        tapRow(home, 5);
        TaskActivity tasks = Host.runUntilFront(TaskActivity.class, 10000);
        ListView list = tasks.findViewById(R.id.widgetlist);
        // The screen's own row has a light grey (#d3d3d3) background.
        assertEquals(Color.parseColor("#d3d3d3"), ((ColorDrawable) list.getAdapter().getView(5, null, list)
                .findViewById(R.id.container_view).getBackground()).getColor());
        // a row the list recycles for another is bound to that one: Home's row reused for Tasks
        View reused = list.getAdapter().getView(5, list.getAdapter().getView(0, null, list), list);
        assertEquals(tasks.getResources().getStringArray(R.array.widget_title)[5],
                ((TextView) reused.findViewById(R.id.widget_title)).getText().toString());
        assertEquals(Color.parseColor("#d3d3d3"), ((ColorDrawable) reused.findViewById(R.id.container_view).getBackground()).getColor());
        // Tapping the row of the screen already in front leaves that same instance in front after
        // the settle.
        tapRow(tasks, 5);
        Host.settle(300);
        assertSame(tasks, Host.front());
    }

    @Test
    public void offlineRowsOpenTheOfflineScreen() throws Exception {
        // Signed in without a sync, so only the stored-data rows have anything to show offline.
        signedIn();
        Activity calendar = Host.start(CalendarActivity.class, null);
        online(false);
        for (int row : new int[]{0, 6, 7, 8, 9}) {
            // The key is removed before each tap, so the "home" read below must come from that
            // tap.
            prefs().edit().remove("whichActivity").commit();
            tapRow(calendar, row);
            assertEquals(OfflineActivity.class.getName(), nextScreen());
            assertEquals("home", prefs().getString("whichActivity", ""));
        }
        // the screens with stored data open offline; the one in front is not opened again
        Class<?>[] stored = {Clients.class, Reservations.class, null, LeadFormList.class, TaskActivity.class};
        // Rows 1 to 5 map to stored[row - 1]; row 3 is Calendar, the screen in front, so no screen
        // starts within 300 ms.
        for (int row = 1; row <= 5; row++) {
            tapRow(calendar, row);
            if (stored[row - 1] == null) {
                assertNull(nextStarted(300));
            } else {
                assertEquals(stored[row - 1].getName(), nextScreen());
            }
        }
    }
}
