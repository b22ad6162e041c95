package com.lorrotia.erezmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import leadForm.ClientLeadForms;
import testsupport.Flows;
import testsupport.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch routing in Splash, by what earlier use of the app left on the device. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Before
    public void boot() {
        freshDevice();
    }

    /** The stand-in server as seeded, and a device that has never run the app. */
    static void freshDevice() {
        Host.server("https://app.example/stub/reset", "");
        Host.boot();
    }

    @After
    public void closeAll() {
        closeScreens();
    }

    /** Finishes every screen; finished screens are destroyed, so no screen's static instance reaches the next step. */
    static void closeScreens() {
        for (Activity a; (a = Host.front()) != null; ) {
            a.finish();
            Host.step(0);
        }
    }

    /** What an earlier password login left on the device: the stand-in server's session and token for the agent. */
    static SharedPreferences signedIn(String email) throws Exception {
        JSONObject info = new JSONObject(Host.server("https://api.travel-portal.example/main/login/" + email + "/"
                + Flows.PASSWORD, "")).getJSONObject("login_info");
        SharedPreferences prefs = Host.app().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        prefs.edit().putString("AuthToken", info.getString("auth_token")).putString("SessionId", info.getString("session_id"))
                .putString("agentId", info.getString("agent_id")).commit();
        return prefs;
    }

    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Taps the launcher icon and returns the new screen Splash routes to. */
    static <T extends Activity> T launch(Class<T> to) {
        Activity before = Host.front();
        Host.start(Splash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Host.runUntil(() -> to.isInstance(Host.front()) && Host.front() != before, 15000);
        return Host.runUntilFront(to, 0);
    }

    /** The texts the screen shows. */
    static String text(Activity a) {
        return text(a.getWindow().getDecorView());
    }

    static String text(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Taps the button with this label (hidden ones too, as they are wired). */
    static void tap(Activity a, String label) {
        View button = find(a.getWindow().getDecorView(), label);
        assertTrue(label + " on " + a, button != null);
        button.performClick();
    }

    private static View find(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /** A device that synced before: the launcher signs in with the stored token and opens the portal on Home. */
    @Test
    public void launchAfterSyncSignsInToHome() throws Exception {
        SharedPreferences prefs = signedIn(Flows.JOHN);
        String session = prefs.getString("SessionId", "");
        prefs.edit().putString("hasData", "true").putBoolean("dataSynced", true).commit();

        Home home = launch(Home.class);

        assertEquals("John Parker", prefs.getString("agentName", ""));
        assertEquals(session, prefs.getString("SessionId", ""));
        assertEquals("home", prefs.getString("whichActivity", ""));
        WebView web = home.findViewById(R.id.webView);
        assertEquals("https://portal.example/main/mobileLoginAs/" + session + "/erez/%2Fmain%2FmobileIndex%2F",
                shadowOf(web).getLastLoadedUrl());
    }

    /** Each other state the launcher can find: no token, no data, an unfinished sync, lead-form mode, offline. */
    @Test
    public void launchRoutesByStoredState() throws Exception {
        assertTrue(text(launch(LoginActivity.class)).contains("Login to CP Maxx"));

        SharedPreferences prefs = signedIn(Flows.JOHN);
        assertTrue(text(launch(SyncFailure.class)).contains("Unable to Load Your Data"));

        // Data but no finished sync: auto-login runs the full sync first.
        prefs.edit().putString("hasData", "true").commit();
        launch(LoadingSplash.class);
        Host.runUntilFront(Home.class, 30000);
        SyncTest.awaitRebuild("\\[9001\\]");
        assertTrue(prefs.getBoolean("dataSynced", false));

        prefs.edit().putBoolean("leadFormMode", true).putString("formId", "21").putString("formTitle", "Cruise Interest").commit();
        assertTrue(text(launch(ClientLeadForms.class)).contains("Cruise Interest"));
        assertEquals("21", DataManager.formId);
        online(false);
        assertTrue(text(launch(ClientLeadForms.class)).contains("Cruise Interest"));

        prefs.edit().remove("leadFormMode").commit();
        assertTrue(text(launch(OfflineActivity.class)).contains("No Internet Connection"));
        assertEquals("home", prefs.getString("whichActivity", ""));
    }
}
