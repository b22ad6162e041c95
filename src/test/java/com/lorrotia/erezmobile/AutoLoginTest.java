package com.lorrotia.erezmobile;

import android.content.SharedPreferences;
import android.webkit.WebView;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import testsupport.Flows;
import testsupport.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Auto-login with the stored token: what it sends, what it stores, and where each caller's failure leads. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {
    private final List<Map<String, String>> sent = new CopyOnWriteArrayList<>();
    /** When set, the network gives this error instead of the server's reply. */
    private VolleyError noReply;
    private final RequestQueue.RequestEventListener network = (request, event) -> {
        if (event != RequestQueue.RequestEvent.REQUEST_QUEUED || !request.getUrl().contains("/main/autoLogin/")) return;
        try {
            sent.add(request.getHeaders());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        if (noReply != null) {
            request.deliverError(noReply);
            request.cancel();
        }
    };

    @Before
    public void boot() {
        StartupTest.freshDevice();
        VolleyManager.getInstance().getRequestQueue().addRequestEventListener(network);
    }

    @After
    public void closeAll() {
        VolleyManager.getInstance().getRequestQueue().removeRequestEventListener(network);
        StartupTest.closeScreens();
    }

    private static AutoLogin autoLogin(boolean doSync, boolean fromFailedStart, boolean fromOffline) {
        AutoLogin login = new AutoLogin();
        login.doSync = doSync;
        login.fromFailedStart = fromFailedStart;
        login.fromOffline = fromOffline;
        login.autoLogin(Host.app().getSharedPreferences("userPrefs", 0).getString("AuthToken", ""));
        return login;
    }

    /** On launch the stored token and session go in the headers; the server's new session is stored and used on Home, and neither is logged. */
    @Test
    public void launchSendsStoredTokenAndStoresNewSession() throws Exception {
        SharedPreferences prefs = StartupTest.signedIn(Flows.JOHN);
        String token = prefs.getString("AuthToken", "");
        prefs.edit().putString("SessionId", "expired").putString("hasData", "true").putBoolean("dataSynced", true).commit();

        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        Home home;
        try {
            home = StartupTest.launch(Home.class);
        } finally {
            System.setOut(console);
        }

        // The first request is the app's own auto-login on coming to the foreground; Splash's follows with the session it stored.
        assertEquals(token, sent.get(0).get("AuthToken"));
        assertEquals("PHPSESSID=expired", sent.get(0).get("Cookie"));
        String session = prefs.getString("SessionId", "");
        assertNotEquals("expired", session);
        WebView web = home.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/mobileLoginAs/" + session + "/"));

        // Neither the token nor the session reaches the device log.
        StringBuilder log = new StringBuilder(out.toString());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) log.append(item.msg).append('\n');
        assertFalse(log.toString().contains(token));
        assertFalse(log.toString().contains(session));
    }

    /** A token the server refuses: a sync or failed-start retry ends on SyncFailure, others on the offline hub. */
    @Test
    public void refusedTokenRoutesByCaller() {
        SharedPreferences prefs = Host.app().getSharedPreferences("userPrefs", 0);
        prefs.edit().putString("AuthToken", "revoked").commit();

        assertFalse(autoLogin(true, false, false).autoLoginSuccess);
        Host.runUntilFront(SyncFailure.class, 10000);
        StartupTest.closeScreens();
        autoLogin(false, true, false);
        Host.runUntilFront(SyncFailure.class, 10000);
        StartupTest.closeScreens();

        // With data to show offline (without, the hub sends the user on to SyncFailure).
        prefs.edit().putString("hasData", "true").commit();
        autoLogin(false, false, false);
        OfflineActivity offline = Host.runUntilFront(OfflineActivity.class, 10000);
        assertFalse(offline.getIntent().hasExtra("timeout"));
        assertEquals("home", prefs.getString("whichActivity", ""));
        // A retry from the offline hub only reports back.
        offline.offlineSuccess = true;
        autoLogin(false, false, true);
        Host.runUntil(() -> !offline.offlineSuccess, 10000);
        assertFalse(offline.offlineSuccess);
        assertEquals(offline, Host.front());
    }

    /** No reply at all: a sync that times out ends on SyncFailure, others open the offline hub or tell the open one. */
    @Test
    public void noReplyRoutesByCaller() throws Exception {
        SharedPreferences prefs = StartupTest.signedIn(Flows.JOHN);
        noReply = new TimeoutError();
        autoLogin(true, false, false);
        Host.runUntilFront(SyncFailure.class, 10000);
        StartupTest.closeScreens();

        prefs.edit().putString("hasData", "true").commit();

        autoLogin(false, false, false);
        OfflineActivity offline = Host.runUntilFront(OfflineActivity.class, 10000);
        assertTrue(offline.getIntent().getBooleanExtra("timeout", false));

        noReply = new NoConnectionError();
        offline.offlineSuccess = true;
        autoLogin(false, false, false);
        Host.settle(500);
        assertFalse(offline.offlineSuccess);
        assertEquals(offline, Host.front());
    }
}
