/*
 * Base for screens that each show one portal page in a WebView. Each subclass passes its
 * whichActivity key, action-bar title and portal path to the constructor, and may override
 * portalPath or title to add intent extras. onCreate stores the key, builds the action bar and
 * WebView, then either loads the page or hands over to OfflineActivity. Every navigation passes
 * through PortalWebViewClient, which routes inapp, mailto and tel links to native screens or
 * system apps, records lastURL and redirects to OfflineActivity when the network is gone.
 */
package com.lorrotia.erezmobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import taskManager.activity.TaskActivity;

/**
 * One portal page in a WebView, opened like Home's: through the portal's auto-login with the
 * stored session id. inapp:// links open the native screens. Without a connection OfflineActivity
 * takes over, and after a successful retry it calls loadWebView on the screen named by
 * "whichActivity".
 */
public abstract class PortalActivity extends BaseActivity {

    WebView webView;
    ProgressBar progressBar;
    /**
     * Last page opened here; loadWebView goes back to it after a connection loss.
     */
    String lastURL;
    /**
     * Written to whichActivity on create and again before each switch to OfflineActivity.
     */
    private final String whichActivity;
    private final String title;
    /**
     * Unencoded path, which subclasses may extend through portalPath().
     */
    private final String portalPath;

    PortalActivity(String whichActivity, String title, String portalPath) {
        this.whichActivity = whichActivity;
        this.title = title;
        this.portalPath = portalPath;
    }

    /**
     * The portal page to open. Screens showing one record add its id from the intent.
     */
    String portalPath() {
        return portalPath;
    }

    String title() {
        return title;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        overridePendingTransition(0, 0);
        editor.putString("whichActivity", whichActivity);
        editor.apply();

        progressBar = findViewById(R.id.progressBar);
        // Tints the indeterminate spinner with the app colour.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.cpmaxx_blue), PorterDuff.Mode.SRC_IN);

        View v = LayoutInflater.from(this).inflate(R.layout.actionbar_logo, null);
        v.findViewById(R.id.actionBarLogo).setVisibility(View.GONE);
        TextView titleTV = v.findViewById(R.id.action_bar_title);
        titleTV.setText(title());
        actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        webView = findViewById(R.id.webView);
        // JavaScript must be on for evaluateJavascript in onPageFinished to hide the sidebar.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new PortalWebViewClient());

        // Offline, nothing is loaded here; OfflineActivity calls loadWebView once the connection
        // is back.
        if (connectivity.amOnline()) {
            loadWebView();
        } else {
            noConnection();
        }
    }

    public void loadWebView() {
        // A remembered page is reopened directly, so a reconnect returns to where the user was
        // instead of going through the login URL again.
        if (lastURL != null) {
            webView.loadUrl(lastURL);
        } else {
            String sessionId = prefs.getString("SessionId", "");
            // Goes through the portal's login URL: the base, the stored session id (empty when
            // none), /erez/, then the encoded portal path; for CPHub that is the encoded form of
            // /cphub/.
            webView.loadUrl(BuildConfig.CPMAXXURL + sessionId + "/erez/" + Home.encode(portalPath()));
        }
    }

    private void noConnection() {
        Intent intent = new Intent(this, OfflineActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Stored again because another screen may have overwritten the key since this one was
        // created, and OfflineActivity reads it to know which screen to reload.
        editor.putString("whichActivity", whichActivity);
        editor.apply();
        startActivity(intent);
    }

    /**
     * The native screens Home opens for the same inapp hosts. The web screens need the network.
     */
    private void openInApp(String host) {
        // String.valueOf turns a null host into "null", which matches no case, so the switch
        // cannot throw; unknown hosts are ignored.
        switch (String.valueOf(host)) {
            case "clients":
                // The number is the side-menu row marked as selected before the screen opens.
                open(Clients.class, 1, false);
                break;
            case "reservations":
                open(Reservations.class, 2, false);
                break;
            case "calendar":
                open(CalendarActivity.class, 3, false);
                break;
            case "tasks":
                open(TaskActivity.class, 5, false);
                break;
            case "findacruise":
                open(FindACruise.class, 6, true);
                break;
            case "cphub":
                open(CPHub.class, 7, true);
                break;
            case "additional":
                open(AdditionalSections.class, 8, true);
                break;
            // Online, starts AutoLogin with doSync set and the stored auth token; offline, goes to
            // OfflineActivity.
            case "sync":
                if (connectivity.amOnline()) {
                    AutoLogin autoLogin = new AutoLogin();
                    autoLogin.doSync = true;
                    autoLogin.autoLogin(prefs.getString("AuthToken", ""));
                } else {
                    noConnection();
                }
                break;
            case "ajaxFailure":
                noConnection();
                break;
        }
    }

    private void open(Class<?> screen, int menuIndex, boolean needsNetwork) {
        // Only the portal screens need the network; the native lists open offline too.
        if (needsNetwork && !connectivity.amOnline()) {
            noConnection();
        } else {
            UILApplication.setSelectedIndex(menuIndex);
            startActivity(new Intent(this, screen));
        }
    }

    private class PortalWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // Returning true stops the WebView from loading the URL itself.
            if ("inapp".equals(uri.getScheme())) {
                openInApp(uri.getHost());
                return true;
            } else if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Only the first mailto: prefix is removed, and the rest, query included, becomes
                // the address.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{url.replaceFirst("mailto:", "")});
                startActivity(Intent.createChooser(intent, "Pick an Email provider"));
                return true;
            } else if (url.startsWith("tel:")) {
                // ACTION_DIAL only fills in the dialer; the user still places the call.
                startActivity(new Intent(Intent.ACTION_DIAL, uri));
                return true;
            }
            // As in Home, download links are not remembered, so loadWebView never repeats one.
            if (!url.contains("download")) {
                lastURL = url;
            }
            // The URL is remembered before this check, so after a reconnect loadWebView opens the
            // page that could not load.
            if (!connectivity.amOnline()) {
                noConnection();
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);
            // The app has its own side menu, so the portal's sidebar is hidden, as in Home.
            view.evaluateJavascript("var s = document.getElementsByClassName('sidebar')[0]; if (s) s.style.display = 'none';", null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the menu first, then steps back through the page history, and only then
        // leaves the screen.
        if (menu.isMenuShowing()) {
            menu.toggle();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the side menu so the screen does not come back with it open.
        if (menu.isMenuShowing()) {
            menu.toggle();
        }
    }
}
