/*
 * Tests the sync reminder from the side menu through to its notification, under Robolectric. The
 * helpers share one app: chooseReminder opens the reminder dialog and saves a choice, prefs reads
 * what was saved, and assertReminder checks the single alarm that results. A login schedules a
 * weekly reminder. Menu options 0 to 3 store daily, weekly, monthly or never and replace that
 * alarm. Firing the alarm posts notification 1, whose tap relaunches the app through Splash. A
 * boot broadcast rebuilds the alarm from the stored "syncTime" alone.
 */
package com.lorrotia.erezmobile;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.YearMonth;
import java.util.List;

import testsupport.Flows;
import testsupport.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sync reminder: the side menu's choice, the alarm, SyncReceiver's notification, the reboot restore. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * JUnit runs this after every test, failed ones included, so no screen from one test is left
     * open for the next.
     */
    @After
    public void closeApp() {
        HomeTest.closeAll();
    }
    /**
     * One day in milliseconds (86,400,000); intervals are compared as whole multiples of it.
     */
    static final long DAY = AlarmManager.INTERVAL_DAY;

    /**
     * The row view comes from the adapter with no view to reuse, so the click listener gets a real
     * bound row; position and id are both the row index.
     */
    static void tapRow(Activity a, int row) {
        ListView list = a.findViewById(R.id.widgetlist);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Side menu "Sync Reminders", pick an option, "Set Schedule". */
    static void chooseReminder(Activity a, int option) {
        // Rows 0 to 9 open screens (see SideMenuTest), and row 10 opens the reminder dialog.
        tapRow(a, 10);
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Checking the title makes a shifted menu fail here rather than on a later, less clear
        // assert.
        assertEquals("CP Maxx Sync Reminders", d.getTitleView().getText().toString());
        // Option indices as the tests below use them: 0 daily, 1 weekly, 2 monthly, 3 never.
        d.setSelectedIndex(option);
        d.getActionButton(DialogAction.POSITIVE).performClick();
        // Lets the click's work, storing the choice and setting the alarm, finish before callers
        // assert.
        Host.settle(100);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
    }

    static NotificationManager notifications() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static SharedPreferences prefs() {
        return Host.app().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
    }

    /** The one reminder alarm: it goes to SyncReceiver every given number of days, the first time that many days from now. */
    static ShadowAlarmManager.ScheduledAlarm assertReminder(long days) {
        List<ShadowAlarmManager.ScheduledAlarm> all = alarms().getScheduledAlarms();
        // Exactly one alarm, so each new choice must replace the old one, not add to it.
        assertEquals(1, all.size());
        ShadowAlarmManager.ScheduledAlarm alarm = all.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The repeat interval is a whole number of days, for example 7 days is 604,800,000 ms.
        assertEquals(days * DAY, alarm.interval);
        // within an hour: adding calendar days may cross a daylight-saving change
        assertTrue(Math.abs(alarm.triggerAtTime - (System.currentTimeMillis() + days * DAY)) <= 3660_000);
        // The alarm's PendingIntent must be aimed at SyncReceiver, which posts the notification.
        assertEquals(SyncReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm;
    }

    @Test
    public void chosenReminderNotifiesAndOpensTheApp() throws Exception {
        Home home = Flows.loginAndSync(Flows.JOHN);
        // Login alone has already scheduled a weekly reminder before any menu choice.
        assertReminder(7);   // set at login

        chooseReminder(home, 0);
        // The choice is stored both as a word and as the dialog index.
        assertEquals("daily", prefs().getString("syncTime", ""));
        assertEquals(0, prefs().getInt("setSync", -1));
        // assertReminder returns the alarm it checked, so the one fired is the one just set to
        // daily.
        alarms().fireAlarm(assertReminder(1));
        Host.settle(200);

        // The reminder is posted with notification id 1.
        Notification n = shadowOf(notifications()).getNotification(1);
        assertEquals("It's time to sync your CP Maxx Mobile data.", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification goes through Splash; the wait for Home is long enough for the
        // launch to sign in again.
        n.contentIntent.send();
        Host.runUntilFront(Splash.class, 2000);
        Home again = Host.runUntilFront(Home.class, 20000);
        // A new Home instance shows the notification started a fresh launch rather than bringing
        // back the old screen.
        assertTrue(again != home);
        // the app's start leaves the reminder in place
        assertEquals(DAY, alarms().getScheduledAlarms().get(0).interval);
    }

    @Test
    public void menuChoicesSetTheirIntervalsAndNeverCancels() {
        // A fresh app with no login; CalendarActivity is used only because it has the side menu.
        Host.boot();
        Activity screen = Host.start(CalendarActivity.class, null);
        chooseReminder(screen, 1);
        assertReminder(7);
        chooseReminder(screen, 2);
        // Monthly uses the current month's length, for example a 30-day month gives an interval of
        // 30 × DAY.
        assertReminder(YearMonth.now().lengthOfMonth());
        chooseReminder(screen, 3);
        assertEquals("never", prefs().getString("syncTime", ""));
        // Choosing never leaves no alarm at all, so the weekly one set just before is cancelled.
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // a later choice in the same menu is still delivered
        chooseReminder(screen, 0);
        alarms().fireAlarm(assertReminder(1));
        Host.settle(200);
        assertNotNull(shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void bootRestoresTheChosenReminder() {
        Host.boot();
        // One boot intent is reused for every broadcast below.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        Host.app().sendBroadcast(boot);
        Host.settle(100);
        // Without a stored syncTime, a boot schedules nothing.
        assertTrue(alarms().getScheduledAlarms().isEmpty());   // no reminder chosen yet

        String[] times = {"daily", "weekly", "monthly"};
        long[] days = {1, 7, YearMonth.now().lengthOfMonth()};
        for (int i = 0; i < times.length; i++) {
            // commit writes synchronously, so the receiver reads the new value on the next
            // broadcast.
            prefs().edit().putString("syncTime", times[i]).commit();
            Host.app().sendBroadcast(boot);
            Host.settle(100);
            // Each boot rebuilds the alarm from syncTime alone; the one-alarm check shows that the
            // previous alarm was replaced.
            assertReminder(days[i]);
        }
    }
}
