/*
 * Asks the server to log this device in again by its device ID and, on a "success" result, saves
 * the agent details and session ID in the "userPrefs" preferences and opens the next screen. The
 * screen depends on four flags that the caller sets before calling autoLogin, because both Volley
 * callbacks read them only when the reply arrives. doSync or fromFailedStart lead to the loading
 * splash, fromSplashScreen leads to the task or home screen after an FCM token check, and
 * fromOffline only marks the open offline screen. Network and server errors go to the sync failure
 * screen or the offline screen, chosen by the same flags. The callbacks share the prefs, editor
 * and session snapshot loaded at the start of autoLogin.
 */
package com.lorrotia.erezmobile;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import taskManager.activity.TaskActivity;

public class AutoLogin {

    /**
     * These are mode flags set by the caller. On success, doSync and fromFailedStart are checked
     * first, then fromSplashScreen, then fromOffline, so only the first true one takes effect.
     */
    public Boolean fromSplashScreen = false;
    Boolean doSync = false;
    Boolean fromFailedStart = false;
    Boolean fromOffline = false;
    /**
     * Set true when a successful reply starts the loading splash, or when the calendar scan finds
     * its calendar. Set false when a doSync request fails; the fromFailedStart error path leaves
     * it unchanged.
     */
    Boolean autoLoginSuccess = false;

    /**
     * Loaded in autoLogin and then used by the response listener, the token callbacks and
     * getHeaders, so autoLogin must run before any of them.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Filled by checkForErezCalendar with the _ID of the matching calendar.
     */
    Long calendarID;
    /**
     * The session ID stored before the request. It is compared with the server's session_id to
     * tell a new session from the same one.
     */
    String sessID;
    /**
     * Read from preferences only to be printed in the same-session log block.
     */
    String regId;

    /**
     * Holds the "result" field of the last reply and stays empty until a reply parses.
     */
    String autoLoginResult = "";

    /**
     * State comes from the flags assigned after construction, not from arguments.
     */
    public AutoLogin() {
    }

    /**
     * Queues one asynchronous GET and returns at once; all routing happens later in the Volley
     * listeners.
     */
    public void autoLogin(String deviceID)
    {
        // The device ID is appended unencoded as the last path segment.
        String URL = BuildConfig.BASEURL + "main/autoLogin/" + deviceID;
        Log.d("URL = ", BuildConfig.BASEURL + "main/autoLogin/[hidden]");


        //GET PREFERENCES
        prefs = UILApplication.getAppContext().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        // One editor serves every write in this class. Each apply() makes the pending puts visible
        // in memory at once and writes them to disk in the background.
        editor = prefs.edit();

        // The snapshot is taken now, so a reply that arrives after another code path changed
        // SessionId is still compared with this older value.
        sessID = prefs.getString("SessionId", "");
        regId = prefs.getString("registration_id", "");

        // The queue is shared through the VolleyManager singleton rather than created per call.
        RequestQueue requestQueue = VolleyManager.getInstance().getRequestQueue();

        StringRequest stringRequest = new StringRequest
                (Request.Method.GET, URL, new com.android.volley.Response.Listener<String>() {


                    @Override
                    public void onResponse(String response) {

                        System.out.println("RESPONSE = [hidden]");

                        // Set before parsing, so it becomes true for every HTTP success, even when
                        // the result isn't "success" or the body fails to parse.
                        DataManager.fromAutoLogin = true;

                        try {

                            JSONObject jsonResponse = new JSONObject(response);
                            // A missing "result" key throws JSONException, which the catch below
                            // only prints, so nothing is stored and no screen opens.
                            autoLoginResult = jsonResponse.getString("result");

                            // Any other result, such as "failure", ends here with no navigation
                            // and no error screen, because the error listener runs only for
                            // transport or HTTP errors.
                            if(autoLoginResult.equals("success")) {

                                // login_info carries JSON as text, so it is parsed a second time
                                // into its own object.
                                String loginInfo = jsonResponse.getString("login_info");

                                //Parsing json object

                                Log.d("Server Response:", "result = " + autoLoginResult);
                                JSONObject o = new JSONObject(loginInfo);

                                // Each getString throws JSONException when its key is missing, so
                                // one absent field skips every preference write below. An explicit
                                // JSON null comes back as the text "null".
                                String sessionID = o.getString("session_id");
                                String auth_token = o.getString("auth_token");
                                String websiteUrl = o.getString("website_url");
                                String agentId = o.getString("agent_id");
                                String leadFormPin = o.getString("lead_form_pin");
                                String agentFirstName = o.getString("agent_first_name");
                                String agentLastName = o.getString("agent_last_name");
                                String taskType = o.getString("task_type");
                                String taskPriority = o.getString("task_priority");

                                editor.putString("leadFormPin", leadFormPin);
                                editor.putString("websiteUrl", websiteUrl);
                                editor.putString("agentId", agentId);
                                // The first and last names are joined with one space, so "Ana" and
                                // "Ruiz" give "Ana Ruiz".
                                editor.putString("agentName", agentFirstName + " " + agentLastName);
                                editor.putString("taskType", taskType);
                                editor.putString("taskPriority", taskPriority);
                                // These profile values are saved whether or not the session
                                // changed.
                                editor.apply();


                                //IF SESSION IS DIFFERENT THAN PREVIOUS
                                if (!sessID.equals(sessionID)) {

                                    //UPDATE SESSION
                                    editor.putString("SessionId", sessionID);
                                    // Saved before any screen opens, so the next request's Cookie
                                    // header and later screens see the new session.
                                    editor.apply();


                                    // Sync callers win over fromSplashScreen: with doSync and
                                    // fromSplashScreen both true, only the loading splash opens
                                    // and no token check runs.
                                    if (doSync || fromFailedStart) {
                                        autoLoginSuccess = true;
                                        //SYNC
                                        Intent syncIntent = new Intent(UILApplication.getAppContext(), LoadingSplash.class);
                                        // NEW_TASK is required because the activity is started
                                        // from the application context, not from an activity.
                                        syncIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        UILApplication.getAppContext().startActivity(syncIntent);
                                    }

                                    else if (fromSplashScreen) {

                                        // getToken completes later and the screen below opens
                                        // without waiting, so registration may finish after the
                                        // home or task screen is already showing.
                                        FirebaseMessaging.getInstance().getToken()
                                                .addOnCompleteListener(new OnCompleteListener<String>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<String> task) {
                                                        // A failed token fetch skips registration, but the
                                                        // screen still opens.
                                                        if (!task.isSuccessful()) {
                                                            return;
                                                        }
                                                        // Get new FCM registration token
                                                        String token = task.getResult();
                                                        if (prefs.getString("fcmToken", "") == null) {
                                                            editor.putString("fcmToken", token);
                                                            editor.apply();
                                                            //UPDATE TOKEN
                                                            DataManager.registerFCM(token);
                                                        } else {

                                                            Log.e("TOKEN IN = ", prefs.getString("fcmToken", ""));
                                                            // Registers with DataManager only when the fetched
                                                            // token differs from the stored one, so a repeat
                                                            // login with an unchanged token sends nothing.
                                                            if (!token.equals(prefs.getString("fcmToken", ""))) {

                                                                editor.putString("fcmToken", token);
                                                                editor.apply();
                                                                //UPDATE TOKEN
                                                                DataManager.registerFCM(token);
                                                            }
                                                            else
                                                                return;
                                                        }

                                                    }
                                                });

                                        //GO TO HOME SCREEN

                                        Intent homeIntent;

                                        // pushToPastDueTasks opens the task list instead of home.
                                        // Only the home branch records "home" as whichActivity.
                                        if(DataManager.pushToPastDueTasks)
                                        {
                                            homeIntent = new Intent(UILApplication.getAppContext(), TaskActivity.class);
                                            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                        } else
                                        {
                                            homeIntent = new Intent(UILApplication.getAppContext(), Home.class);
                                            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            editor.putString("whichActivity", "home");
                                            editor.apply();
                                        }

                                        UILApplication.getAppContext().startActivity(homeIntent);

                                    }
                                    else if (fromOffline) {
                                        // A fromOffline caller must have an OfflineActivity
                                        // instance alive, because its flag is set directly on that
                                        // instance.
                                        OfflineActivity.getInstance().offlineSuccess = true;

                                    }

                                }

                                //IF SESSION IS SAME AS PREVIOUS, JUST
                                //MAKE SURE TOKEN IS THE SAME AS WELL
                                else {


                                    // Routes the same way as the new-session branch, without the
                                    // session write.
                                    if (doSync || fromFailedStart) {
                                        autoLoginSuccess = true;
                                        //SYNC
                                        Intent syncIntent = new Intent(UILApplication.getAppContext(), LoadingSplash.class);
                                        syncIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        UILApplication.getAppContext().startActivity(syncIntent);
                                    }

                                    else if (fromSplashScreen) {

                                        try {
                                            FirebaseMessaging.getInstance().getToken()
                                                    .addOnCompleteListener(new OnCompleteListener<String>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<String> task) {
                                                            if (!task.isSuccessful()) {
                                                                return;
                                                            }
                                                            // Get new FCM registration token
                                                            String token = task.getResult();
                                                            if (prefs.getString("fcmToken", "") == null) {
                                                                editor.putString("fcmToken", token);
                                                                editor.apply();
                                                                //UPDATE TOKEN
                                                                DataManager.registerFCM(token);
                                                            } else {

                                                                Log.e("TOKEN IN = ", prefs.getString("fcmToken", ""));
                                                                if (!token.equals(prefs.getString("fcmToken", ""))) {

                                                                    editor.putString("fcmToken", token);
                                                                    editor.apply();
                                                                    //UPDATE TOKEN
                                                                    DataManager.registerFCM(token);
                                                                }
                                                                else
                                                                    return;
                                                            }

                                                        }
                                                    });
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        Intent homeIntent;

                                        // Here each case starts its own screen, which has the same
                                        // effect as the single start in the new-session branch.
                                        if(DataManager.pushToPastDueTasks)
                                        {
                                            homeIntent = new Intent(UILApplication.getAppContext(), TaskActivity.class);
                                            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            UILApplication.getAppContext().startActivity(homeIntent);

                                        } else
                                        {
                                            homeIntent = new Intent(UILApplication.getAppContext(), Home.class);
                                            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            UILApplication.getAppContext().startActivity(homeIntent);
                                            editor.putString("whichActivity", "home");
                                            editor.apply();
                                        }

                                    }
                                    else if (fromOffline) {

                                        try {
                                            OfflineActivity.getInstance().offlineSuccess = true;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }

                                    // This log block prints only on the same-session path.
                                    System.out.println("***********************************************");
                                    System.out.println("NO CHANGE IN SESSION ID");
                                    System.out.println("AUTH TOKEN = [hidden]");
                                    System.out.println("SESSION ID = [hidden]");
                                    System.out.println("TOKEN = " + regId);
                                    System.out.println("***********************************************");

                                }
                            }

                        }catch (JSONException e) {
                            // Parse errors are only printed, and the user stays on the current
                            // screen with no feedback.
                            e.printStackTrace();
                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Null when no HTTP reply came back at all, as with a timeout or no
                        // connection.
                        NetworkResponse networkResponse = error.networkResponse;

                        //No response received from the server
                        if (networkResponse == null) {

                            // An exact class test, so only a plain TimeoutError matches. Other
                            // no-reply errors skip the doSync check and go straight to offline
                            // handling.
                            if(error.getClass().equals(TimeoutError.class)) {

                                //WILL TAKE THEM TO THE SYNC FAILURE SCREEN ALLOWING THEM TO LOGIN
                                //TO CP MAXX AGAIN (MANUALLY)
                                if (doSync) {
                                    // Only a doSync timeout reaches the sync failure screen;
                                    // fromFailedStart and fromSplashScreen timeouts go to offline
                                    // handling.
                                    autoLoginSuccess = false;
                                    Intent syncIntent = new Intent(UILApplication.getAppContext(), SyncFailure.class);
                                    syncIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    UILApplication.getAppContext().startActivity(syncIntent);
                                }
                                else {

                                    //TAKE THEM TO OFFLINE HOME
                                    if (OfflineActivity.getInstance() == null) {

                                        // Opened only when no OfflineActivity instance exists;
                                        // otherwise the existing one is marked failed instead of a
                                        // second copy being started.
                                        Intent offlinehome = new Intent(UILApplication.getAppContext(), OfflineActivity.class);
                                        // The "timeout" extra is set on both no-reply paths,
                                        // including the non-timeout path below.
                                        offlinehome.putExtra("timeout", true);
                                        editor.putString("whichActivity", "home");
                                        editor.apply();
                                        offlinehome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        offlinehome.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        UILApplication.getAppContext().startActivity(offlinehome);

                                    }
                                    else
                                        OfflineActivity.getInstance().offlineSuccess = false;
                                }
                            }
                            else {


                                // Non-timeout no-reply errors are handled this way whatever the
                                // flags are.
                                if (OfflineActivity.getInstance() == null) {

                                    Intent offlinehome = new Intent(UILApplication.getAppContext(), OfflineActivity.class);
                                    offlinehome.putExtra("timeout", true);
                                    editor.putString("whichActivity", "home");
                                    editor.apply();
                                    offlinehome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    offlinehome.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    UILApplication.getAppContext().startActivity(offlinehome);

                                }
                                else
                                    OfflineActivity.getInstance().offlineSuccess = false;


                            }
                        }

                        //Server returned an error response
                        else {

                            //IF IT FAILED FROM OFFLINE HOME
                            if (fromOffline) {
                                // Server errors check fromOffline, then doSync, then
                                // fromFailedStart, so fromOffline wins when several flags are set.
                                // This case also needs a live OfflineActivity.
                                OfflineActivity.getInstance().offlineSuccess = false;
                            }

                            //WILL TAKE THEM TO THE SYNC FAILURE SCREEN ALLOWING THEM TO LOGIN
                            //TO CP MAXX AGAIN (MANUALLY)
                            else if (doSync) {
                                autoLoginSuccess = false;
                                Intent syncIntent = new Intent(UILApplication.getAppContext(), SyncFailure.class);
                                syncIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                UILApplication.getAppContext().startActivity(syncIntent);
                            }
                            else if (!fromFailedStart) {

                                //TAKE THEM TO OFFLINE HOME
                                Intent offlinehome = new Intent(UILApplication.getAppContext(), OfflineActivity.class);
                                // Reached only when none of fromOffline, doSync or fromFailedStart
                                // is set. Unlike the no-reply path, it opens OfflineActivity
                                // without checking for an instance and without the "timeout"
                                // extra.
                                offlinehome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                offlinehome.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                editor.putString("whichActivity", "home");
                                editor.apply();
                                UILApplication.getAppContext().startActivity(offlinehome);
                            }
                            //IF AUTO LOGIN FAILED FROM ERROR
                            //SINCE IT WASN'T SUCCESSFUL, WE MUST DISPLAY THE SYNC FAILURE VIEW
                            //SO SYNC CAN BE COMPLETED AFTER USER MANUALLY SIGNS IN
                            else if (fromFailedStart) {
                                // autoLoginSuccess is left as it was here, unlike in the doSync
                                // case.
                                Intent syncIntent = new Intent(UILApplication.getAppContext(), SyncFailure.class);
                                syncIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                UILApplication.getAppContext().startActivity(syncIntent);
                            }

                        }

                    }

                }) {
            // Called when the request is sent, so these headers carry the session id stored before
            // this response arrives.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // AuthToken is read from preferences, which autoLogin itself never writes; if the
                // key is absent, the header is sent empty.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("AuthToken", prefs.getString("AuthToken", ""));
                // With no stored session, the cookie becomes "PHPSESSID=" with an empty value.
                headers.put("Cookie", "PHPSESSID=" + prefs.getString("SessionId", ""));
                return headers;
            }

        };

        //30 second timeout, no retries
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0.0f));
        // Adding request to request queue
        requestQueue.add(stringRequest);

    }

    /**
     * Scans the device calendars for one whose display name equals the literal below. On a match
     * it stores that calendar's ID, sets autoLoginSuccess, opens the loading splash and saves
     * eREZCheck as true.
     */
    private void checkForErezCalendar() {

        String[] FIELDS = {CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};

        ContentResolver contentResolver = UILApplication.getAppContext().getContentResolver();
        // This is the same URI as CalendarContract.Calendars.CONTENT_URI.
        Uri uri = Uri.parse("content://com.android.calendar/calendars");

        Cursor cursor = contentResolver.query(uri, FIELDS, null, null, null);

        try {
            // Every match opens the loading splash, so two calendars with that name start it twice
            // and leave calendarID at the last one.
            while (cursor.moveToNext()) {
                // _ID is read as text and converted; a non-numeric value throws
                // NumberFormatException, and the catch below ends the scan.
                Long id = Long.valueOf(cursor.getString(0));
                String name = cursor.getString(1);

                System.out.println("Id: " + id + " Display Name: " + name);

                if(name.equals("eREZ Mobile"))
                {
                    this.calendarID = id;

                    Log.e("EREZ CAL # = ", String.valueOf(calendarID));

                    autoLoginSuccess = true;
                    //GO TO LOADING SPLASH SCREEN
                    Intent loadIntent = new Intent(UILApplication.getAppContext(), LoadingSplash.class);
                    loadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    UILApplication.getAppContext().startActivity(loadIntent);

                    //SAVE IN PREFERENCES
                    editor.putBoolean("eREZCheck", true);
                    editor.apply();

                }
            }
            cursor.close();

        } catch (Exception e) {

        }

    }

}
