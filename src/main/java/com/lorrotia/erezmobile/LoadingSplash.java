package com.lorrotia.erezmobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import taskManager.activity.TaskActivity;

/**
 * Sync screen. Opening it runs a full sync: ReadCalendar sends the device calendar's changes,
 * downloads the data and then starts CreateCalendar, which reports back through finishedSync() or
 * syncFailed(). While it runs, "loadingSplashRunning" keeps UILApplication from auto-logging in.
 */
public class LoadingSplash extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    static LoadingSplash instance;
    SharedPreferences prefs;
    boolean syncFinished = false;
    /**
     * Set once this screen has moved on, so later reports from the same sync are ignored.
     */
    boolean left = false;

    public static LoadingSplash getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_loading_splash);
        getSupportActionBar().hide();

        // Set before the sync starts, since every report reaches this screen through getInstance.
        instance = this;
        prefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
        prefs.edit().putBoolean("loadingSplashRunning", true).apply();
        prefs.registerOnSharedPreferenceChangeListener(this);

        new ReadCalendar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // UILApplication skips the lead form check on return to the foreground while this is the
        // current activity.
        UILApplication.setCurrentActivity(this);
    }

    /**
     * CreateCalendar calls this when the server has taken the sync date, which can be before its
     * own onPostExecute stores "hasData". Home sends the user to SyncFailure without "hasData", so
     * this screen moves on only once both have happened.
     */
    public void finishedSync() {
        syncFinished = true;
        goOnWhenSynced();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        goOnWhenSynced();
    }

    private void goOnWhenSynced() {
        if (syncFinished && prefs.contains("hasData")) {
            // As AutoLogin does: a tapped past-due task notification opens the task list.
            leave(DataManager.pushToPastDueTasks ? TaskActivity.class : Home.class);
        }
    }

    /**
     * Safe from any thread, and more than once: the parallel downloads can each fail.
     */
    public void syncFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                leave(SyncFailure.class);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // As on SyncFailure: the sync goes on, so Back only sends the app to the background.
        moveTaskToBack(true);
    }

    // Runs on the main thread only, so "left" needs no lock.
    private void leave(Class<?> next) {
        if (left) {
            return;
        }
        left = true;
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        prefs.edit().putBoolean("loadingSplashRunning", false).apply();
        startActivity(new Intent(this, next));
        finish();
    }
}
