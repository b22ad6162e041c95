package com.lorrotia.erezmobile;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.CalendarContract;
import android.webkit.CookieManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import testsupport.Flows;
import testsupport.Host;

import static com.lorrotia.erezmobile.HomeTest.prefs;
import static com.lorrotia.erezmobile.HomeTest.signedIn;
import static com.lorrotia.erezmobile.ReminderTest.alarms;
import static com.lorrotia.erezmobile.ReminderTest.notifications;
import static com.lorrotia.erezmobile.SideMenuTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The side menu's Logout: the server's session ends and the device keeps nothing of the agent. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @After
    public void closeApp() {
        HomeTest.closeAll();
    }
    static final String PORTAL = "https://portal.example/main/mobileIndex/";

    /**
     * LocalBroadcastManager is one per process and keeps the application it was first made with;
     * each Robolectric test has a new application, so the test starts with a new manager, as a new
     * process would.
     */
    @Before
    public void newProcess() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static int calendarsNamed(String name) {
        try (Cursor c = Host.app().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{"_id"}, "calendar_displayName = ?", new String[]{name}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void logoutEndsTheSessionAndClearsTheDevice() throws Exception {
        Home home = Flows.loginAndSync(Flows.JOHN);
        String token = prefs().getString("AuthToken", "");
        File appDir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.lorrotia.erezmobile");
        assertTrue(new File(appDir, "hardFiles/clients.txt").exists());
        assertEquals(1, calendarsNamed("CP Maxx Mobile"));
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));   // a reminder is showing
        CookieManager.getInstance().setCookie(PORTAL, "PHPSESSID=" + prefs().getString("SessionId", ""));
        Host.settle(200);
        assertEquals(1, shadowOf(notifications()).size());

        tapRow(home, 11);
        Host.runUntilFront(LoginActivity.class, 10000);
        assertTrue(prefs().getAll().isEmpty());
        assertFalse(appDir.exists());
        assertEquals(0, calendarsNamed("CP Maxx Mobile"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(notifications()).size());
        assertNull(CookieManager.getInstance().getCookie(PORTAL));

        // the server no longer signs the device in with the old token
        HttpURLConnection c = (HttpURLConnection) new URL("https://app.example/main/autoLogin/" + token).openConnection();
        assertEquals(401, c.getResponseCode());
    }

    /** A screen the user has closed takes no part in a later logout: the login screen opens once. */
    @Test
    public void logoutAfterAClosedScreenRunsOnce() throws Exception {
        signedIn();
        CalendarActivity calendar = Host.start(CalendarActivity.class, null);
        Host.start(CalendarActivity.class, null).finish();
        Host.step(0);
        tapRow(calendar, 11);
        int logins = 0;
        for (Intent next; (next = HomeTest.nextStarted(3000)) != null; ) {
            if (next.getComponent().getClassName().equals(LoginActivity.class.getName())) logins++;
        }
        assertEquals(1, logins);
    }

    @Test
    public void logoutRefusedByTheServerStillSignsOut() throws Exception {
        signedIn();
        CalendarActivity calendar = Host.start(CalendarActivity.class, null);
        Host.server("https://app.example/stub/reset", "");   // the server has forgotten the session
        tapRow(calendar, 11);
        Host.runUntilFront(LoginActivity.class, 10000);
        assertTrue(prefs().getAll().isEmpty());
    }
}
