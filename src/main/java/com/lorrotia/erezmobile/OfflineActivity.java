/*
 * Runs the offline hub screen that stands in while the app has no connection. Creating it flags
 * the application offline, and destroying it clears that flag; it also locks the sliding menu,
 * hides the action bar and reads the last recorded screen from the "whichActivity" preference. Its
 * retry button waits one second, checks connectivity and starts an auto-login. Two seconds later,
 * if the device is still online and offlineSuccess is true, it refreshes or reopens the recorded
 * screen, clears that preference and closes itself. The other buttons open locally stored screens,
 * each setting the application's selected index first.
 */
package com.lorrotia.erezmobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.quametia.loadingbutton.LoadingButton;

import leadForm.LeadFormList;

import taskManager.activity.TaskActivity;

public class OfflineActivity extends BaseActivity {

    SharedPreferences prefs;

    ActionBar actionBar;
    SharedPreferences.Editor editor;
    static OfflineActivity instance;
    Connectivity connectivity;

    /**
     * Read from the launching intent's "timeout" extra in onCreate and reset to false when back is
     * pressed.
     */
    Boolean fromAutoLogin = false;

    LoadingButton retry;

    /**
     * Name of the screen to refresh after a successful retry; each name is matched by one case of
     * the switch in retry.
     */
    String whichActivity;

    /**
     * Only read by the second delayed check in retry: unless it is true by then, the retry just
     * stops the spinner and can be tapped again.
     */
    Boolean offlineSuccess = false;

    /**
     * Returns the hub last created or resumed, the one the user is on, or null once that hub is
     * destroyed.
     */
    public static OfflineActivity getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero for both animation resources turns off the transition, so the hub replaces the
        // previous screen without animating.
        overridePendingTransition(0,0);

        ((UILApplication) this.getApplication()).setOffline(true);
        // Disable touch on the sliding menu
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        connectivity = new Connectivity(getApplicationContext());
        // Published for getInstance here and again in onResume; onDestroy clears it only if it is
        // still this hub.
        instance = this;

        prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        editor = prefs.edit();

        offlineSuccess = false;

        setContentView(R.layout.offline_activity);
        // Without a "hasData" key there is nothing stored to browse offline, so the sync-failure
        // screen is launched as a new task from the application context; the rest of onCreate
        // still runs and builds the hub.
        if(prefs.contains("hasData") == false) {
            Intent moveToLoginPage = new Intent(UILApplication.getAppContext(), SyncFailure.class);
            moveToLoginPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UILApplication.getAppContext().startActivity(moveToLoginPage);

        }

        retry = findViewById(R.id.offlineBtn);
        retry.setAnimationInDirection(1);
        retry.setText("Try Again");
        retry.setLoadingText("One moment.....");
        retry.setBackgroundColor(getResources().getColor(R.color.button_blue));

        // whichActivity stays null when no screen was recorded, and retry then treats it as "home".
        if(prefs.getString("whichActivity", "").equals("") == false){
            whichActivity = prefs.getString("whichActivity", "");
        }

        try{
            // getExtras() returns null when the intent has no extras, and the exception that
            // follows is swallowed, so fromAutoLogin stays false, as it also does when the
            // "timeout" key is absent.
            fromAutoLogin = getIntent().getExtras().getBoolean("timeout");
        }catch(Exception e){

        }


        actionBar = getSupportActionBar();
        actionBar.hide();

    }

    /**
     * Click handler for the retry button: the view is cast to LoadingButton, and its spinner is
     * stopped on every path that does not succeed (offline at either check, or offlineSuccess
     * still false).
     */
    public void retry(final View view) {
        ((LoadingButton) view).showLoading();


        // The Thread object is used only as a Runnable: the Handler runs its run() on this
        // thread's looper after 1000 ms, and no new thread starts. The inner check fires 2000 ms
        // after that, so a retry takes about three seconds.
        new Handler().postDelayed(new Thread() {
            @Override
            public void run() {
                if(connectivity.amOnline()){

                    // Tests only whether the key exists. A stored false, which ReadCalendar writes
                    // when lead forms fail to load, still takes the fromOffline path, and only a
                    // device that never stored the key asks for a full doSync.
                    if(prefs.contains("dataSynced")){
                        AutoLogin autoLogin = new AutoLogin();
                        autoLogin.fromOffline = true;
                        autoLogin.autoLogin(prefs.getString("AuthToken", ""));
                    }else{
                        AutoLogin autoLogin = new AutoLogin();
                        autoLogin.doSync = true;
                        autoLogin.autoLogin(prefs.getString("AuthToken", ""));
                    }

                        System.out.println("GETACT = " + whichActivity);

                        new Handler().postDelayed(new Thread() {
                            @Override
                            public void run() {

                                System.out.println("OFFLINE SUCCESS = " + offlineSuccess);


                                // Connectivity is checked again because the link may have dropped
                                // during the two-second wait.
                                if(connectivity.amOnline()){


                                if(offlineSuccess){

                                    if(whichActivity == null){
                                        whichActivity = "home";
                                    }


                                    // Each case refreshes the screen the app was on when it went
                                    // offline, mostly by calling loadWebView on that screen's
                                    // current instance. A name with no case falls to default,
                                    // which does nothing, and the hub still closes.
                                    switch (whichActivity){

                                        case "home":
                                            // Without a "formExit" mark, a live Home is reloaded
                                            // in place and a new Home is started only when none
                                            // exists. With the mark, Home is always started afresh
                                            // and the mark is removed.
                                            if(prefs.contains("formExit") == false) {
                                                if (Home.getInstance() != null) {
                                                    Home.getInstance().loadWebView();
                                                } else {
                                                    Intent intent = new Intent(OfflineActivity.this, Home.class);
                                                    startActivity(intent);
                                                }
                                            }else{
                                                Intent intent = new Intent(OfflineActivity.this, Home.class);
                                                startActivity(intent);
                                                editor.remove("formExit");
                                                editor.apply();
                                            }
                                                break;
                                            
                                        case "addClient":

                                                AddClient.getInstance().loadWebView();


                                                break;
                                            
                                        case "clientDetails":

                                                ClientDetails.getInstance().loadWebView();

                                                break;
                                            
                                        case "cphub":

                                                CPHub.getInstance().loadWebView();

                                                break;
                                            

                                        case "fac":

                                                FindACruise.getInstance().loadWebView();

                                                break;
                                            
                                        case "clientChat":

                                                DataManager.agentChatLoad(OfflineActivity.this, 0);

                                                break;

                                        case "chatActivity":

                                                // The chat screen only redraws its list from the
                                                // adapter's current data; nothing is fetched here.
                                                ChatActivity.getInstance().adapter.notifyDataSetChanged();

                                            break;
                                            
                                        case "additionalSections":

                                                AdditionalSections.getInstance().loadWebView();

                                                break;

                                        case "reservationDetails":

                                                ReservationDetails.getInstance().loadWebView();

                                                break;

                                        default:

                                                break;
                                    }

                                    // Storing an empty string makes the next hub leave
                                    // whichActivity null, which the switch above then treats as
                                    // "home".
                                    OfflineActivity.this.finish();
                                    editor.putString("whichActivity", "");
                                    editor.apply();

                                }else{
                                    ((LoadingButton) view).stopLoading();
                                }
                            }else{
                                ((LoadingButton) view).stopLoading();
                            }

                            }
                        }, 2000);

                }else{
                    ((LoadingButton) view).stopLoading();
                }
            }
        }, 1000);
    }

    /**
     * Each offline button sets the application's selected index before starting its screen from
     * the application context: 1 clients, 2 reservations, 3 calendar, 4 lead forms, 5 tasks.
     */
    public void loadClientsOffline(View v){
        Intent intent = new Intent(getApplicationContext(), Clients.class);
        UILApplication.setSelectedIndex(1);
        startActivity(intent);
    }

    public void loadReservationsOffline(View v){
        Intent intent = new Intent(getApplicationContext(), Reservations.class);
        UILApplication.setSelectedIndex(2);
        startActivity(intent);
    }

    public void loadCalendarOffline(View v){
        Intent intent = new Intent(getApplicationContext(), CalendarActivity.class);
        UILApplication.setSelectedIndex(3);
        startActivity(intent);
    }

    public void loadClientLeadOffline(View v){
        Intent intent = new Intent(getApplicationContext(), LeadFormList.class);
        UILApplication.setSelectedIndex(4);
        // The extra's value equals its key; it marks the lead form list as opened from the offline
        // hub.
        intent.putExtra("loadedFromOffline", "loadedFromOffline");
        startActivity(intent);
    }

    public void loadTaskOffline(View v){
        Intent intent = new Intent(getApplicationContext(), TaskActivity.class);
        UILApplication.setSelectedIndex(5);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing, so back never returns to
        // the screen that went offline while the hub is up. fromAutoLogin is reset before the hub
        // is shown again.
        moveTaskToBack(true);
        fromAutoLogin = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Republished on each resume so getInstance names the hub in front, even after another hub
        // was created and destroyed in between.
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((UILApplication) this.getApplication()).setOffline(false);
        // Only this hub's own reference is cleared, so a newer hub that has already published
        // itself stays reachable. The offline flag above is cleared in every case.
        if (instance == this) {
            instance = null;
        }
    }
}
