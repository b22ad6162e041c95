/*
 * Launch screen that waits 1.5 seconds and then sends the user on according to stored preferences:
 * to login when no auth token is stored, and otherwise to auto-login, the client lead form, the
 * offline home, or the sync failure screen. onCreate first cancels a sync alarm and then schedules
 * a chain of TimerTasks, which run on Timer threads; each branch starts the next activity and
 * finishes this one. onStop also finishes the screen so it does not stay in the back stack.
 */
package com.lorrotia.erezmobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

import leadForm.ClientLeadForms;

public class Splash extends AppCompatActivity{

    /**
     * Delay in milliseconds before leaving the splash screen.
     */
    private final int SPLASH_DISPLAY_TIME = 1500;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Connectivity connectivity;
    String authToken;
    /**
     * Set in onCreate after the relaunch check, so it stays null when that check finishes the
     * activity early.
     */
    static Splash instance;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Remove the default animation on start in order to give a seamless startup process
        overridePendingTransition(0, 0);

        //When launched again from the launcher while the task already exists, don't start a new instance of Splash
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            // The return stops the rest of onCreate, so no alarm is cancelled and no timer is
            // scheduled for this duplicate launch.
            finish();
            return;
        }

        //Cancel the pending sync alarm on startup
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent alarmIntent = new Intent(this, SyncReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
        // Cancelling the PendingIntent itself, and not just the alarm, means a later getBroadcast
        // with this intent and request code builds a fresh one.
        pendingIntent.cancel();

        connectivity = new Connectivity (getApplicationContext());

        setContentView(R.layout.activity_splash);
        instance = this;
        //Hide the splash activity app title
        getSupportActionBar().hide();

        prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // Cached for the normal auto-login branch, while the sync branch reads the preference
        // again when it runs.
        authToken = prefs.getString("AuthToken", "");

        Configuration configuration = Splash.this.getResources().getConfiguration();
        // The screen-width buckets are only logged; for example, a 600dp-wide tablet logs "600".
        if(configuration.smallestScreenWidthDp >= 720){
            Log.d("Screen Size: ", "720");
        }else if(configuration.smallestScreenWidthDp >= 600){
            Log.d("Screen Size: ", "600");
        }else if(configuration.smallestScreenWidthDp >= 480){
            Log.d("Screen Size: ", "480");
        }else if(configuration.smallestScreenWidthDp >= 360){
            Log.d("Screen Size: ", "360");
        }else {
            Log.d("Screen Size: ", "Regular");
        }

        // Runs on the Timer's own thread once SPLASH_DISPLAY_TIME has passed.
        final TimerTask leaveSplash = new TimerTask() {
            @Override
            public void run() {
                if (!(prefs.getString("AuthToken", "").equals(""))) { //a stored token means the user is logged in

                    //if there has already been a successful data sync or fail, auto login with the auth token
                    final TimerTask autoLogin = new TimerTask() {
                        @Override
                        public void run() {
                            // Auto-login is tried only when the device is online and earlier data
                            // exists; every other case falls through to the UI-thread branch
                            // below.
                            if(connectivity.amOnline() && prefs.contains("hasData")) {
                                // When lead form mode is stored, login is skipped and the saved
                                // form id and title are copied into DataManager before the form
                                // screen opens.
                                if(!prefs.contains("leadFormMode")) {
                                    // dataSynced decides between a plain token login and a login
                                    // that also runs a sync.
                                    if(prefs.contains("dataSynced")){
                                        AutoLogin login = new AutoLogin(); //normal auth
                                        login.fromSplashScreen = true;
                                        login.autoLogin(authToken);
                                    }else{
                                        AutoLogin login = new AutoLogin(); //sync
                                        login.doSync = true;
                                        login.autoLogin(prefs.getString("AuthToken", ""));
                                    }
                                }else{
                                    Intent intent = new Intent (getApplicationContext(), ClientLeadForms.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    editor.putString("whichActivity", "clientLeadForm");
                                    editor.apply();
                                    DataManager.formId = prefs.getString("formId", null);
                                    DataManager.formName = prefs.getString("formTitle", null);
                                    startActivity(intent);
                                    finish();
                                }
                            }else{
                                // This branch builds and starts the next screen from a Runnable
                                // posted to the main thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Stored data lets the user work offline, either on the
                                        // home screen or on the lead form; with no data, only the
                                        // sync failure screen is left.
                                        if(prefs.contains("hasData")){
                                            if(!prefs.contains("leadFormMode")) {
                                                Intent intent = new Intent(getApplicationContext(), OfflineActivity.class);
                                                //open without a transition animation
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                editor.putString("whichActivity", "home");
                                                editor.apply();
                                                startActivity(intent);
                                                finish();
                                            }else{
                                                Intent intent = new Intent (getApplicationContext(), ClientLeadForms.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                editor.putString("whichActivity", "clientLeadForm");
                                                editor.apply();
                                                DataManager.formId = prefs.getString("formId", null);
                                                DataManager.formName = prefs.getString("formTitle", null);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }else{
                                            Intent intent = new Intent(getApplicationContext(), SyncFailure.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }
                                });
                            }
                        }
                    };
                    // A delay of 0 runs the task right away on a new Timer thread.
                    new Timer().schedule(autoLogin, 0);
                } else {
                    //if there has been a logout or it's a new install, go to log in screen
                    final TimerTask login = new TimerTask() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    };
                    new Timer().schedule(login, 0);
                }
            }
        };

        // Starts the whole routing chain after the display time.
        new Timer().schedule(leaveSplash, SPLASH_DISPLAY_TIME);
    }

    public static Splash getInstance() {
        return instance;
    }

    //used to clear splash screen from recent apps
    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means that returning to the app never shows this screen again.
        finish();
    }
}
