/*
 * Holds process-wide state for the app and reacts when the whole app moves between foreground and
 * background. onCreate stores the application context in a static field that other classes read
 * through getAppContext, sets up the image loader, and registers both an activity lifecycle
 * callback and a Foreground listener. The lifecycle callbacks keep static visibility flags for
 * chat, lead-form and offline-capable screens, while setCurrentActivity records which activity is
 * current. onBecameForeground combines those flags, preference values and connectivity to log in
 * again with the saved token, send the user to OfflineActivity, or leave an offline-capable screen
 * alone, and then checks lead-form data.
 */
package com.lorrotia.erezmobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sjl.foreground.Foreground;

import leadForm.ClientLeadForms;
import leadForm.LeadFormList;
import leadForm.PinLockActivity;

import taskManager.activity.TaskActivity;
import taskManager.activity.TaskDetailActivity;
import taskManager.activity.TaskItemsActivity;

public class UILApplication extends Application implements Foreground.Listener {
    /**
     * Set in onCreate, so getAppContext returns null before that, and callers such as SyncReceiver
     * depend on onCreate having run.
     */
    private static Context context;
    /**
     * The lifecycle callbacks do not change this; it holds whatever setCurrentActivity last
     * received and may be null.
     */
    private static Activity currentActivity;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    private static Integer selectedIndex;
    private static boolean visitorsShowing;
    private static boolean offline;
    private static boolean syncoffline;
    private static Integer currentChatid;
    private static boolean clientChatVisible;
    private static boolean chatActivityVisible;
    /**
     * True while one of Clients, CalendarActivity or Reservations is between resume and stop;
     * onBecameForeground uses it to choose between its two login branches.
     */
    private static boolean offlineActivitesVisible;
    private static boolean leadFormVisible;
    public static ImageLoader imageLoader = null;


    /**
     * Flipped by the Foreground listener methods below and readable from any class.
     */
    public static boolean isInForeground = false;


    Foreground.Binding listenerBinding;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both ids start at -1, so their getters return a number rather than null before any
        // setter runs.
        currentChatid = selectedIndex = -1;
        this.registerActivityLifecycleCallbacks(new MyActivityLifecycleCallbacks());
        UILApplication.context = getApplicationContext();
        prefs = getSharedPreferences("userPrefs", MODE_PRIVATE);

        Foreground.init(this);
        editor = prefs.edit();
        // Registers this application for onBecameForeground and onBecameBackground, and keeps the
        // returned binding in a field.
        listenerBinding = Foreground.get(this).addListener(this);

        imageLoader = ImageLoader.getInstance(); // Get singleton instance
        // The image loader is a library singleton; it is initialised here with default settings
        // and also exposed through the static imageLoader field.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed in attachBaseContext, before onCreate, so that classes in
        // secondary dex files can load on older Android versions.
        MultiDex.install(this);
    }
    public static Context getAppContext() {
        return UILApplication.context;
    }


    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    public static Integer getSelectedIndex() {
        return selectedIndex;
    }

    public static void setSelectedIndex(Integer selIndex) {
        selectedIndex = selIndex;
    }



    /**
     * Writes a static flag through an instance method; when it is true, onBecameForeground skips
     * the automatic login.
     */
    public void setOffline(Boolean isOfflined) {
        offline = isOfflined;
    }

    public void setCurrentChatId(Integer id) {
        UILApplication.currentChatid = id;
    }

    public Integer getCurrentChatId() {
        return UILApplication.currentChatid;
    }

    /**
     * When true, onBecameForeground does not open OfflineActivity after connectivity is lost.
     */
    public void setSyncOffline(Boolean offline) {
        syncoffline = offline;
    }

    public boolean getChatActivityVisible() {
        return chatActivityVisible;
    }

    public void setVisitorsShowing(Boolean showing) {
        visitorsShowing = showing;
    }

    public boolean getVisitorsShowing() {
        return visitorsShowing;
    }

    public boolean getClientChatVisible() {
        return UILApplication.clientChatVisible;
    }

    public static boolean isLeadFormVisible() {
        return leadFormVisible;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }


    private static final class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.i("", "onActivityCreated:" + activity.getLocalClassName());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i("", "onActivityDestroyed:" + activity.getLocalClassName());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.i("", "onActivityPaused:" + activity.getLocalClassName());
            // Chat and lead-form flags are cleared on pause and set on resume, so they are true only
            // while that screen is interactive.
            if (activity instanceof ClientChat) {
                clientChatVisible = false;
            }
            if (activity instanceof ChatActivity) {
                chatActivityVisible = false;
            }
            if (activity instanceof ClientLeadForms || activity instanceof PinLockActivity) {
                leadFormVisible = false;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.i("", "onActivityResumed:" + activity.getLocalClassName());
            // Any of these three screens marks an offline-capable screen as visible; the flag is
            // cleared again only when one of them stops.
            if (activity instanceof Clients
                    || activity instanceof CalendarActivity
                    || activity instanceof Reservations) {
                offlineActivitesVisible = true;
            }
            if (activity instanceof ClientChat) {
                clientChatVisible = true;
            }
            if (activity instanceof ChatActivity) {
                chatActivityVisible = true;
            }
            if (activity instanceof ClientLeadForms
                    || activity instanceof PinLockActivity) {
                leadFormVisible = true;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.i("", "onActivitySaveInstanceState:" + activity.getLocalClassName());
        }

        @Override
        public void onActivityStarted(Activity activity) {

            Log.i("", "onActivityStarted:" + activity.getLocalClassName());
        }

        @Override
        public void onActivityStopped(Activity activity) {

            Log.i("", "onActivityStopped:" + activity.getLocalClassName());
            if (activity instanceof Clients
                    || activity instanceof CalendarActivity
                    || activity instanceof Reservations) {
                offlineActivitesVisible = false;
            }
            // Stopping a ClientChat screen leaves the flag on while the activity recorded as
            // current is still the instance that ClientChat.getInstance() returns.
            if (activity instanceof ClientChat) {
                Activity CurrentActivity = UILApplication.getCurrentActivity();
                if (CurrentActivity != ClientChat.getInstance())
                    clientChatVisible = false;
            }
            if (activity instanceof ChatActivity) {
                chatActivityVisible = false;
            }
        }
    }

    @Override
    public void onBecameForeground() {
        Log.i(Foreground.TAG , getClass().getName() + " became foreground");
        isInForeground = true;

        // The login and offline handling runs only once the preferences hold a hasData key;
        // without that key the method goes straight to the lead-form check.
        if (prefs.contains("hasData")) {
            // A null currentActivity fails every instanceof test here and so takes the else
            // branch.
            if (currentActivity instanceof LeadFormList
                    || currentActivity instanceof ClientLeadForms
                    || currentActivity instanceof Clients
                    || currentActivity instanceof CalendarActivity
                    || currentActivity instanceof Reservations
                    || currentActivity instanceof TaskActivity
                    || currentActivity instanceof TaskItemsActivity
                    || currentActivity instanceof TaskDetailActivity) {
                //Don't Autologin because this is their offline page
            } else {
                final AutoLogin autoLogin = new AutoLogin();
                final Connectivity connectivity = new Connectivity(this);

                // When no offline-capable screen is visible, a successful login also refreshes a
                // chat screen that was showing, and losing connectivity redirects to
                // OfflineActivity.
                if (!offlineActivitesVisible) {
                    try {
                        if (connectivity.amOnline()) {
                            // Login is skipped while the loading splash reports itself running or
                            // the app has been marked offline; the token defaults to an empty
                            // string when none is saved.
                            if (!prefs.getBoolean("loadingSplashRunning", false) && !offline) {
                                autoLogin.autoLogin(prefs.getString("AuthToken", ""));
                                if (currentActivity instanceof ChatActivity) {
                                    chatActivityVisible = true;
                                    ChatActivity.getInstance().adapter.notifyDataSetChanged();
                                } else if (currentActivity instanceof ClientChat) {
                                    clientChatVisible = true;
                                    DataManager.agentChatLoad(currentActivity, 0);
                                }
                            }
                        } else {
                            if (!offlineActivitesVisible && !syncoffline) {
                                Intent it = new Intent(this, OfflineActivity.class);
                                // NEW_TASK lets the application-level startActivity call below
                                // launch an activity from a non-activity context, and NO_ANIMATION
                                // suppresses the transition.
                                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                Log.d("CURRENT = ", getCurrentActivity().toString());

                                if (currentActivity instanceof ChatActivity) {
                                    // Records the screen being left under whichActivity as
                                    // chatActivity, clientChat or home, and applies it before
                                    // OfflineActivity starts.
                                    editor.putString("whichActivity", "chatActivity");
                                } else if (currentActivity instanceof ClientChat) {
                                    editor.putString("whichActivity", "clientChat");
                                } else {
                                    editor.putString("whichActivity", "home");
                                }

                                editor.apply();

                                currentActivity.getApplication().startActivity(it);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception in the connectivity check, login or redirect is logged and
                        // dropped, so the lead-form check below still runs.
                        Log.d("EXCEPTION = ", e.toString());
                    }
                } else {
                    // With an offline-capable screen visible, only the login is attempted, under
                    // the same splash and offline conditions, and the chat screens are not
                    // refreshed.
                    if (connectivity.amOnline()) {
                        if (!prefs.getBoolean("loadingSplashRunning", false) && !offline) {
                            autoLogin.autoLogin(prefs.getString("AuthToken", ""));
                        }
                    } else {
                        if (!offlineActivitesVisible && !syncoffline) {
                            Intent it = new Intent(this, OfflineActivity.class);
                            it.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                            if (currentActivity instanceof ChatActivity) {
                                editor.putString("whichActivity", "chatActivity");
                            } else if (currentActivity instanceof ClientChat) {
                                editor.putString("whichActivity", "clientChat");
                            } else {
                                editor.putString("whichActivity", "home");
                            }

                            editor.apply();

                            startActivity(it);

                        }
                    }
                }
            }

        }
        // Runs whether or not hasData exists, but not while the loading splash, the sync-failure
        // screen or the lead-form list is current, and only when online.
        if (currentActivity != LoadingSplash.getInstance() && currentActivity
                != SyncFailure.getInstance()&& !(currentActivity instanceof LeadFormList)) {
            final Connectivity connectivity = new Connectivity(this);
            if (connectivity.amOnline()) {
                DataManager.checkLeadFormData(getCurrentActivity());
            }
        }
    }

    @Override
    public void onBecameBackground() {

        Log.i(Foreground.TAG , getClass().getName() + " went background");
        isInForeground = false;

    }

    /**
     * Shows a short toast through the application context, so it can be called without an activity
     * but needs onCreate to have run.
     */
    public static void makeDebugToast(String message) {
        Toast.makeText(UILApplication.getAppContext(), message,
                Toast.LENGTH_SHORT).show();
    }
}
