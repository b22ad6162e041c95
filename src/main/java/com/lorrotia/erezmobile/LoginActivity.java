/*
 * Drives the sign-in screen: a click checks the email and password, sends them in a GET request
 * through the shared Volley queue, and arms a delayed runnable that decides what the screen does
 * next. handleLogin parses the JSON reply, stores the agent's session and profile values in the
 * "userPrefs" preferences, schedules a repeating sync alarm, and deletes the local lead form and
 * task databases when their first stored row carries another agent's id. The runnable reads the
 * successResponse flag that handleLogin sets. On success it asks for runtime permissions on
 * Android 6.0 and later, then opens LoadingSplash, which also refreshes the stored push messaging
 * token.
 */
package com.lorrotia.erezmobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.quametia.loadingbutton.LoadingButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shows a loading state while a login is in flight; its text and colour switch to a red
     * failure state for two seconds when a login fails.
     */
    LoadingButton loginBtn;
    EditText emailTextField, passwordTextField;
    SweetAlertDialog pDialog;
    private SweetAlertDialog pDialog1;
    ActionBar actionBar;
    Connectivity connectivity;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Requested together at runtime by getUserPermissions, only on API 23 (M) and later, where
     * dangerous permissions must be granted while the app runs.
     */
    String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"};
    private Handler loginHandler, btnHandler;
    /**
     * Written by handleLogin when the server answers "success" and read by the runnable r to
     * choose between continuing and showing a failure.
     */
    private Boolean successResponse;
    /**
     * Outcome runnable built in onClick; it is posted on btnHandler and cancelled by
     * startLoadingSplash and by a rejected login.
     */
    private Runnable r;
    Calendar alarmCalendar;
    AlarmManager alarmManager;
    /**
     * Built once in onCreate with request code 1001; because every schedule in setSyncOptions uses
     * this same PendingIntent, AlarmManager replaces any earlier sync alarm instead of adding a
     * second one.
     */
    PendingIntent pendingIntent;
    Intent alarmIntent;
    /**
     * Set in onCreate, so getInstance returns the most recently created login screen, or null
     * before any has been created.
     */
    static LoginActivity instance;

    public static LoginActivity getInstance(){
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Captures the moment the screen is created; setSyncOptions builds its own fresh Calendar
        // instead of using this one.
        alarmCalendar = Calendar.getInstance();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        overridePendingTransition(0, 0);
        successResponse = false;

        // Keeps the soft keyboard closed when the screen opens, even though the email field could
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        connectivity = new Connectivity(getApplicationContext());

        instance = this;

        prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        editor = prefs.edit();

        actionBar = getSupportActionBar();

        // The login layout draws its own header, so the support action bar is hidden.
        actionBar.hide();

        final LinearLayout layout = findViewById(R.id.loginScreen);
        final RelativeLayout loginBtnContainer = findViewById(R.id.loginBtnContainer);

        // The container holding the login button is hidden here; nothing in this class makes it
        // visible again.
        loginBtnContainer.setVisibility(View.GONE);


        // A tap anywhere on the background closes the keyboard; returning false leaves the touch
        // unconsumed, so other handlers can still react to it.
        layout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                hideKeyboard(view);
                return false;
            }

        });

        emailTextField = findViewById(R.id.emailTextField);
        passwordTextField = findViewById(R.id.passwordTextField);

        loginBtn = findViewById(R.id.loginBtn);
        loginBtn.setAnimationInDirection(1);
        loginBtn.setText("Login to CP Maxx");
        loginBtn.setLoadingText("One moment....");
        loginBtn.setBackgroundColor(getResources().getColor(R.color.loginButton));
        loginBtn.setOnClickListener(this);

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Each scheduled sync is delivered as a broadcast to SyncReceiver.
        alarmIntent = new Intent(this, SyncReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(this, 1001, alarmIntent, PendingIntent.FLAG_IMMUTABLE);

    }

    /**
     * Layout click handler that fills both fields with a fixed demo account, so a login can be
     * tried without typing.
     */
    public void johnClicked(View v){
        emailTextField.setText("agent.one@demo-travel.example");
        passwordTextField.setText("TEST_PASSWORD");
    }

    public void michaelClicked(View v){
        emailTextField.setText("agent.two@demo-travel.example");
        passwordTextField.setText("TEST_PASSWORD");
    }

    public void nancyClicked(View v){
        emailTextField.setText("agent.three@demo-travel.example");
        passwordTextField.setText("TEST_PASSWORD");
    }

    @Override
    public void onClick(View view) {

        // A request is sent only when the device is online, the email passes isEmailValid and the
        // trimmed password is not empty; the other branches report the first failed check.
        if(connectivity.amOnline() && isEmailValid(emailTextField.getText().toString()) && passwordTextField.getText().toString().trim().length() > 0) {
            ((LoadingButton) view).showLoading();

            // The request runs asynchronously, so the outcome runnable below is what moves the
            // screen on, not this call.
            startLoginProcess();

            btnHandler = new Handler();
            r = new Runnable() {
                @Override
                public void run() {
                    // If no reply has arrived after 7 seconds, or the reply was not handled as a
                    // success, successResponse is still false and the failure branch runs, so a
                    // network error, which is only logged, still ends in a visible failure.
                    if(successResponse){
                        // Runtime permission prompts exist only from API 23, so older devices go
                        // straight to the splash screen.
                        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            getUserPermissions();
                        } else {
                            startLoadingSplash();
                        }
                    } else {
                        loginBtn.stopLoading();
                        loginBtn.setText("Login Failed");
                        loginBtn.setBackgroundColor(getResources().getColor(R.color.red));


                        loginHandler = new Handler();

                        // Resets the button to its normal label and colour two seconds after the
                        // failure message appears.
                        loginHandler.postDelayed(new Runnable() {
                            public void run() {
                                loginBtn.setText("Login to CP Maxx");
                                loginBtn.setBackgroundColor(getResources().getColor(R.color.loginButton));
                            }
                        }, 2000);
                    }
                }
            };

            // Acts as a time limit for the request; handleLogin either posts r again on success or
            // removes it when the server rejects the login.
            btnHandler.postDelayed(r, 7000);

        } else if (!connectivity.amOnline()) {
            // Non-cancelable warning dialog shown when the device reports no connection; no
            // request is made.
            pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            pDialog.setTitleText("No Internet Connection Detected!");
            pDialog.setContentText("Please check your settings and try again.");
            pDialog.setCancelable(false);
            pDialog.show();
        } else {
            // Reached when online but the email format or password check fails; the loading
            // animation was never started, so only the label and colour change.
            loginBtn.setText("Login Failed");
            loginBtn.setBackgroundColor(getResources().getColor(R.color.red));


            loginHandler = new Handler();

            loginHandler.postDelayed(new Runnable() {
                public void run() {
                    loginBtn.setText("Login to CP Maxx");
                    loginBtn.setBackgroundColor(getResources().getColor(R.color.loginButton));
                }
            }, 2000);
        }

    }

    public void startLoginProcess() {

        // The email and password travel as path segments; only the password goes through encode,
        // which percent-escapes characters such as '/' that would otherwise split the path.
        String url = "https://api.travel-portal.example/main/login/" + emailTextField.getText().toString() + "/" + encode(passwordTextField.getText().toString());

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Volley delivers the response on the main thread, so handleLogin can
                        // update views directly.
                        handleLogin(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Errors are only logged; the pending 7-second runnable then reports the
                        // failure.
                        Log.e("ERROR = ", error.toString());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return super.getParams();
            }
        };

        // Uses the app-wide request queue from VolleyManager instead of creating a new queue for
        // each login.
        VolleyManager.getInstance().getRequestQueue().add(stringRequest);

    }

    private void startLoadingSplash() {

        // Removes any still-pending copy of r, so a later timer cannot run the outcome logic again
        // after navigation has begun.
        btnHandler.removeCallbacks(r);

        Handler loadingHandler = new Handler();

        // After 100 ms, opens LoadingSplash without an animation and finishes this screen so Back
        // does not return to the login form.
        loadingHandler.postDelayed(() -> {
            Intent intent = new Intent(this, LoadingSplash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
            overridePendingTransition(0,0);
            finish();
        }, 100);

        // Fetches the current push messaging token in parallel with navigation; a failed fetch is
        // ignored.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        if(prefs.getString("fcmToken", "") == null){
                            editor.putString("fcmToken", token);
                            editor.apply();
                            DataManager.registerFCM(token);
                        } else if(!token.equals(prefs.getString("fcmToken", ""))){
                            editor.putString("fcmToken", token);
                            editor.apply();
                            DataManager.registerFCM(token);
                        }

                    }
                });


    }

    /**
     * Percent-encodes each character that isUnsafe flags as '%' plus two hex digits; for example a
     * space (32) gives 32/16 = 2 and 32%16 = 0, so it becomes "%20", and '/' (47) gives 2 and 15,
     * so it becomes "%2F". Other characters are copied unchanged.
     */
    public static String encode(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray())
        {
            if (isUnsafe(ch))
            {
                sb.append('%');
                sb.append(toHex(ch / 16));
                sb.append(toHex(ch % 16));
            }
            else sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Turns a value from 0 to 15 into an uppercase hex digit: 9 gives '9' and 12 gives 'A' + 2 =
     * 'C'.
     */
    private static char toHex(int ch)
    {
        return (char)(ch < 10 ? '0' + ch : 'A' + ch - 10);
    }

    /**
     * Flags characters above 128 and the listed URL delimiters; letters, digits and characters
     * such as '-', '.' and '_' pass through unescaped.
     */
    private static boolean isUnsafe(char ch)
    {
        if (ch > 128 || ch < 0)
            return true;
        return " %$&+,/:;=?@<>#%".indexOf(ch) >= 0;
    }

    public void getUserPermissions(){

        Permissions.Options options = new Permissions.Options()
                .sendDontAskAgainToSettings(true)
                .setRationaleDialogTitle("CP Maxx Permission Denied")
                .setSettingsDialogTitle("CP Maxx Permission Denied");

        // Granting and denying both lead to the splash screen, so login always continues; the
        // permissions only decide what data the app can use later.
        Permissions.check(this, permissions, "Without these permissions, the app is unable to utilize your client, reservation and calendar data" +
                " that is essential to the productivity of the CP Maxx Mobile application.", options , new PermissionHandler() {
            @Override
            public void onGranted() {
                startLoadingSplash();
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                startLoadingSplash();
            }

            @Override
            public void onJustBlocked(Context context, ArrayList<String> justBlockedList, ArrayList<String> deniedPermissions) {
                // A permission that has just been blocked is handled the same way as a denial,
                // which also continues to the splash screen.
                onDenied(LoginActivity.this, deniedPermissions);
            }

            @Override
            public boolean onBlocked(Context context, ArrayList<String> blockedList) {
                return false;
            }
        });

    }

    /**
     * Parses the server reply: on "success" it reads the nested "login_info" JSON string, which is
     * encoded again inside the outer object, and saves its fields; any other result shows the
     * failure state. Malformed JSON is only printed, leaving the 7-second runnable to report
     * failure.
     */
    public void handleLogin(String response){
        try {
            JSONObject loginResponse = new JSONObject(response);
            String result = loginResponse.getString("result");

            if (result.equals("success")) {
                // Must be set before r runs, because r reads this flag to choose the success path.
                successResponse = true;
                String loginInfo = loginResponse.getString("login_info");
                JSONObject responseContent = new JSONObject(loginInfo);

                String sessionId = responseContent.getString("session_id");
                String authToken = responseContent.getString("auth_token");
                String agentFirstName = responseContent.getString("agent_first_name");
                String agentLastName = responseContent.getString("agent_last_name");
                String agentId = responseContent.getString("agent_id");
                String websiteUrl = responseContent.getString("website_url");
                String leadFormPin = responseContent.getString("lead_form_pin");
                String taskType = responseContent.getString("task_type");
                String taskPriority = responseContent.getString("task_priority");

                editor.putString("SessionId", sessionId);
                editor.putString("agentFirstName", agentFirstName);
                editor.putString("agentLastName", agentLastName);
                editor.putString("AuthToken", authToken);
                editor.putString("agentId", agentId);
                // Besides the server values, these lines set default preferences for a fresh
                // login: sync enabled, a weekly sync interval and do-not-disturb off.
                editor.putBoolean("eREZCheck", true);
                editor.putInt("setSync", 1);
                editor.putString("syncTime", "weekly");
                editor.putBoolean("Dnd", false);
                editor.putString("websiteUrl", websiteUrl);
                editor.putString("leadFormPin", leadFormPin);
                editor.putString("agentId", agentId);
                editor.putString("agentName", agentFirstName + " " + agentLastName);
                editor.putString("taskType", taskType);
                editor.putString("taskPriority", taskPriority);

                // apply updates the in-memory preferences at once, so the database checks below
                // already read the new agentId even though the disk write is asynchronous.
                editor.apply();

                // Posts r again so the success path starts 3 seconds after the reply instead of
                // waiting out the 7-second timer; startLoadingSplash later removes the copy still
                // pending.
                btnHandler.postDelayed(r, 3000);

                // Matches the "weekly" value stored in syncTime above, so the first sync is due
                // seven days from now.
                setSyncOptions("weekly");

                // Runs after the new agentId is stored, because both checks compare the local data
                // against it.
                shouldDeleteLeadFormDatabase();
                shouldDeleteTaskDatabase();

            } else {
                loginBtn.stopLoading();
                loginBtn.setText("Login Failed");
                loginBtn.setBackgroundColor(getResources().getColor(R.color.red));


                loginHandler = new Handler();

                loginHandler.postDelayed(new Runnable() {
                    public void run() {
                        loginBtn.setText("Login to CP Maxx");
                        loginBtn.setBackgroundColor(getResources().getColor(R.color.loginButton));
                    }
                }, 2000);

                // Cancels the 7-second timer so the failure message is not shown a second time.
                btnHandler.removeCallbacks(r);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Hiding is delayed by 100 ms on the view's own queue, which lets the touch that triggered it
     * finish first.
     */
    public static void hideKeyboard(final View caller) {
        caller.postDelayed(new Runnable() {
            public void run() {
                Context c = caller.getContext();
                InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(caller.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 100);
    }

    public static boolean isEmailValid(String email) {
        Pattern pattern;
        Matcher matcher;

        final String EMAIL_PATTERN = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);

        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Schedules the repeating sync broadcast so the first one fires one full period from now; any
     * value other than "daily", "weekly" or "monthly" schedules nothing.
     */
    public void setSyncOptions(String syncTime) {

        Calendar updateTime = Calendar.getInstance();

        if(syncTime.equals("daily")){
        updateTime.add(Calendar.DAY_OF_YEAR, 1);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        } else if(syncTime.equals("weekly")){
            updateTime.add(Calendar.DAY_OF_YEAR, 7);
            // 604800000 ms is 7 × 86,400,000, one week.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), 604800000, pendingIntent);
        } else if(syncTime.equals("monthly")) {
            // The monthly period is the length of the current month, fixed when scheduled; for
            // example, called in March it adds 31 days and repeats every 2678400000 ms (31 ×
            // 86,400,000), and that interval stays the same in later shorter months.
            Integer currentMonth = updateTime.get(Calendar.MONTH);


            if (currentMonth == Calendar.JANUARY || currentMonth == Calendar.MARCH || currentMonth == Calendar.MAY || currentMonth == Calendar.JULY || currentMonth == Calendar.AUGUST || currentMonth == Calendar.OCTOBER || currentMonth == Calendar.DECEMBER) {
                updateTime.add(Calendar.DAY_OF_YEAR, 31);
                // The month checks below are separate if statements, but each month matches
                // exactly one of them, so only one alarm is set.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), 2678400000L, pendingIntent);
            }

            if (currentMonth == Calendar.APRIL || currentMonth == Calendar.JUNE || currentMonth == Calendar.SEPTEMBER || currentMonth == Calendar.NOVEMBER) {
                updateTime.add(Calendar.DAY_OF_YEAR, 30);
                // 2592000000 ms is 30 days.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), 2592000000L, pendingIntent);
            }

            if (currentMonth == Calendar.FEBRUARY) {

                // Leap years are checked against the current year, so February gets 29 days
                // (2505600000 ms) in a leap year and 28 days (2419200000 ms) otherwise.
                if (((GregorianCalendar) GregorianCalendar.getInstance()).isLeapYear(updateTime.get(Calendar.YEAR))) {
                    updateTime.add(Calendar.DAY_OF_YEAR, 29);
                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), 2505600000L, pendingIntent);
                } else {
                    updateTime.add(Calendar.DAY_OF_YEAR, 28);
                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), 2419200000L, pendingIntent);
                }

            }
        }

    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing, so Back from the login
        // screen leaves the app without closing this activity.
        moveTaskToBack(true);
    }

    /**
     * Deletes the local lead form database when its first stored row belongs to a different agent
     * than the one who just logged in; a missing file or an empty set of tables leaves it
     * untouched.
     */
    public void shouldDeleteLeadFormDatabase(){

        File leadFilePath = new File("data/data/com.lorrotia.erezmobile/databases/LeadForm.db");

        ArrayList<String> tablesList = new ArrayList<>();

        try {
            if(leadFilePath.exists()){
                Log.i("Lead Forms db exists?", "YES");

                // Opened read-only because this method only inspects the data; deletion happens
                // later through the file path.
                SQLiteDatabase leadsDb = SQLiteDatabase.openDatabase("data/data/com.lorrotia.erezmobile/databases/LeadForm.db", null, SQLiteDatabase.OPEN_READONLY);

                int recordCount = 0;
                Cursor tableCursor = null;

                try{
                    // Lists user tables only, skipping SQLite's internal tables and Android's
                    // metadata table.
                    tableCursor = leadsDb.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'android_%'", null);

                    if (tableCursor.moveToFirst()) {
                        while ( !tableCursor.isAfterLast() ) {
                            tablesList.add(tableCursor.getString(tableCursor.getColumnIndex("name")));
                            tableCursor.moveToNext();
                        }
                    }
                    // Adds up the row counts of all tables; one row anywhere is enough to trigger
                    // the ownership check.
                    for (String table : tablesList) {
                        tableCursor = leadsDb.rawQuery("SELECT * FROM " + table, null);
                        recordCount += tableCursor.getCount();
                    }

                    Log.d("RECORD_COUNT", String.valueOf(recordCount));
                } catch (Exception e){
                    e.printStackTrace();
                }

                tableCursor.close();

                if(recordCount > 0){

                    // Ownership is judged from the first listed table and its first row only, read
                    // from the "agentId" column.
                    String selectQuery = "SELECT agentId from " + tablesList.get(0) + " LIMIT 1";
                    String agentId = prefs.getString("agentId", null);
                    Cursor tempCursor = leadsDb.rawQuery(selectQuery, null);
                    List<Long> agentIdFromDb = new ArrayList<>();

                    while (tempCursor.moveToNext())
                    {
                        agentIdFromDb.add(tempCursor.getLong(tempCursor.getColumnIndex("agentId")));
                    }

                    tableCursor.close();
                    // The database is closed before the file may be deleted below.
                    leadsDb.close();

                    // Remove the stored lead forms when they belong to a different agent
                    if(!agentId.equals(agentIdFromDb.get(0).toString())){
                        SQLiteDatabase.deleteDatabase(leadFilePath);
                    }

                    Log.i("AgentIdFromDb", agentIdFromDb.toString());
                }

            } else {
                Log.i("Lead Forms db exists?", "NO");
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Same ownership check as shouldDeleteLeadFormDatabase, applied to the task database; here the
     * agent column is named "agent_id".
     */
    public void shouldDeleteTaskDatabase(){

        File taskFilePath = new File("data/data/com.lorrotia.erezmobile/databases/cpmaxxmobile.db");

        ArrayList<String> tablesList = new ArrayList<>();

        try {
            if(taskFilePath.exists()){
                Log.i("Tasks db exists?", "YES");

                SQLiteDatabase tasksDb = SQLiteDatabase.openDatabase("data/data/com.lorrotia.erezmobile/databases/cpmaxxmobile.db", null, SQLiteDatabase.OPEN_READONLY);

                int recordCount = 0;
                Cursor tableCursor = null;

                try{
                    tableCursor = tasksDb.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'android_%'", null);

                    if (tableCursor.moveToFirst()) {
                        while ( !tableCursor.isAfterLast() ) {
                            tablesList.add(tableCursor.getString(tableCursor.getColumnIndex("name")));
                            tableCursor.moveToNext();
                        }
                    }
                    for (String table : tablesList) {
                        // Counts rows across all user tables; any stored record makes the first
                        // row's agent id decide whether the file is kept.
                        tableCursor = tasksDb.rawQuery("SELECT * FROM " + table, null);
                        recordCount += tableCursor.getCount();
                    }

                    Log.d("RECORD_COUNT", String.valueOf(recordCount));
                } catch (Exception e){
                    e.printStackTrace();
                }

                tableCursor.close();

                if(recordCount > 0){

                    // Only the first row of the first listed table is read, so mixed agent ids in
                    // later rows are not examined.
                    String selectQuery = "SELECT agent_id from " + tablesList.get(0) + " LIMIT 1";
                    String agentId = prefs.getString("agentId", null);
                    Cursor tempCursor = tasksDb.rawQuery(selectQuery, null);
                    List<Long> agentIdFromDb = new ArrayList<>();

                    while (tempCursor.moveToNext())
                    {
                        agentIdFromDb.add(tempCursor.getLong(tempCursor.getColumnIndex("agent_id")));
                    }

                    tableCursor.close();
                    // Closed before the delete so the file is not open while SQLite removes it and
                    // its companion files.
                    tasksDb.close();

                    // Remove the stored tasks when they belong to a different agent
                    if(!agentId.equals(agentIdFromDb.get(0).toString())){
                        SQLiteDatabase.deleteDatabase(taskFilePath);
                    }

                    Log.i("AgentIdFromDb", agentIdFromDb.toString());
                }

            } else {
                Log.i("Tasks db exists?", "NO");
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Suppresses the exit animation whenever this screen leaves the foreground.
        overridePendingTransition(0, 0);
    }

    /**
     * Warning dialog explaining why calendar and storage access is needed; pressing Ok closes it
     * and continues to the splash screen as well.
     */
    private void displayAlert() {

        pDialog1 = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        pDialog1.setTitleText("CP Maxx Permission Denied");
        pDialog1.setContentText("Without Calendar and Storage permissions, the app is unable to utilize your client, reservation " +
                "and calendar data that is essential to the productivity of the CP Maxx Mobile application. Please go to settings and allow " +
                "them in order to be able to sync your data.");
        pDialog1.setCancelable(true);
        pDialog1.setConfirmText("Ok")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        pDialog1.dismiss();

                        startLoadingSplash();

                    }
                }).show();

    }

}
