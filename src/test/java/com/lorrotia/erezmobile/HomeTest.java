package com.lorrotia.erezmobile;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.pedant.SweetAlert.SweetAlertDialog;
import taskManager.activity.TaskActivity;
import testsupport.Flows;
import testsupport.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home's portal web view: its URL, the inapp:// links, mailto/tel, the file chooser and downloads. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    static final String AUTHORITY = "com.lorrotia.erezmobile.fileprovider";

    // ---- shared by this test classes

    static SharedPreferences prefs() {
        return Host.app().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
    }

    /** The device's network: connected, or none at all. */
    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * A synced agent without running the sync: the server's login, stored as LoginActivity stores
     * it, and the sync's marks.
     */
    static void signedIn() throws Exception {
        Host.server("https://app.example/stub/reset", "");
        Host.boot();
        JSONObject info = new JSONObject(get("https://api.travel-portal.example/main/login/" + Flows.JOHN + "/" + Flows.PASSWORD))
                .getJSONObject("login_info");
        prefs().edit().putString("SessionId", info.getString("session_id")).putString("AuthToken", info.getString("auth_token"))
                .putString("agentFirstName", info.getString("agent_first_name")).putString("agentLastName", info.getString("agent_last_name"))
                .putString("agentId", info.getString("agent_id")).putString("hasData", "true").putBoolean("dataSynced", true).commit();
    }

    /** A GET as a browser makes it: a redirect is followed with the cookie it sets. */
    static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        if (c.getResponseCode() == 302) {
            String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
            c = (HttpURLConnection) new URL(c.getHeaderField("Location")).openConnection();
            c.setRequestProperty("Cookie", cookie);
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The next activity the app asks for, waiting for replies from the server; no activity is created. */
    static Intent nextStarted(long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        Intent next;
        while ((next = shadowOf(Host.app()).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Host.sleep(10);
        }
        return next;
    }

    static String nextScreen() {
        Intent next = nextStarted(5000);
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * The user closes every screen: their onStop/onDestroy reset the app's process-wide flags (the
     * offline screen's, the stored-data screens'), which later tests in this process would see.
     */
    static void closeAll() {
        shadowOf(Host.app()).clearNextStartedActivities();
        for (int i = 0; i < 30 && Host.front() != null; i++) {
            Host.front().finish();
            Host.step(0);
        }
    }

    @After
    public void closeApp() {
        closeAll();
    }

    // ---- Home

    /** A link in the page, as the WebView hands it to its client. */
    static WebResourceRequest link(String url) {
        return load(url, true);
    }

    /** A load the page makes: the page itself, or one of its images or scripts. */
    static WebResourceRequest load(String url, boolean page) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return page; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static boolean tap(Home home, String url) {
        return shadowOf(home.webView).getWebViewClient().shouldOverrideUrlLoading(home.webView, link(url));
    }

    static SweetAlertDialog sweetAlert(String title) {
        SweetAlertDialog d = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, d.getTitleText());
        return d;
    }

    @Test
    public void portalPageLinksOpenTheirScreens() throws Exception {
        Home home = Flows.loginAndSync(Flows.JOHN);
        String url = shadowOf(home.webView).getLastLoadedUrl();
        assertEquals("https://portal.example/main/mobileLoginAs/" + prefs().getString("SessionId", "")
                + "/erez/%2Fmain%2FmobileIndex%2F", url);
        String page = get(url);
        assertTrue(page, page.contains("Welcome, John"));

        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("clients", Clients.class);
        screens.put("reservations", Reservations.class);
        screens.put("calendar", CalendarActivity.class);
        screens.put("tasks", TaskActivity.class);
        screens.put("cphub", CPHub.class);
        screens.put("findacruise", FindACruise.class);
        screens.put("additional", AdditionalSections.class);
        screens.put("sync", LoadingSplash.class);
        Matcher m = Pattern.compile("href=\"(inapp://[^\"]+)\"").matcher(page);
        int links = 0;
        while (m.find()) {
            String href = m.group(1);
            assertTrue(href, tap(home, href));
            assertEquals(href, screens.get(Uri.parse(href).getHost()).getName(), nextScreen());
            links++;
        }
        assertEquals(screens.size(), links);

        assertTrue(tap(home, "mailto:anna.lee@example.com"));
        Intent chooser = nextStarted(0);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"anna.lee@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(tap(home, "tel:+15551234567"));
        Intent dial = nextStarted(0);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15551234567", dial.getDataString());
    }

    @Test
    public void offlineLinksOpenTheOfflineScreenAndResyncAsksFirst() throws Exception {
        signedIn();
        Home home = Host.start(Home.class, null);
        Host.settle(100);

        // a portal page link stays in the web view, and is where Home returns after a connection loss
        assertFalse(tap(home, "https://portal.example/main/mobileIndex/clients/"));
        online(false);
        for (String needsNetwork : new String[]{"inapp://findacruise", "inapp://cphub", "inapp://additional",
                "inapp://ajaxFailure", "mailto:anna.lee@example.com", "https://portal.example/main/other/"}) {
            tap(home, needsNetwork);
            assertEquals(needsNetwork, OfflineActivity.class.getName(), nextScreen());
        }
        assertEquals("home", prefs().getString("whichActivity", ""));
        // the screens with stored data still open
        tap(home, "inapp://clients");
        assertEquals(Clients.class.getName(), nextScreen());

        tap(home, "inapp://resync");
        sweetAlert("CP Maxx Sync").getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        sweetAlert("No Internet Connection Detected!");

        online(true);
        home.loadWebView();
        assertEquals("https://portal.example/main/other/", shadowOf(home.webView).getLastLoadedUrl());

        shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        tap(home, "inapp://resync");
        sweetAlert("CP Maxx Sync").getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        sweetAlert("CP Maxx Mobile Permission Denied").getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted(0).getAction());

        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        tap(home, "inapp://resync");
        sweetAlert("CP Maxx Sync").getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        assertEquals(LoadingSplash.class.getName(), nextScreen());
    }

    @Test
    public void fileChooserAndDownloadsGoThroughTheFileProvider() throws Exception {
        // Robolectric's external storage is not the public folders' parent; a device's is
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        signedIn();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Home home = Host.start(Home.class, null);
        Host.settle(100);

        // a page's <input type=file>: the camera or a document
        WebChromeClient chrome = shadowOf(home.webView).getWebChromeClient();
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        assertTrue(chrome.onShowFileChooser(home.webView, callback, null));
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, asked.intent.getAction());
        Intent pick = asked.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Parcelable[] initial = asked.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Uri output = ((Intent) initial[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(AUTHORITY, output.getAuthority());
        // the camera app stores the photo in the file the content Uri names; the page gets that file
        File photo = new File(Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("^/ext/", ""));
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        assertEquals(photo.getName(), providerFile(output)[0]);
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals(photo.getPath(), chosen[0][0].getPath());

        chrome.onShowFileChooser(home.webView, callback, null);
        asked = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/7")));
        assertArrayEquals(new Uri[]{Uri.parse("content://docs/7")}, chosen[0]);
        chrome.onShowFileChooser(home.webView, callback, null);
        asked = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
        shadowOf(Host.app()).clearNextStartedActivities();

        // a download link: DownloadManager gets the page's cookie and user agent
        String url = "https://www.portal.example/downloads/brochure.png";
        CookieManager.getInstance().setCookie(url, "PHPSESSID=" + prefs().getString("SessionId", ""));
        shadowOf(home.webView).getDownloadListener().onDownloadStart(url, "PortalAgent/1.0",
                "attachment; filename=\"brochure.png\"", "image/png", 0);
        DownloadManager dm = (DownloadManager) Host.app().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(home.enq);
        Map<String, String> headers = new LinkedHashMap<>();
        for (Pair<String, String> h : shadowOf(request).getRequestHeaders()) headers.put(h.first, h.second);
        assertEquals("PortalAgent/1.0", headers.get("User-Agent"));
        assertTrue(headers.get("cookie").contains("PHPSESSID="));

        // the download manager's part: fetch, store, report completion
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        headers.forEach(c::setRequestProperty);
        byte[] body;
        try (InputStream in = c.getInputStream()) {
            body = in.readAllBytes();
        }
        File saved = new File(shadowOf(request).getDestination().getPath());
        assertEquals(new File(downloads, "brochure.png"), saved);
        Files.write(saved.toPath(), body);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Host.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        Intent open = nextStarted(1000).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(AUTHORITY, open.getData().getAuthority());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(new String[]{"brochure.png", String.valueOf(body.length)}, providerFile(open.getData()));
    }

    /** Home made anew while the chooser was open gets the cancel, and a download it did not start ends. */
    @Test
    public void recreatedHomeTakesAnswersItDidNotAskFor() throws Exception {
        signedIn();
        ActivityController<Home> c = Robolectric.buildActivity(Home.class).setup();
        shadowOf(c.get().webView).getWebChromeClient().onShowFileChooser(c.get().webView, value -> { }, null);
        int asked = shadowOf(c.get()).getNextStartedActivityForResult().requestCode;
        Home again = c.recreate().get();
        again.onActivityResult(asked, Activity.RESULT_CANCELED, null);
        Host.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        Host.settle(100);
        assertFalse(again.isFinishing());
        c.pause().stop().destroy();
    }

    /** A failed image leaves the page in place; a failed page is blanked. */
    @Test
    public void onlyAFailedPageIsBlanked() throws Exception {
        signedIn();
        Home home = Host.start(Home.class, null);
        String page = shadowOf(home.webView).getLastLoadedUrl();
        WebResourceError failed = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        WebViewClient client = shadowOf(home.webView).getWebViewClient();
        client.onReceivedError(home.webView, load("https://cdn.example/logo.png", false), failed);
        assertEquals(page, shadowOf(home.webView).getLastLoadedUrl());
        client.onReceivedError(home.webView, load(page, true), failed);
        assertEquals("about:blank", shadowOf(home.webView).getLastLoadedUrl());
    }

    /** The name and size the FileProvider gives for a Uri of its own. */
    static String[] providerFile(Uri uri) {
        try (Cursor c = Host.app().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return new String[]{c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)), c.getString(c.getColumnIndex(OpenableColumns.SIZE))};
        }
    }
}
