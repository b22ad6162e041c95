/*
 * Tests the sync-failure screen after a failed first sync and after a failed re-sync. Each test
 * starts from a fresh device and closes every screen afterwards. The device state is set directly
 * in the preferences: a token alone for a first sync that never finished, plus hasData and
 * dataSynced for an earlier sync. Try Again goes through LoadingSplash to Home and waits for the
 * device calendar rebuild. When calendar permission is denied, Try Again shows a settings hint
 * instead. Sync Later opens Home with the trySyncLater extra.
 */
package com.lorrotia.erezmobile;

import android.Manifest;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Flows;
import testsupport.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sync-failure screen: try again after a failed first sync, and try again or later after a failed re-sync. */
@RunWith(RobolectricTestRunner.class)
public class SyncFailureTest {

    @Before
    public void boot() {
        // A reseeded server and a device that has never run the app, so state from earlier tests
        // cannot leak in.
        StartupTest.freshDevice();
    }

    @After
    public void closeAll() {
        // Finishes every screen so no static screen instance reaches the next test.
        StartupTest.closeScreens();
    }

    /** The first sync never finished: Try Again signs in with the stored token and syncs to Home. */
    @Test
    public void tryAgainAfterFailedFirstSyncSyncsToHome() throws Exception {
        // A token with no hasData is the state of a first sync that never finished.
        SharedPreferences prefs = StartupTest.signedIn(Flows.JOHN);
        SyncFailure failure = Host.start(SyncFailure.class, null);
        assertTrue(StartupTest.text(failure).contains("Unable to Load Your Data"));

        failure.findViewById(R.id.retryBtn).performClick();
        // The button shows a waiting text at once, before the sync screen takes over.
        assertTrue(StartupTest.text(failure).contains("One moment...."));
        Host.runUntilFront(LoadingSplash.class, 15000);
        Host.runUntilFront(Home.class, 30000);
        // The sync counts as done only when the calendar rebuild holds the synced event id.
        SyncTest.awaitRebuild("\\[9001\\]");
        assertEquals("true", prefs.getString("hasData", ""));
    }

    /** A re-sync without network fails; Try Again first needs the calendar permission, Sync Later keeps the old data. */
    @Test
    public void failedResyncOffersTryAgainAndSyncLater() throws Exception {
        SharedPreferences prefs = StartupTest.signedIn(Flows.JOHN);
        // Marks a device that synced before, so the failure below is a re-sync failure.
        prefs.edit().putString("hasData", "true").putBoolean("dataSynced", true).commit();
        StartupTest.online(false);
        Host.start(LoadingSplash.class, null);
        SyncFailure failure = Host.runUntilFront(SyncFailure.class, 15000);
        assertTrue(StartupTest.text(failure).contains("Sync Failed"));
        // The default of true means a missing key also fails; the failed sync must clear the flag.
        assertFalse(prefs.getBoolean("loadingSplashRunning", true));

        // Without calendar permission, Try Again shows a dialog pointing to the settings instead
        // of syncing.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        failure.findViewById(R.id.tryAgainBtn).performClick();
        assertTrue(StartupTest.text(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("You can adjust calendar permissions in the app Permission Settings."));
        ShadowDialog.getLatestDialog().dismiss();

        // Found by its label, because the button may be hidden yet still wired.
        StartupTest.tap(failure, "Sync Later");
        Home home = Host.runUntilFront(Home.class, 5000);
        assertTrue(home.getIntent().getBooleanExtra("trySyncLater", false));
        // After a second, Home is still in front, so trySyncLater did not start another sync.
        Host.settle(1000);
        assertEquals(home, Host.front());

        // With the network and permissions restored, a new failure screen's Try Again syncs
        // through to Home.
        StartupTest.online(true);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        failure = Host.start(SyncFailure.class, null);
        failure.findViewById(R.id.tryAgainBtn).performClick();
        Host.runUntilFront(LoadingSplash.class, 15000);
        Host.runUntilFront(Home.class, 30000);
        SyncTest.awaitRebuild("\\[9001\\]");
    }
}
