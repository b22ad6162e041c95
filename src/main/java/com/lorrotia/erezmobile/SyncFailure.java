/*
 * Screen shown after a failed sync or login, letting the user retry or put the sync off. onCreate
 * picks the layout by whether "hasData" is stored: the sync-retry layout sets up syncRetryBtn, and
 * the login-retry layout sets up loginRetryBtn, so only one button field is set. The click
 * handlers trySyncAgain and tryAgain each use the button from their own layout. Before retrying,
 * they check the storage and calendar permissions and otherwise show an alert that links to the
 * app's settings. The application's sync-offline flag is set when this screen is created and
 * cleared by a successful sync retry or by deferring.
 */
package com.lorrotia.erezmobile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.quametia.loadingbutton.LoadingButton;

import java.util.ArrayList;

public class SyncFailure extends BaseActivity {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Connectivity connectivity;
    ActionBar actionBar;
    /**
     * Only the button from the layout chosen in onCreate is assigned; the other stays null.
     */
    LoadingButton loginRetryBtn, syncRetryBtn;
    private SweetAlertDialog pDialog1;
    /**
     * Holds the most recently created instance, returned by getInstance.
     */
    static SyncFailure syncFailure;
    /**
     * Rebuilt by each checkForPermissions call and read by getDeniedPermissions, so the alert text
     * is only right after a check.
     */
    ArrayList<String> deniedPermissions;
    /**
     * getDeniedPermissions depends on these four entries when it compares list sizes.
     */
    String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0,0);

        connectivity = new Connectivity(getApplicationContext());
        prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        editor = prefs.edit();
        syncFailure = this;
        UILApplication mApp = (UILApplication) getApplication();
        // Marks the application as sync-offline while this screen is up.
        mApp.setSyncOffline(true);
        //existing data: sync retry screen, otherwise the failed login screen
        if(prefs.contains("hasData")){
            setContentView(R.layout.sync_failure);
            syncRetryBtn = findViewById(R.id.tryAgainBtn);
            syncRetryBtn.setAnimationInDirection(1);
            syncRetryBtn.setText("TRY AGAIN");
            syncRetryBtn.setLoadingText("One moment....");
            syncRetryBtn.setBackgroundColor(getResources().getColor(R.color.button_blue));
        }else{
            setContentView(R.layout.login_sync_failed);
            loginRetryBtn = findViewById(R.id.retryBtn);
            loginRetryBtn.setAnimationInDirection(1);
            loginRetryBtn.setText("TRY AGAIN");
            loginRetryBtn.setLoadingText("One moment....");
            loginRetryBtn.setBackgroundColor(getResources().getColor(R.color.button_blue));
        }
        actionBar = getSupportActionBar();
        actionBar.hide();
    }

    public static SyncFailure getInstance(){
        return syncFailure;
    }

    //Sync attempt failed, but is attempting again
    public void trySyncAgain(View v){
        // Shows the permissions alert and starts no login when any of the four permissions is
        // missing.
        if(checkForPermissions()) {
            syncRetryBtn.showLoading();
            // The Thread is never started; the Handler calls its run() on the main thread after
            // 3.5 seconds.
            new Handler().postDelayed(new Thread() {
                @Override
                public void run() {
                    if (connectivity.amOnline()) {
                        AutoLogin login = new AutoLogin();
                        login.doSync = true;
                        login.autoLogin(prefs.getString("AuthToken", ""));
                        // The result is read from the login's autoLoginSuccess flag one second
                        // after autoLogin is called.
                        new Handler().postDelayed(new Thread() {
                            @Override
                            public void run() {
                                if (login.autoLoginSuccess) {
                                    UILApplication mApp = (UILApplication) getApplication();
                                    // Clears the sync-offline flag before closing, because the
                                    // sync went through.
                                    mApp.setSyncOffline(false);
                                    finish();
                                } else {
                                    syncRetryBtn.stopLoading();
                                }
                            }
                        }, 1000);
                    } else {
                        // Offline: the spinner stops and the user stays here to try again.
                        syncRetryBtn.stopLoading();
                    }
                }
            }, 3500);
        }else{
            displayAlert();
        }
    }

    //defer sync to later
    public void trySyncLater(View v){
        // Opens Home in a new task with the trySyncLater extra, and then clears the sync-offline
        // flag and closes this screen.
        Intent intent = new Intent(this, Home.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("trySyncLater", true);
        startActivity(intent);
        UILApplication mApp = (UILApplication) getApplication();
        mApp.setSyncOffline(false);
        finish();
    }

    //Retry the login after a failed start
    public void tryAgain(View v){
        if(checkForPermissions()) {
            loginRetryBtn.showLoading();
            new Handler().postDelayed(new Thread() {
                @Override
                public void run() {
                    if (connectivity.amOnline()) {
                        AutoLogin login = new AutoLogin();
                        // Marks this as a login retry after a failed start rather than a sync; the
                        // sync-offline flag is left as it is.
                        login.fromFailedStart = true;
                        login.autoLogin(prefs.getString("AuthToken", ""));
                        new Handler().postDelayed(new Thread() {
                            @Override
                            public void run() {
                                if (login.autoLoginSuccess) {
                                    finish();
                                } else {
                                    loginRetryBtn.stopLoading();
                                }
                            }
                        }, 1000);
                    } else {
                        loginRetryBtn.stopLoading();
                    }
                }
            }, 3000);

        }else{
            displayAlert();
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of leaving this screen.
        moveTaskToBack(true);
    }

    //Checks the storage and calendar permissions and collects the denied ones
    private boolean checkForPermissions(){
        // A fresh list on each call, so earlier denials don't build up.
        deniedPermissions = new ArrayList<>();
        boolean hasPermissions = true;
        // Below API 23, permissions are granted at install, so hasPermissions stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermissions = true;
            for(int i = 0; i< permissions.length; i++){
                // Each of the four permissions is checked against the application context, and
                // every denied one is recorded.
                if(ContextCompat.checkSelfPermission(UILApplication.getAppContext(), permissions[i]) != PackageManager.PERMISSION_GRANTED){
                    deniedPermissions.add(permissions[i]);
                    hasPermissions = false;
                }
            }
        }
        return hasPermissions;
    }
    private void displayAlert(){
        pDialog1 = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        pDialog1.setTitleText("CP Maxx Permissions Denied");
        // The middle of the message comes from getDeniedPermissions, and each of its results ends
        // with a space so the sentence reads on.
        pDialog1.setContentText("You seem to not have the necessary permission(s) needed in order to sync your data. You can adjust " + getDeniedPermissions() + "in the app Permission Settings.");
        pDialog1.setCancelable(true);
        pDialog1.setConfirmText("Settings")
                .setCancelText("Cancel")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        //Open the specific App Info page:
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A "package" URI with this app's package name opens this app's own
                        // settings page.
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                        pDialog1.dismiss();
                    }
                })
                .show();
    } private String getDeniedPermissions(){
        // All four denied gives "calendar and storage permissions "; two denied including
        // WRITE_CALENDAR gives "calendar permissions "; two including READ_EXTERNAL_STORAGE gives
        // "storage permissions "; any other count, such as a single denial, gives "them ".
        if(deniedPermissions.size() == 4){
            return "calendar and storage permissions ";
        }else if(deniedPermissions.size() == 2 && deniedPermissions.contains(Manifest.permission.WRITE_CALENDAR)){
            return "calendar permissions ";
        }else if(deniedPermissions.size() == 2 && deniedPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)){
            return "storage permissions ";
        }
        return "them ";
    }
}
