package com.lorrotia.erezmobile;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Flows;
import testsupport.Host;

import static com.lorrotia.erezmobile.ClientsTest.online;
import static com.lorrotia.erezmobile.ClientsTest.portalPage;
import static com.lorrotia.erezmobile.ClientsTest.prefs;
import static com.lorrotia.erezmobile.ClientsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The portal web screens: each page loaded through the session, inapp:// links, and the way offline and back. */
@RunWith(RobolectricTestRunner.class)
public class PortalScreensTest {

    @After
    public void tearDown() {
        // Restores the network even when a test fails while offline, so later tests start online.
        online(true);
    }

    @Test
    public void portalScreensOpenTheirPagesAndReloadAfterOffline() throws Exception {
        Home home = Flows.loginAndSync(Flows.JOHN);
        follow(home.findViewById(R.id.webView), "inapp://findacruise");
        FindACruise cruise = Host.runUntilFront(FindACruise.class, 5000);
        // The loaded URL is the CPMAXXURL prefix, the SessionId, "/erez/", then the page path
        // URL-encoded, so "/findacruise/" becomes "%2Ffindacruise%2F".
        assertEquals(BuildConfig.CPMAXXURL + prefs().getString("SessionId", "") + "/erez/%2Ffindacruise%2F",
                shadowOf(cruise.webView).getLastLoadedUrl());
        assertTrue(portalPage(cruise).contains("<h1>Find a Cruise</h1>"));

        ((ListView) cruise.findViewById(R.id.widgetlist)).performItemClick(null, 7, 7);
        CPHub hub = Host.runUntilFront(CPHub.class, 5000);
        assertTrue(portalPage(hub).contains("<h1>CP Hub</h1>"));
        follow(hub.webView, "inapp://additional");
        AdditionalSections more = Host.runUntilFront(AdditionalSections.class, 5000);
        assertTrue(portalPage(more).contains("<h1>Additional Sections</h1>"));

        // A link followed offline opens the offline screen; its retry reloads that page here.
        online(false);
        String link = "https://portal.example/additional/?page=2";
        // A true result means the screen handled the link itself instead of letting the web view
        // load it.
        assertTrue(follow(more.webView, link));
        OfflineActivity offline = Host.runUntilFront(OfflineActivity.class, 5000);
        assertEquals("additionalSections", prefs().getString("whichActivity", null));
        online(true);
        offline.findViewById(R.id.offlineBtn).performClick();
        assertTrue(Host.runUntil(offline::isFinishing, 15000));
        // The retry reloads the exact link that was followed offline, not the screen's start page.
        assertEquals(link, shadowOf(more.webView).getLastLoadedUrl());
    }

    @Test
    public void eachScreenRecordsItselfLoadsItsPageAndHandlesInAppLinks() {
        Host.boot();
        // No login takes place here; only SessionId "S1" is stored, so every expected URL contains
        // "S1/erez/".
        prefs().edit().putString("SessionId", "S1").commit();
        Intent client = new Intent().putExtra("ID", "5003");
        Intent reservation = new Intent().putExtra("ReservationId", "7001").putExtra("ConfirmationNumber", "RC-1");
        // Each row holds the class, an optional template intent, the "whichActivity" key, the
        // encoded path and the action-bar text. ClientDetails takes its path from "ID" ("5003").
        // ReservationDetails takes its path from "ReservationId" ("7001") and its title from
        // "ConfirmationNumber" ("RC-1").
        Object[][] screens = {{AddClient.class, null, "addClient", "%2Fclients%2Fadd%2F", "Add Client"},
                {ClientDetails.class, client, "clientDetails", "%2Fclients%2Fview%2F5003", "Client Details"},
                {ReservationDetails.class, reservation, "reservationDetails", "%2Freservations%2Fview%2F7001", "Reservation RC-1"},
                {FindACruise.class, null, "fac", "%2Ffindacruise%2F", "Find a Cruise"},
                {CPHub.class, null, "cphub", "%2Fcphub%2F", "CP Hub"},
                {AdditionalSections.class, null, "additionalSections", "%2Fadditional%2F", "Additional Sections"}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked") Class<? extends PortalActivity> cls = (Class<? extends PortalActivity>) s[0];
            online(true);
            // A copy of the template intent is passed, so each start gets its own intent.
            PortalActivity screen = Host.start(cls, s[1] == null ? null : new Intent((Intent) s[1]));
            assertEquals(s[2], prefs().getString("whichActivity", null));
            assertEquals(BuildConfig.CPMAXXURL + "S1/erez/" + s[3], shadowOf(screen.webView).getLastLoadedUrl());
            assertEquals(s[4], texts(screen.getSupportActionBar().getCustomView()));

            assertTrue(follow(screen.webView, "inapp://clients"));
            assertEquals(Clients.class.getName(), started().getComponent().getClassName());
            assertEquals(1, (int) UILApplication.getSelectedIndex());

            // Offline, a screen that needs the network and the page's own failure both lead to the offline screen.
            online(false);
            for (String link : new String[]{"inapp://cphub", "inapp://ajaxFailure"}) {
                // Clearing "whichActivity" before each link shows that the screen writes its key
                // again on the way to the hub.
                prefs().edit().putString("whichActivity", "").commit();
                follow(screen.webView, link);
                assertEquals(OfflineActivity.class.getName(), started().getComponent().getClassName());
                assertEquals(s[2], prefs().getString("whichActivity", null));
            }
            // So does opening the screen offline.
            prefs().edit().putString("whichActivity", "").commit();
            // The second start of the same screen, now offline, must go straight to the hub.
            Host.start(cls, s[1] == null ? null : new Intent((Intent) s[1]));
            assertEquals(OfflineActivity.class.getName(), started().getComponent().getClassName());
            assertEquals(s[2], prefs().getString("whichActivity", null));
        }
    }

    /** The page's link to url, as the screen's web view hands it over. */
    static boolean follow(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Calls the WebViewClient the screen installed, just as the web view would; the returned
        // boolean tells whether the screen took over the link.
        return client.shouldOverrideUrlLoading(web, url);
    }

    static Intent started() {
        // Robolectric removes each intent as it is returned, so successive calls see the launches
        // in order, and the result is null when none is left.
        return shadowOf(Host.app()).getNextStartedActivity();
    }
}
