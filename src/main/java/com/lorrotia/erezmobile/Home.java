/*
 * Hosts the app's home screen: a WebView that signs in to the portal with the stored session id
 * and shows its mobile index page, plus native hooks around it. Links with the inapp scheme are
 * caught by the WebView client and routed to native screens or a data sync, while other links are
 * recorded in lastURL so loadWebView can return to them. Page file inputs are answered through a
 * chooser that onActivityResult feeds back through filePathCallback. Downloads go through
 * DownloadManager, and the receiver registered in onResume opens the file whose id is held in enq.
 * Losing the connection sends the user to OfflineActivity.
 */
package com.lorrotia.erezmobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import taskManager.activity.TaskActivity;

public class Home extends BaseActivity {
    /**
     * Request code used to match the file chooser's result in onActivityResult; any other request
     * code leaves the results null.
     */
    private static final int FCR = 1;
    /**
     * Last ordinary page URL the WebView navigated to, skipping URLs containing "download";
     * loadWebView reopens it and onPageFinished returns to it after a sync link.
     */
    String lastURL;
    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    WebView webView;
    /**
     * Pending file-input callback from the page; it is set by onShowFileChooser and answered and
     * cleared by onActivityResult.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Camera output path with a "file:" prefix, parsed back into a Uri when the chooser returns no
     * data.
     */
    private String cameraImagePath;
    /**
     * Set to the most recently created Home in onCreate; it stays null until the first onCreate.
     */
    static Home instance;
    ProgressBar progressBar;
    Connectivity connectivity;
    SweetAlertDialog pDialog1;
    DownloadManager dm;
    /**
     * Id of the most recent download; a later download overwrites it, so only the last one
     * enqueued is opened on completion.
     */
    Long enq;

    /**
     * Returns the Home stored by the latest onCreate, or null if none has been created yet.
     */
    public static Home getInstance() {
        return instance;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // Marks index 0 as the selected screen; the inapp link handlers set other indexes (1 to 8)
        // before opening their screens.
        UILApplication.setSelectedIndex(0);
        setContentView (R.layout.activity_home);
        // The "userPrefs" file holds the session id, the auth token and the "hasData" marker read
        // below, and also the current-activity marker written here and in noConnection.
        prefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
        editor = prefs.edit();
        editor.putString("whichActivity", "home");
        editor.apply();
        overridePendingTransition(0, 0);
        instance = this;
        progressBar = findViewById(R.id.progressBar);
        // Tints the indeterminate spinner that onPageStarted shows and onPageFinished hides.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.cpmaxx_blue), PorterDuff.Mode.SRC_IN);

        LayoutInflater inflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.actionbar_logo, null);

        ImageView logoImage = v.findViewById(R.id.actionBarLogo);
        logoImage.setImageResource(R.mipmap.logo);
        ActionBar.LayoutParams logoParams =new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);

        // The inflated logo view becomes the inherited action bar's custom view, centred by the
        // layout params above.
        actionBar.setCustomView(v, logoParams);

        connectivity = new Connectivity(getApplicationContext());

        webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        // DOM storage and JavaScript are enabled for the portal pages and for the script that
        // onLoadResource injects.
        webView.getSettings().setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        // Coming from auto login, lead form data is checked only when online, and the flag is
        // cleared only in that case, so an offline start leaves it set for the next creation.
        if(DataManager.fromAutoLogin) {
            if(connectivity.amOnline()) {
                DataManager.checkLeadFormData(this);
                DataManager.fromAutoLogin = false;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.getSafeBrowsingEnabled ();
        }

        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        // All navigation callbacks, including the inapp routing, go through CustomWebViewClient.
        webView.setWebViewClient(new CustomWebViewClient());

        // Without the "hasData" marker, no synced data exists, so the sync failure screen is
        // started in a new task and this activity finishes.
        if(!prefs.contains("hasData")) {
            Intent intent = new Intent(UILApplication.getAppContext(), SyncFailure.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UILApplication.getAppContext().startActivity(intent);
            finish();
        }
        // Online, the home page or lastURL loads at once; offline, the offline screen opens unless
        // the launching intent carried trySyncLater set to true.
        if(connectivity.amOnline()) {
            loadWebView();
        } else {
            Boolean trySync = getIntent().getBooleanExtra("trySyncLater", false);
            if(!trySync) {
                noConnection();
            }
        }
        webView.setWebChromeClient(new WebChromeClient() {
            // Returning true takes ownership of filePathCallback, which must later receive exactly
            // one value; onActivityResult supplies it.
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // A request left from an earlier chooser is answered with null first, so the page
                // does not keep waiting on it.
                if(Home.this.filePathCallback != null) {
                    Home.this.filePathCallback.onReceiveValue(null);
                }
                Home.this.filePathCallback = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera option is offered only if some app can handle image capture and a
                // target file could be created; otherwise the chooser lists content pickers alone.
                if(takePictureIntent.resolveActivity(Home.this.getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", cameraImagePath);
                    } catch (IOException ex) {
                        Log.e("CPMAXXMOBILE", "Image file creation failed", ex);
                    }
                    if(photoFile != null) {
                        cameraImagePath = "file:" + photoFile.getAbsolutePath();
                        // The camera writes to a content Uri from the app's FileProvider, while
                        // cameraImagePath keeps the file: form for onActivityResult.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(Home.this, "com.lorrotia.erezmobile.fileprovider", photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");
                Intent[] intentArray;
                if(takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                // The camera intent goes in as an initial intent, so it appears beside the apps
                // that handle GET_CONTENT.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                // The result comes back to onActivityResult with request code FCR.
                startActivityForResult(chooserIntent, FCR);
                return true;
            }
        });
        webView.setDownloadListener(new DownloadListener() {
                                        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                                            // File goes to the public Downloads directory
                                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                                            request.setMimeType(mimeType);
                                            // The WebView's cookies for this URL are copied onto
                                            // the download request, so DownloadManager sends the
                                            // same session as the page.
                                            String cookies = CookieManager.getInstance().getCookie(url);
                                            request.addRequestHeader("cookie", cookies);
                                            request.addRequestHeader("User-Agent", userAgent);
                                            dm = (DownloadManager) getSystemService (DOWNLOAD_SERVICE);
                                            request.setDescription("Downloading file...");
                                            // The file name is guessed from the URL, the
                                            // Content-Disposition header and the MIME type; the
                                            // same name is used as the title and as the file name
                                            // in Downloads.
                                            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
                                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
                                            // The returned id is kept in enq, and the completion
                                            // receiver filters its query by it.
                                            enq = dm.enqueue (request);
                                            Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();
                                        }
                                    });
    }

    /**
     * Listens for finished downloads while registered between onResume and onPause; a download
     * that finishes while Home is paused is not opened.
     */
    BroadcastReceiver onCompleteHome = new BroadcastReceiver() {
        public void onReceive (Context ctxt, Intent intent) {
            String action = intent.getAction();
            // A Home that has not enqueued a download itself has nothing to open.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action) && enq != null) {
                DownloadManager.Query query = new DownloadManager.Query();
                // Only the row for the last enqueued id is read, so completions of other downloads
                // find either no row or a different status and are ignored.
                query.setFilterById(enq);
                Cursor c = dm.query (query);
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex (DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt (columnIndex)) {
                        String uriString = c.getString (c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        String filePath = uriString.substring(0, 7).matches("file://") ? uriString.substring(7) : uriString;
                        File filetoopen = new File(filePath);
                        // The file is wrapped in a FileProvider content Uri so the viewing app can
                        // read it under the read-permission flag added below.
                        Uri fileuri = FileProvider.getUriForFile(Home.this, "com.lorrotia.erezmobile.fileprovider", filetoopen);
                        Intent open = new Intent(Intent.ACTION_VIEW);
                        open.setData(Uri.fromFile(filetoopen));
                        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        open.setDataAndType(fileuri, "*/*");
                        startActivity(Intent.createChooser(open, "Complete action using"));
                    }
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == FCR) {
                if (null == filePathCallback) {
                    return;
                }
                // The camera returns no data when EXTRA_OUTPUT was set, so the photo is read from
                // cameraImagePath; a picked file arrives as data instead.
                if (data == null || data.getData() == null) {
                    if (cameraImagePath != null) {
                        results = new Uri[]{Uri.parse(cameraImagePath)};
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
        }
        // The callback is answered on every result, with null when nothing was picked, and then
        // cleared so the next chooser starts fresh. A Home recreated while the chooser was open
        // has no callback to answer.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }

    /**
     * Percent-encodes each character that isUnsafe flags as '%' and two hex digits taken from c/16
     * and c%16, and copies every other character unchanged. For example '/' (47) gives 2 and 15,
     * so "%2F", and a space (32) gives "%20". Encoding "/main/mobileIndex/" yields
     * "%2Fmain%2FmobileIndex%2F". The two digits cover characters below 256.
     */
    public static String encode (String s)
    {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (isUnsafe (c)) {
                out.append ('%');
                out.append (toHex (c / 16));
                out.append (toHex (c % 16));
            } else out.append (c);
        }
        return out.toString();
    }

    /**
     * Flags characters above 128, and the URL delimiters and space listed in the string, as
     * needing encoding.
     */
    private static boolean isUnsafe (char ch)
    {
        if (ch > 128 || ch < 0) return true;
        return " %$&+,/:;=?@<>#%".indexOf (ch) >= 0;
    }

    /**
     * Maps 0 to 9 to '0'..'9' and 10 to 15 to 'A'..'F', e.g. 11 becomes 'B'.
     */
    private static char toHex (int ch)
    {
        return (char) (ch < 10 ? '0' + ch : 'A' + ch - 10);
    }

    /**
     * The name carries a timestamp to the second, and createTempFile adds its own unique part
     * before ".jpg", so two photos in the same second still get different files in the public
     * Pictures directory.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Back steps through the WebView's history unless the page is the portal's mobile index;
     * there, or with no history, the key falls to the default handling, which ends in
     * onBackPressed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            if(!webView.getUrl().equals("https://portal.example/main/mobileIndex/")) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reopens lastURL unless it is unset or is the index page. Otherwise it opens the login-as
     * address built from the stored session id followed by "/erez/" and the encoded index path,
     * e.g. session "abc" gives ".../mobileLoginAs/abc/erez/%2Fmain%2FmobileIndex%2F".
     */
    public void loadWebView() {
        if(lastURL != null && !lastURL.contains("/main/mobileIndex/")) {
            webView.loadUrl(lastURL);
        } else {
            String sessionId = prefs.getString("SessionId", "");
            String url = "https://portal.example/main/mobileLoginAs/" + sessionId + "/erez/";
            String fullURL = url + encode("/main/mobileIndex/");
            webView.loadUrl(fullURL);
        }
    }

    /**
     * Routes inapp-scheme links to native screens or sync, hands mailto and tel links to other
     * apps, and records ordinary URLs in lastURL; it also drives the progress bar, error page and
     * sidebar hiding.
     */
    private class CustomWebViewClient extends WebViewClient {
        /**
         * String form of the callback used by older WebViews. It always returns false, apart from
         * mailto and tel, so the WebView still loads an inapp URL after routing it, and
         * onPageFinished then reloads the home page or lastURL.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(Uri.parse(url).getScheme().equals("inapp")) {
                if(Uri.parse(url).getHost().equals("reservations")) {
                    // Each host sets its own selected index before starting its screen: clients 1,
                    // reservations 2, calendar 3, tasks 5, findacruise 6, cphub 7 and additional
                    // 8.
                    UILApplication.setSelectedIndex(2);
                    Intent intent = new Intent(Home.this, Reservations.class);
                    startActivity(intent);
                } else if(Uri.parse(url).getHost().equals("clients")) {
                    UILApplication.setSelectedIndex(1);
                    Intent intent = new Intent(Home.this, Clients.class);
                    // In this variant only the clients screen is started with CLEAR_TOP, which
                    // reuses an existing Clients instance in the task and closes activities above
                    // it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if(Uri.parse(url).getHost().equals("findacruise")) {
                    // The findacruise, cphub, additional and sync hosts need a connection; offline
                    // they open the offline screen instead.
                    if(connectivity.amOnline()) {
                        UILApplication.setSelectedIndex(6);
                        Intent intent = new Intent(Home.this, FindACruise.class);
                        startActivity(intent);
                    } else {
                        noConnection();
                    }
                } else if(Uri.parse(url).getHost().equals("calendar")) {
                    UILApplication.setSelectedIndex(3);
                    Intent intent = new Intent(Home.this, CalendarActivity.class);
                    startActivity(intent);
                } else if(Uri.parse(url).getHost().equals("tasks")) {
                    UILApplication.setSelectedIndex(5);
                    Intent intent = new Intent(Home.this, TaskActivity.class);
                    startActivity(intent);
                } else if(Uri.parse(url).getHost().equals("cphub")) {
                    if(connectivity.amOnline()) {
                        UILApplication.setSelectedIndex(7);
                        Intent intent = new Intent(Home.this, CPHub.class);
                        startActivity(intent);
                    }else {
                        noConnection();
                    }
                } else if(Uri.parse(url).getHost().equals("additional")) {
                    if(connectivity.amOnline()) {
                        UILApplication.setSelectedIndex(8);
                        Intent intent = new Intent(Home.this, AdditionalSections.class);
                        startActivity(intent);
                    }else {
                        noConnection();
                    }
                }
                else if(Uri.parse(url).getHost().equals("sync")) {
                    if(connectivity.amOnline()) {
                        // Sync runs through a new AutoLogin set to sync mode with the stored auth
                        // token.
                        AutoLogin autoLogin = new AutoLogin();
                        autoLogin.doSync = true;
                        autoLogin.autoLogin(prefs.getString("AuthToken", ""));
                    } else {
                        noConnection();
                    }
                }
                else if(Uri.parse(url).getHost().equals("ajaxFailure")) {
                    noConnection();
                } else {
                    // Reached only for inapp URLs whose host matched none of the cases above; a
                    // "mailto:" is stripped to leave the address, and a tel URL opens the dialer
                    // with the number filled in, without calling.
                    if(url.contains("mailto:")) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        String address = url.replaceFirst("mailto:", "");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
                        startActivity(Intent.createChooser(intent, "Pick an Email provider"));
                        return true;
                    } else if(url.contains("tel:")) {
                        Uri u = Uri.parse(url);
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, u);
                        startActivity(callIntent);
                        return true;
                    }
                }
                // A resync link asks for confirmation first. On confirm it checks for a
                // connection, then on Android 6.0 and later for calendar read and write
                // permission, and only then runs the sync.
                if(Uri.parse(url).getHost().equals("resync")) {
                    pDialog1 = new SweetAlertDialog(Home.this, SweetAlertDialog.WARNING_TYPE);
                    pDialog1.setTitleText("CP Maxx Sync");
                    pDialog1.setContentText("Are you sure you wish to sync your data? This includes all your clients, reservations and CP Maxx calendar events.");
                    pDialog1.setCancelable(true);
                    pDialog1.setCancelText("Cancel").setConfirmText("Yes").showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            SweetAlertDialog pDialog;
                            if(connectivity.amOnline()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // From Android 6.0 permissions are granted at run time, so a
                                    // missing one leads to a dialog whose confirm button opens
                                    // this app's system settings page; below 6.0 they are granted
                                    // at install and the sync runs directly.
                                    if (checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                                            || checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                                        pDialog1.dismiss();
                                        pDialog = new SweetAlertDialog(Home.this, SweetAlertDialog.WARNING_TYPE);
                                        pDialog.setTitleText("CP Maxx Mobile Permission Denied");
                                        pDialog.setContentText("You seem to not have the necessary permission(s) needed in order to sync your data. You can adjust them in the app Permission Settings.");
                                        pDialog.setCancelable(false);
                                        pDialog.setCancelText("Cancel").setConfirmText("Settings").showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                Uri uri = Uri.fromParts("package", Home.this.getPackageName(), null);
                                                intent.setData(uri);
                                                startActivity(intent);
                                                pDialog.dismiss();
                                            }
                                        }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                pDialog.dismiss();
                                            }
                                        }).show();

                                    } else {
                                        AutoLogin autoLogin = new AutoLogin();
                                        autoLogin.doSync = true;
                                        autoLogin.autoLogin(prefs.getString("AuthToken", ""));
                                        pDialog1.dismiss();
                                    }
                                } else {
                                    AutoLogin autoLogin = new AutoLogin();
                                    autoLogin.doSync = true;
                                    autoLogin.autoLogin(prefs.getString("AuthToken", ""));
                                    pDialog1.dismiss();
                                }
                            } else {
                                pDialog1.dismiss();
                                pDialog = new SweetAlertDialog(Home.this, SweetAlertDialog.WARNING_TYPE);
                                pDialog.setTitleText("No Internet Connection Detected!");
                                pDialog.setContentText("Please check your settings and try again.");
                                pDialog.setCancelable(false);
                                pDialog.show();
                            }
                        }
                    }).show();
                }
            } else {
                // Pages with "download" in the URL are not recorded, so loadWebView does not
                // reopen a download link.
                if (!url.contains("download")) {
                    lastURL = url;
                }
            }
            return false;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
            if(request.getUrl().getScheme().equals("inapp")) {
                if(request.getUrl().getHost().equals("reservations")) {
                    UILApplication.setSelectedIndex(2);
                    Intent intent = new Intent(Home.this, Reservations.class);
                    startActivity(intent);
                } else if(request.getUrl().getHost().equals("clients")) {
                    UILApplication.setSelectedIndex(1);
                    Intent intent = new Intent(Home.this, Clients.class);
                    startActivity(intent);
                } else if(request.getUrl().getHost().equals("findacruise")) {
                    if(connectivity.amOnline()) {
                        UILApplication.setSelectedIndex(6);
                        Intent intent = new Intent(Home.this, FindACruise.class);
                        startActivity(intent);
                    } else {
                        noConnection();
                    }
                } else if(request.getUrl().getHost().equals("calendar")) {
                    UILApplication.setSelectedIndex(3);
                    Intent intent = new Intent(Home.this, CalendarActivity.class);
                    startActivity(intent);
                } else if(request.getUrl().getHost().equals("tasks")) {
                    UILApplication.setSelectedIndex(5);
                    Intent intent = new Intent(Home.this, TaskActivity.class);
                    startActivity(intent);
                } else if(request.getUrl().getHost().equals("cphub")) {
                    if(connectivity.amOnline()) {
                        UILApplication.setSelectedIndex(7);
                        Intent intent = new Intent(Home.this, CPHub.class);
                        startActivity(intent);
                    } else {
                        noConnection();
                    }
                } else if(request.getUrl().getHost().equals("additional")) {
                    if(connectivity.amOnline()) {
                        UILApplication.setSelectedIndex(8);
                        Intent intent = new Intent(Home.this, AdditionalSections.class);
                        startActivity(intent);
                    } else {
                        noConnection();
                    }
                } else if(request.getUrl().getHost().equals("sync")) {
                    if(connectivity.amOnline()) {
                        AutoLogin autoLogin = new AutoLogin();
                        autoLogin.doSync = true;
                        autoLogin.autoLogin(prefs.getString("AuthToken", ""));
                        // The current-activity marker is only placed in the editor here; it is
                        // written to the file when apply runs, as in noConnection.
                        editor.putString("whichActivity", "home");
                    } else {
                        noConnection();
                    }

                }
                else if(request.getUrl().getHost().equals("ajaxFailure")) {
                    noConnection();
                }
                if(request.getUrl().getHost().equals("resync")) {
                    pDialog1 = new SweetAlertDialog(Home.this, SweetAlertDialog.WARNING_TYPE);
                    pDialog1.setTitleText("CP Maxx Sync");
                    pDialog1.setContentText("Are you sure you wish to sync your data? This includes all your clients, reservations and CP Maxx calendar events.");
                    pDialog1.setCancelable(true);
                    pDialog1.setCancelText("Cancel").setConfirmText("Yes").showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            SweetAlertDialog pDialog;
                            if (connectivity.amOnline()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                                            || checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                                        pDialog1.dismiss();
                                        pDialog = new SweetAlertDialog(Home.this, SweetAlertDialog.WARNING_TYPE);
                                        pDialog.setTitleText("CP Maxx Mobile Permission Denied");
                                        pDialog.setContentText("You seem to not have the necessary permission(s) needed in order to sync your data. You can adjust them in the app Permission Settings.");
                                        pDialog.setCancelable(false);
                                        pDialog.setCancelText("Cancel").setConfirmText("Settings").showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                Uri uri = Uri.fromParts("package", Home.this.getPackageName(), null);
                                                intent.setData(uri);
                                                startActivity(intent);
                                                pDialog.dismiss();
                                            }
                                        }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                pDialog.dismiss();
                                            }
                                        }).show();

                                    } else {
                                        AutoLogin autoLogin = new AutoLogin();
                                        autoLogin.doSync = true;
                                        autoLogin.autoLogin(prefs.getString("AuthToken", ""));
                                        pDialog1.dismiss();
                                    }
                                } else {
                                    AutoLogin autoLogin = new AutoLogin();
                                    autoLogin.doSync = true;
                                    autoLogin.autoLogin(prefs.getString("AuthToken", ""));
                                    pDialog1.dismiss();
                                }
                            } else {
                                pDialog1.dismiss();
                                pDialog = new SweetAlertDialog(Home.this, SweetAlertDialog.WARNING_TYPE);
                                pDialog.setTitleText("No Internet Connection Detected!");
                                pDialog.setContentText("Please check your settings and try again.");
                                pDialog.setCancelable(false);
                                pDialog.show();
                            }
                        }
                    }).show();
                }
                return true;
            } else {
                // Ordinary URLs other than downloads are recorded in lastURL before the connection
                // check, so after going offline loadWebView can still return to the page that
                // failed.
                if(!request.getUrl().toString().contains("download")) {
                    lastURL = request.getUrl().toString();
                    // Offline, the offline screen opens but false is still returned, so the
                    // WebView also attempts the load.
                    if (!connectivity.amOnline()) {
                        noConnection();
                    } else {
                        // mailto and tel links are handed to other apps only while online, and
                        // true keeps the WebView from loading them.
                        if(request.getUrl().toString().contains("mailto:")) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            String address = request.getUrl().toString().replaceFirst("mailto:", "");
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
                            startActivity(Intent.createChooser(intent, "Pick an Email provider"));
                            return true;
                        } else if(request.getUrl().toString().contains("tel:")) {
                            Uri u = Uri.parse(request.getUrl().toString());
                            Intent callIntent = new Intent(Intent.ACTION_DIAL, u);
                            startActivity(callIntent);
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * The progress bar shows from the start of each page load until onPageFinished hides it.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);
            // When an inapp screen or resync link has been loaded into the WebView, its history is
            // cleared and loadWebView reloads the last page or the index, so Back cannot return to
            // the inapp URL.
            if(url.contains("inapp://client") || url.contains("inapp://reservations") || url.contains("inapp://calendar") ||
                    url.contains("inapp://tasks") || url.contains("inapp://cphub") || url.contains("inapp://findacruise") ||
                    url.contains("inapp://additional") || url.contains("inapp://resync")) {
                webView.clearHistory();
                loadWebView();
            } else if(url.contains("inapp://sync") || url.contains("inapp://ajaxFailure")) {
                // A sync or ajaxFailure link instead returns the WebView to the last recorded
                // page.
                webView.loadUrl(lastURL);
            }
        }

        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int code = error.getErrorCode();
            // Errors reported as -1 (ERROR_UNKNOWN) leave the page in place; any other error
            // of the page itself replaces it with a blank page. A failed image or script does not.
            if(code != ERROR_UNKNOWN && request.isForMainFrame()) {
                webView.loadUrl("about:blank");
            }
        }

        /**
         * After every resource load, a script sets display to none on the first element with class
         * "sidebar", hiding the portal's sidebar as the page builds. The catch covers only
         * exceptions thrown in Java, because errors raised inside the script stay in the page.
         */
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            try {
                webView.loadUrl("javascript:(function() { var head = document.getElementsByClassName('sidebar')[0].style.display='none'; })()");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records home as the current activity in the prefs before starting the offline screen, so
     * this entry is written to the file right away.
     */
    private void noConnection() {
        Intent intent = new Intent(Home.this, OfflineActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        editor.putString("whichActivity", "home");
        editor.apply();
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause, and the two must stay
        // paired, because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        registerReceiver(onCompleteHome, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        overridePendingTransition(0, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(onCompleteHome);
    }

    @Override
    public void onStop() {
        super.onStop();
        // An open menu is closed when Home stops, so it is shut when the screen is shown again.
        if(menu.isMenuShowing()) {
            menu.toggle();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the menu when it is open; otherwise the whole task moves to the background,
        // so Home is not finished and keeps its page.
        if(menu.isMenuShowing()) {
            menu.toggle();
        } else {
            moveTaskToBack(true);
        }
    }
}
