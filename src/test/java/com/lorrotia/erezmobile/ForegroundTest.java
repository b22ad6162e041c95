/*
 * Robolectric tests for what the app does when it comes back to the foreground, and for the
 * upload-result dialogs a newly started screen shows. The tests drive the app through the
 * testsupport Host and Flows helpers and reuse HomeTest's static helpers for preferences, network
 * state and started intents. The result dialogs depend on static DataManager flags that outlive a
 * single test in the same process, so the @After method closes every screen and clears those
 * flags. leaveAndReturn simulates a pause, a wait and a resume, and runs a callback while the app
 * is away.
 */
package com.lorrotia.erezmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;

import testsupport.Flows;
import testsupport.Host;

import static com.lorrotia.erezmobile.HomeTest.nextStarted;
import static com.lorrotia.erezmobile.HomeTest.online;
import static com.lorrotia.erezmobile.HomeTest.prefs;
import static com.lorrotia.erezmobile.HomeTest.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's return to the foreground (UILApplication), and the upload results BaseActivity shows. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundTest {

    /**
     * Runs after each test. The four DataManager flags are static, so a value left true here would
     * make a dialog appear on the first screen started by the next test in this process.
     */
    @After
    public void noPendingResults() {
        HomeTest.closeAll();
        DataManager.localFormSubmitted = false;
        DataManager.leadFormErrors = false;
        DataManager.localTaskSubmitted = false;
        DataManager.isTaskError = false;
    }

    /** The user switches to another app and, a while later, back to this one. */
    static void leaveAndReturn(Activity screen, Runnable meanwhile) {
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // The activity gets onPause and later onResume directly through the instrumentation,
        // without being stopped or recreated.
        instrumentation.callActivityOnPause(screen);
        Host.settle(700);
        // meanwhile runs while the screen is paused, so the state it changes, such as preferences
        // or the network, is what the resume finds.
        meanwhile.run();
        instrumentation.callActivityOnResume(screen);
    }

    @Test
    public void returnSignsInAgainOrOpensTheOfflineScreen() throws Exception {
        // First return: the stored pin and agent name are deleted while the app is away. The test
        // then waits up to 5000 ms for the pin to be stored again, which shows that coming back
        // signed the agent in anew.
        Home home = Flows.loginAndSync(Flows.JOHN);
        leaveAndReturn(home, () -> prefs().edit().remove("leadFormPin").remove("agentName").commit());
        assertTrue(Host.runUntil(() -> "1234".equals(prefs().getString("leadFormPin", null)), 5000));
        assertEquals("John Parker", prefs().getString("agentName", ""));

        // Second return with no network: the offline screen comes to the front instead of a
        // sign-in, and whichActivity records "home" as the screen that was left.
        leaveAndReturn(home, () -> online(false));
        Host.runUntilFront(OfflineActivity.class, 5000);
        assertEquals("home", prefs().getString("whichActivity", ""));
    }

    @Test
    public void returnLeavesStoredDataScreensAndRunningSyncsAlone() throws Exception {
        // onBecameForeground is called directly rather than through a pause, to check two cases
        // where it must start nothing.
        signedIn();
        UILApplication app = (UILApplication) Host.app();
        Activity calendar = Host.start(CalendarActivity.class, null);
        online(false);
        app.onBecameForeground();   // the calendar works from stored data
        // No started intent within 300 ms, with the calendar still in front, shows that the
        // offline screen was not opened.
        assertNull(nextStarted(300));
        assertSame(calendar, Host.front());

        online(true);
        Host.start(Home.class, null);
        // While loadingSplashRunning is set, the foreground callback must not sign in again, so
        // the removed leadFormPin is still absent 1500 ms later.
        prefs().edit().remove("leadFormPin").putBoolean("loadingSplashRunning", true).commit();
        app.onBecameForeground();
        Host.settle(1500);
        assertFalse(prefs().contains("leadFormPin"));
    }

    /**
     * A new CalendarActivity is started so that its creation can show any pending upload result.
     * ShadowDialog's latest dialog may be one left over from an earlier call, which is why the
     * last case checks that isShowing is false.
     */
    static AlertDialog resultOnNextScreen() {
        Host.start(CalendarActivity.class, null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void assertShown(AlertDialog d, String title, String message) {
        assertTrue(d.isShowing());
        assertEquals(title, shadowOf(d).getTitle().toString());
        assertEquals(message, shadowOf(d).getMessage().toString());
    }

    static void click(AlertDialog d, int button) {
        // Clicks the real button view, then settles 50 ms so the click's handler has run before
        // the flags are checked.
        d.getButton(button).performClick();
        Host.settle(50);
    }

    @Test
    public void uploadResultsShowOnTheNextScreen() {
        Host.boot();
        DataManager.localFormSubmitted = true;
        DataManager.localTaskSubmitted = true;   // the lead forms' result comes first
        AlertDialog d = resultOnNextScreen();
        assertShown(d, "Lead Forms Synced", "Your client lead forms have been synced with CP Maxx.");
        // Closing the dialog with the positive button clears the lead-form flag.
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertFalse(DataManager.localFormSubmitted);

        DataManager.localFormSubmitted = true;
        // With leadFormErrors set, the message is a fixed prefix followed by a newline and
        // alertErrorMessage. This dialog is not clicked, so the flag is cleared directly below,
        // before the task cases run.
        DataManager.leadFormErrors = true;
        DataManager.alertErrorMessage = "Ann Lee";
        assertShown(resultOnNextScreen(), "Lead Forms Synced", "The following clients could not be synced with CP Maxx. "
                + "Please go into CP Maxx and manually add these clients: \nAnn Lee");
        DataManager.localFormSubmitted = false;

        DataManager.localTaskSubmitted = true;
        d = resultOnNextScreen();
        assertShown(d, "Task Synced", "Your tasks have been synced with CP Maxx.");
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertFalse(DataManager.localTaskSubmitted);

        DataManager.isTaskError = true;
        // Each failed task is appended with a trailing newline, so two tasks make the message end
        // in "\n". The positive button reads RETRY here, and pressing the negative button clears
        // isTaskError.
        DataManager.taskErrorsArray = new ArrayList<>(Arrays.asList("Call Ann", "Send brochure"));
        d = resultOnNextScreen();
        assertShown(d, "Task Synced", "The following tasks could not be synced with CP Maxx: \nCall Ann\nSend brochure\n");
        assertEquals("RETRY", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(d, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(DataManager.isTaskError);

        resultOnNextScreen();   // nothing pending: no dialog
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
