/*
 * Drives OfflineActivity under Robolectric. Its stored-data buttons open the offline screens, and
 * its Try Again button either closes the hub, so the screen that lost the connection reloads, or
 * turns back to reading Try Again so it can be tapped again. The helpers button and tryAgain find
 * a button by its label and carry one retry through to its outcome. The tests switch the network
 * with online and read the "whichActivity" preference, which must name the screen that sent the
 * user to the hub.
 */
package com.lorrotia.erezmobile;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import leadForm.LeadFormList;
import taskManager.activity.TaskActivity;
import testsupport.Flows;
import testsupport.Host;

import static com.lorrotia.erezmobile.HomeTest.nextScreen;
import static com.lorrotia.erezmobile.HomeTest.nextStarted;
import static com.lorrotia.erezmobile.HomeTest.online;
import static com.lorrotia.erezmobile.HomeTest.prefs;
import static com.lorrotia.erezmobile.HomeTest.signedIn;
import static com.lorrotia.erezmobile.HomeTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** OfflineActivity: the stored-data buttons, and Try Again back to the screen that lost the connection. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    /**
     * Runs HomeTest.closeAll after every test, whether the test passed or failed.
     */
    @After
    public void closeApp() {
        HomeTest.closeAll();
    }

    /**
     * Searches the children of the offlineBtn view's parent for a Button whose text equals text
     * exactly, with case counting, and returns the first match. It throws AssertionError instead
     * of returning null, so a renamed label fails the test at the lookup and not at a later null
     * dereference.
     */
    static View button(OfflineActivity offline, String text) {
        ViewGroup buttons = (ViewGroup) offline.findViewById(R.id.offlineBtn).getParent();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View v = buttons.getChildAt(i);
            if (v instanceof Button && text.equals(((Button) v).getText().toString())) return v;
        }
        throw new AssertionError("no button " + text);
    }

    /** Taps Try Again and waits for its answer: the screen closes, or the button reads Try Again again. */
    static boolean tryAgain(OfflineActivity offline) {
        // The pb_text TextView inside the loading button is the only state the test reads: "One
        // moment....." while the retry runs, and "Try Again" when the retry gave up.
        TextView label = offline.findViewById(R.id.offlineBtn).findViewById(com.quametia.loadingbutton.R.id.pb_text);
        offline.findViewById(R.id.offlineBtn).performClick();
        // The label must change at once on click, before Host.runUntil lets queued work run.
        assertEquals("One moment.....", label.getText().toString());
        // Waits up to 10000 ms for either outcome. Only finishing counts as success, so a timeout
        // with neither outcome also returns false.
        Host.runUntil(() -> offline.isFinishing() || label.getText().toString().equals("Try Again"), 10000);
        return offline.isFinishing();
    }

    @Test
    public void offlineHubShowsStoredDataAndTryAgainReturnsToThePage() throws Exception {
        // The screen that loses the connection here is Home: it first loads the reports page, then
        // goes offline and follows the cphub link, which brings up the hub.
        Home home = Flows.loginAndSync(Flows.JOHN);
        String page = "https://portal.example/main/reports/";
        tap(home, page);
        online(false);
        tap(home, "inapp://cphub");
        OfflineActivity offline = Host.runUntilFront(OfflineActivity.class, 5000);

        button(offline, "Clients").performClick();
        Clients clients = Host.runUntilFront(Clients.class, 5000);
        ListView list = clients.findViewById(R.id.listView);
        // The Clients adapter is filled asynchronously, so the check polls until the list holds
        // the three clients stored by the login-and-sync fixture.
        assertTrue(Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 5000));
        clients.onBackPressed();
        Host.runUntilFront(OfflineActivity.class, 5000);

        // Each pair is a button label and the class name nextScreen must report after the click.
        // These three screens are checked only by which screen starts.
        String[][] others = {{"Reservations", Reservations.class.getName()}, {"Calendar", CalendarActivity.class.getName()},
                {"Tasks", TaskActivity.class.getName()}};
        for (String[] b : others) {
            button(offline, b[0]).performClick();
            assertEquals(b[1], nextScreen());
        }
        // The Lead Forms button is checked apart from the others because its intent must also
        // carry a "loadedFromOffline" extra whose value is that same string.
        button(offline, "Client Lead Forms").performClick();
        Intent forms = nextStarted(0);
        assertEquals(LeadFormList.class.getName(), forms.getComponent().getClassName());
        assertEquals("loadedFromOffline", forms.getStringExtra("loadedFromOffline"));

        online(true);
        // Back online, the retry must close the hub, Home's web view must have reloaded the page
        // it held before going offline, and "whichActivity" must be reset to the empty string.
        assertTrue(tryAgain(offline));
        assertEquals(page, shadowOf(home.webView).getLastLoadedUrl());
        assertEquals("", prefs().getString("whichActivity", null));
    }

    @Test
    public void tryAgainReloadsTheWebScreenNamedByWhichActivity() throws Exception {
        signedIn();
        Class<?>[] screens = {AddClient.class, ClientDetails.class, CPHub.class, FindACruise.class,
                AdditionalSections.class, ReservationDetails.class};
        // names[i] is the "whichActivity" key of screens[i], so the two arrays must keep the same
        // order and length.
        String[] names = {"addClient", "clientDetails", "cphub", "fac", "additionalSections", "reservationDetails"};
        for (int i = 0; i < screens.length; i++) {
            online(false);
            @SuppressWarnings("unchecked")
            PortalActivity screen = Host.start((Class<PortalActivity>) screens[i], null);
            OfflineActivity offline = Host.runUntilFront(OfflineActivity.class, 5000);
            assertEquals(names[i], prefs().getString("whichActivity", ""));
            // Opened offline, the screen goes to the hub without loading anything in its own web
            // view.
            assertNull(shadowOf(screen.webView).getLastLoadedUrl());
            online(true);
            // Passing names[i] as the message tells which screen failed.
            assertTrue(names[i], tryAgain(offline));
            // The screen itself must now load a mobileLoginAs URL carrying the current SessionId,
            // which shows that the screen named by "whichActivity" did the reload.
            assertTrue(names[i], shadowOf(screen.webView).getLastLoadedUrl()
                    .startsWith("https://portal.example/main/mobileLoginAs/" + prefs().getString("SessionId", "") + "/erez/"));
        }
    }

    @Test
    public void tryAgainCanBeTappedAgainWhenTheNetworkDropsMeanwhile() throws Exception {
        signedIn();
        OfflineActivity offline = Host.start(OfflineActivity.class, null);
        TextView label = offline.findViewById(R.id.offlineBtn).findViewById(com.quametia.loadingbutton.R.id.pb_text);
        offline.findViewById(R.id.offlineBtn).performClick();
        // The 1500 ms lets the retry get past its first connectivity check while still online.
        // Dropping the network afterwards must still bring the label back to Try Again and leave
        // the hub open.
        Host.settle(1500);   // online at the first look: signing in
        online(false);
        assertTrue(Host.runUntil(() -> label.getText().toString().equals("Try Again"), 5000));
        assertFalse(offline.isFinishing());
    }

    @Test
    public void tryAgainStaysWithoutNetworkOrLoginAndReopensHomeAfterALeadForm() throws Exception {
        signedIn();
        online(false);
        OfflineActivity offline = Host.start(OfflineActivity.class, null);
        // The first refusal comes with no network. The second comes online but with AuthToken
        // replaced by "revoked", so the sign-in fails.
        assertFalse(tryAgain(offline));
        online(true);
        String token = prefs().getString("AuthToken", "");
        prefs().edit().putString("AuthToken", "revoked").commit();
        assertFalse(tryAgain(offline));

        // back from lead-form mode, Home is opened anew
        prefs().edit().putString("AuthToken", token).putString("whichActivity", "home").putBoolean("formExit", true).commit();
        // With the real token restored, "whichActivity" set to "home" and formExit set to true,
        // the retry closes the hub, Home comes to the front, and the formExit flag is removed.
        assertTrue(tryAgain(offline));
        Host.runUntilFront(Home.class, 5000);
        assertFalse(prefs().contains("formExit"));
    }

    @Test
    public void tryAgainOnAnEarlierHubWorksAfterALaterHubWasRetriedAndClosed() throws Exception {
        signedIn();
        // The first hub gets its own ActivityController so the test can move it through pause,
        // stop, restart and resume by hand.
        ActivityController<OfflineActivity> first = Robolectric.buildActivity(OfflineActivity.class).setup();
        first.pause().stop();   // covered by the screens above it
        OfflineActivity second = Host.start(OfflineActivity.class, null);
        // The later hub is retried and destroyed first, and the earlier hub must still be able to
        // finish its own retry.
        assertTrue(tryAgain(second));
        assertTrue(second.isDestroyed());
        first.restart().resume();   // the user is back on the first hub
        try {
            assertTrue(tryAgain(first.get()));
        } finally {
            // The finally block tears down the hand-built activity whether or not the assertion
            // holds.
            first.pause().stop().destroy();
        }
    }
}
