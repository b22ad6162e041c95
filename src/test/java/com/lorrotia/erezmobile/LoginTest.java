package com.lorrotia.erezmobile;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import testsupport.Flows;
import testsupport.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Manual login on the login screen, the demo buttons and the checks before and after the request. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void closeAll() {
        StartupTest.closeScreens();
    }

    private static String email(LoginActivity login) {
        return ((EditText) login.findViewById(R.id.emailTextField)).getText().toString();
    }

    /** A demo button fills the agent in; login stores the session, sets the weekly reminder and syncs the agent's data to Home. */
    @Test
    public void demoAgentLogsInAndSyncsToHome() {
        LoginActivity login = (LoginActivity) Flows.launch();
        // LoginActivity hides the demo row (loginBtnContainer); its buttons are tapped as the layout wires them.
        StartupTest.tap(login, "Michael");
        assertEquals("agent.two@demo-travel.example", email(login));
        login.findViewById(R.id.loginBtn).performClick();
        assertTrue(StartupTest.text(login).contains("One moment...."));

        Host.runUntilFront(LoadingSplash.class, 20000);
        Host.runUntilFront(Home.class, 30000);
        SyncTest.awaitRebuild("\\[9004\\]");

        SharedPreferences prefs = Host.app().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        assertEquals("102 Michael Reyes weekly", prefs.getString("agentId", "") + " " + prefs.getString("agentName", "")
                + " " + prefs.getString("syncTime", ""));
        assertFalse(prefs.getString("AuthToken", "").isEmpty());
        assertTrue(SyncTest.read(SyncTest.hardFile("clients.txt")).contains("Okafor"));
        assertEquals(List.of("9004: Supplier meeting"), SyncTest.deviceEvents());
        ShadowAlarmManager.ScheduledAlarm reminder = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(604800000L, reminder.interval);
        assertTrue(reminder.triggerAtTime > System.currentTimeMillis() + 6 * 86400000L);
    }

    /** Each check leaves the user on the login screen with nothing stored: bad e-mail, empty or wrong password, offline. */
    @Test
    public void loginChecksKeepTheUserOnTheLoginScreen() {
        LoginActivity login = (LoginActivity) Flows.launch();
        StartupTest.tap(login, "John");
        assertEquals(Flows.JOHN, email(login));
        StartupTest.tap(login, "Nancy");
        assertEquals("agent.three@demo-travel.example", email(login));

        // Refused at once, before any request: an e-mail without a top-level domain, an empty password.
        Flows.typeAndLogin(login, "agent.one@demo-travel", Flows.PASSWORD);
        assertTrue(StartupTest.text(login).contains("Login Failed"));
        Host.settle(2500);
        assertTrue(StartupTest.text(login).contains("Login to CP Maxx"));
        Flows.typeAndLogin(login, Flows.JOHN, "  ");
        assertTrue(StartupTest.text(login).contains("Login Failed"));
        Host.settle(2500);

        // The server refuses a wrong password.
        Flows.typeAndLogin(login, Flows.JOHN, "wrong password");
        assertTrue(StartupTest.text(login).contains("One moment...."));
        Host.runUntil(() -> StartupTest.text(login).contains("Login Failed"), 5000);
        assertTrue(StartupTest.text(login).contains("Login Failed"));

        StartupTest.online(false);
        Flows.typeAndLogin(login, Flows.JOHN, Flows.PASSWORD);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(StartupTest.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("No Internet Connection Detected!"));
        assertTrue(Host.front() instanceof LoginActivity);
        assertNull(Host.app().getSharedPreferences("userPrefs", Context.MODE_PRIVATE).getString("AuthToken", null));
    }
}
