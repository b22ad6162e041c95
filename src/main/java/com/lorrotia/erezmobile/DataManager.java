/*
 * Keeps session-wide state in public static fields and talks to chat, task and lead-form web
 * endpoints through the shared Volley queue. Chat calls post hand-built bodies with the stored
 * session id and answer screens through local broadcasts and dialogs. For offline work,
 * checkLeadFormData or checkTaskData count local SQLite rows, showAlertDialog asks the user,
 * getLocalForm or getLocalTask fill static lists, and syncLeadForm or syncTaskData post them, then
 * delete rows and drop tables. Task and form data are fetched, cached to files and parsed into
 * static collections; offline loaders re-parse those files.
 */
package com.lorrotia.erezmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import leadForm.FormModel;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import taskManager.model.Agent;
import taskManager.model.Attachment;
import taskManager.model.Comment;
import taskManager.model.Group;
import taskManager.model.MarketingEffort;
import taskManager.model.SalesOpportunity;
import taskManager.model.TaskFilterModel;
import taskManager.model.TaskModel;
import taskManager.model.TaskOffline;
import taskManager.model.TaskUpdate;
import taskManager.model.VendorCoop;

import util.CompletionCallback;
import util.DatabaseHelper;
import util.ListUtil;
import util.MapUtil;

/**
 * Has only static members, so each field below is one process-wide value shared by every screen
 * and every network callback in flight; a later call overwrites what an earlier one left,
 * whichever screen started it.
 */
public class DataManager {
    
    /**
     * Every request here reads the "SessionId" and "agentId" keys from this private preferences
     * file when it builds its body or parameters, so a value changed there takes effect for the
     * next request without any other step.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Endpoint for every agentChat request; registerFCM and logoutUser build their own URLs in
     * local variables instead.
     */
    private static final String url = "https://www.agencyportal.example/scripts/chat.php";
    /**
     * Chat id of the latest chat alert or newly started visitor chat; agentChatLoad and
     * agentChatSendRequest write it, and the accept intent and the beginVisitorChat broadcast read
     * it, so a newer load can change it before an older click is handled.
     */
    private static Integer chatId;
    /**
     * Client or visitor name paired with chatId; written and read by the same methods, and sent
     * URL-encoded in the accept request.
     */
    private static String clientName;
    /**
     * Chat list from the last successful agentChatLoad; refreshListView and beginVisitorChat call
     * toString on it, so a successful load has to happen before either broadcast is sent.
     */
    static JSONArray chatItems;
    /**
     * Visitor list from the last successful agentChatLoad, sent as the visitorData extra of the
     * refresh broadcast.
     */
    static JSONArray visitorItems;
    /**
     * Server-side do-not-disturb flag from the last load, passed to the chat list as the Dnd
     * extra; the local preference of the same name is flipped only by agentChatSetMobileDnd.
     */
    static Boolean dndStatus;
    public static String sessionId;
    public static String agentId;
    public static String formId;
    public static String formName;
    public static String fragmentToLoad;
    /**
     * Cursor shared by getLocalForm and getLocalTask; each query reassigns it, and each method
     * closes the current one only on the path where it reports success.
     */
    public static Cursor cursor;
    /**
     * The alert object from the last load; an empty object means no alert is pending and no dialog
     * is built.
     */
    static JSONObject chatAlert;
    /**
     * Built in the Accept click handler of a chat request alert and started by
     * agentChatAcceptRequest once the server confirms, so the two have to run in that order.
     */
    static Intent chatIntent;
    /**
     * getClientFormData sets it to the number of forms and each successful page download takes one
     * off; extractJSAndCSS receives the value at that moment and reports true only when it is 0.
     */
    public static int formsLeft; // used to determine success of the lead forms process
    /**
     * Dialog for the current chat alert; agentChatClearAlert dismisses it through this field after
     * the server confirms the clear.
     */
    static SweetAlertDialog alertDialog;
    /**
     * Replaced with a new instance by agentChatAcceptRequest and checkTaskData right before they
     * ask whether the device is online.
     */
    static Connectivity connectivity;
    /**
     * Filled by getLocalForm with column 1 of every stored form row; syncLeadForm sends only the
     * first entry as the agent id, and showAlertDialog clears it after a successful upload.
     */
    public static ArrayList<String> agentIdArr;
    public static ArrayList<String> formDataId = new ArrayList<>();
    /**
     * Form id to form name, from getLeadForms or from the cached file read by
     * loadLeadFormsOffline; buildFormArray turns it into the sorted forms list.
     */
    public static HashMap<String, String> mapOfLeadForms = new HashMap<>();
    /**
     * One map per stored form row with quoted keys and values; getLocalForm appends to it without
     * clearing, and showAlertDialog clears it only after an upload succeeds, so after a failed
     * upload the next read adds to what is left.
     */
    public static ArrayList<Map<String, Object>> listOfMapFormData = new ArrayList<>();
    /**
     * Replaced by getLocalTask with one column-to-value map per task row; syncTaskData sends each
     * entry and removes it once its rows are deleted.
     */
    public static ArrayList<Map<String, Object>> listOfTaskData;
    /**
     * Rebuilt by buildFormArray in name order; getClientFormData downloads one page per entry.
     */
    public static ArrayList<FormModel> forms = new ArrayList<>();
    /**
     * Absolute stylesheet URLs from form pages, each kept once; extractJSAndCSS and
     * getFormResources add to it and nothing in this class clears it, so URLs from every parsed
     * page accumulate.
     */
    public static ArrayList<String> cssArray = new ArrayList<>();
    /**
     * Absolute script URLs collected the same way as cssArray and downloaded by loadJsData.
     */
    public static ArrayList<String> jsArray = new ArrayList<>();
    public static ArrayList<String> formIdArr;
    /**
     * Set true by syncLeadForm when the server accepts an upload, including one with failed
     * clients; showAlertDialog sets it false on the paths that skip the form upload or cannot read
     * the forms.
     */
    public static boolean localFormSubmitted = false;
    /**
     * Result of the last offline task upload, as set by showAlertDialog's callbacks.
     */
    public static boolean localTaskSubmitted = false;
    /**
     * Set by createNewTask from each reply; syncTaskData deletes a task's local rows only while it
     * is false, checkTaskData skips its upload prompt while it is true, and the dialog's negative
     * button resets it.
     */
    public static boolean isTaskError = false;
    /**
     * Built by submitLeadForm from the reply's failures list, one "first last-email" line per
     * client that could not be created.
     */
    public static String alertErrorMessage;
    public static String taskErrorMessage;
    /**
     * Names of tasks sent by syncTaskData whose local rows have not yet been deleted;
     * getTaskErrorMessage joins them into lines.
     */
    public static ArrayList<String> taskErrorsArray;
    public static boolean fromAutoLogin = false;
    /**
     * True when the last lead form upload came back with a failures list; syncLeadForm then keeps
     * the local rows instead of deleting them.
     */
    public static boolean leadFormErrors = false;
    /**
     * True while a retry upload started from showAlertDialog is running; checkTaskData shows no
     * upload prompt while it is set.
     */
    public static boolean isTaskRetry = false;
    /**
     * Counts successful cached-file removals in removeAll; this class only ever increments it.
     */
    public static int deleteCounter = 0;
    public static boolean leadFormMode = false;
    public static boolean goToTaskActivity = false;

    public static int viewType;
    /**
     * These section lists are replaced with new ones by buildOutGlobalTaskArray, each filled from
     * the JSON array of the matching section: today, upcoming, pinned, past_due, this_week,
     * this_month and completed.
     */
    public static ArrayList<TaskModel> todayTasks;
    public static ArrayList<TaskModel> upcomingTasks;
    public static ArrayList<TaskModel> pinnedTasks;
    public static ArrayList<TaskModel> pastDueTasks;
    public static ArrayList<TaskModel> thisWeekTasks;
    public static ArrayList<TaskModel> thisMonthTasks;
    public static ArrayList<TaskModel> completedTasks;
    public static String selectedClassification;
    public static TaskModel selectedTaskDetails;
    public static String taskTitle;
    public static ArrayList<TaskModel> selectedTasks = new ArrayList<>();
    public static ArrayList<TaskModel> selectedFilterTasks = new ArrayList<>();

    // Loads chats, visitors and pending chat alerts for the agent
    @SuppressLint("NewApi")
    static void agentChatLoad(Activity activity, Integer id) {
        // The application object supplies the visibility flags that choose, on failure, which
        // screens get the failure broadcasts and toast; when neither screen is visible a failed
        // load shows nothing.
        final UILApplication app = (UILApplication) activity.getApplication();

        // RequestQueue initialized
        RequestQueue mRequestQueue = VolleyManager.getInstance().getRequestQueue();

        // String Request initialized
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {


                // The reply must be a JSON object with a boolean "success"; a body that is not
                // JSON or lacks the key ends in the catch at the bottom, which only prints the
                // stack trace, so no screen hears about it.
                try {
                    final JSONObject obj = new JSONObject(response);
                    final Boolean success = obj.getBoolean("success");
                    // Created outside the click handler so the later Accept click can fill and
                    // send them; they start empty for each response.
                    final JSONObject altMessage = new JSONObject();
                    final JSONArray messageArray = new JSONArray();

                    if (success) {

                        // Logs the whole reply indented by 4 spaces.
                        Log.d("Server Response:", obj.toString(4));

                        // chats, visitors and dnd must all be present on success; if one is
                        // missing the JSONException skips the alert handling and the refresh
                        // broadcast for this response.
                        chatItems = obj.getJSONArray("chats");
                        visitorItems = obj.getJSONArray("visitors");
                        dndStatus = obj.getBoolean("dnd");
                        // The alert is optional: getJSONObject throws when "alert" is absent and
                        // the empty catch below swallows it, so refreshListView still runs.
                        try {
                            chatAlert = obj.getJSONObject("alert");
                            // Once the alert object has any key, chatAlertId, type, title, message
                            // and data are all required; a missing one also lands in the empty
                            // catch and no dialog is shown.
                            if (chatAlert.length() != 0) {
                                final Integer chatAlertId = chatAlert.getInt("chatAlertId");
                                final String alertType = chatAlert.getString("type");
                                String title = chatAlert.getString("title");
                                String message = chatAlert.getString("message");
                                JSONObject data = chatAlert.getJSONObject("data");

                                // chatId and clientName are read only when data carries them;
                                // without them the static fields keep the values from an earlier
                                // alert or visitor chat, and those are what an Accept would use.
                                try {
                                    chatId = data.getInt("chatId");
                                    clientName = data.getString("clientName");
                                } catch (Exception e) {

                                }

                                // Kept in the static field so agentChatClearAlert can dismiss it
                                // later.
                                alertDialog = new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE);
                                alertDialog.setTitleText(title);
                                alertDialog.setContentText(message);
                                // Not cancelable, so the dialog closes only through its buttons,
                                // each of which dismisses it.
                                alertDialog.setCancelable(false);
                                // Stays null for any type not matched below, for example
                                // "requestFailed", which the click handler still treats as a
                                // failure alert.
                                String confirmText = null;

                                // The type picks the buttons: the two failure types show OK only,
                                // "request" shows Accept and Decline.
                                switch (alertType) {
                                    case "chatRequestAcceptFailure":
                                        alertDialog.showCancelButton(false);
                                        confirmText = "OK";
                                        break;
                                    case "chatRequestFailure":
                                        alertDialog.showCancelButton(false);
                                        confirmText = "OK";
                                        break;
                                    case "request":
                                        confirmText = "Accept";
                                        alertDialog.setCancelText("Decline");
                                        alertDialog.showCancelButton(true);
                                        break;
                                }

                                // The confirm listener branches on the alert type captured for
                                // this dialog, not on the static chatAlert, which a newer load may
                                // already have replaced.
                                alertDialog.setConfirmText(confirmText)
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                // For a "request" alert the confirm text was set to
                                                // "Accept" above, so this check passes and the tap
                                                // starts accepting the chat.
                                                if (alertType.equals("request")) {
                                                    if (sweetAlertDialog.getConfirmText().equals("Accept")) {
                                                        sweetAlertDialog.dismiss();

                                                        // Built now but started only in
                                                        // agentChatAcceptRequest's success handler, which is
                                                        // why it lives in a static field both can reach.
                                                        chatIntent = new Intent(activity, ClientChat.class);
                                                        // NO_HISTORY keeps the chat screen out of the back
                                                        // stack once the user leaves it.
                                                        chatIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        chatIntent.putExtra("clientName", clientName);
                                                        chatIntent.putExtra("chatId", chatId);
                                                        chatIntent.putExtra("chatStatus", "active");
                                                        // The request is asynchronous and its reply is
                                                        // delivered after this click handler returns, so the
                                                        // msgArr extra added below is already on chatIntent
                                                        // when the success handler starts it.
                                                        agentChatAcceptRequest(activity, chatId, clientName, chatAlertId);

                                                        try {
                                                            // Seeds the chat screen's message list with one
                                                            // "update" entry carrying the agent's first name, an
                                                            // empty message and the literal zero timestamp.
                                                            altMessage.put("type", "update");
                                                            altMessage.put("created", "0000-00-00 00:00:00");
                                                            altMessage.put("name", getSharedPreferences(UILApplication.getAppContext()).getString("agentFirstName", ""));
                                                            altMessage.put("message", "");

                                                            try {
                                                                messageArray.put(altMessage);
                                                                // The array is passed as its JSON text under the
                                                                // msgArr extra.
                                                                chatIntent.putExtra("msgArr", messageArray.toString());
                                                            } catch (Exception ex) {

                                                            }


                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }

                                                    }
                                                } else if (alertType.equals("chatRequestAcceptFailure") ||
                                                           alertType.equals("requestFailed") ||
                                                           alertType.equals("chatRequestFailure")) {

                                                    // Failure alerts: when the client chat screen is
                                                    // showing, it is replaced by the chat list screen
                                                    // and the current activity finished before the alert
                                                    // is cleared.
                                                    if (app.getClientChatVisible()) {
                                                        Intent startChatAct = new Intent(activity, ChatActivity.class);
                                                        startChatAct.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        activity.startActivity(startChatAct);
                                                        activity.finish();
                                                    }

                                                    sweetAlertDialog.dismiss();
                                                    // Clears the alert on the server by id; on success
                                                    // agentChatClearAlert reloads the lists with chat id
                                                    // 0.
                                                    agentChatClearAlert(activity, chatAlertId);
                                                }
                                            }
                                        }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        // Decline ends in the same clear call as acknowledging a
                                        // failure, so both leave the alert handled on the server.
                                        try {
                                            sweetAlertDialog.dismiss();
                                            agentChatClearAlert(activity, chatAlertId);
                                        } catch (Exception e) {

                                        }
                                    }
                                }).show();
                            }
                        } catch (Exception e) {

                        }

                        // Runs after every successful reply whose lists parsed, with or without an
                        // alert, and broadcasts them to the chat list screen.
                        refreshListView();

                    } else {

                        // With success false the chat list screen also gets a refresh-failed
                        // broadcast, while the client chat screen only gets loadChatFailed.
                        if (app.getChatActivityVisible()) {
                            refreshListViewFailed();
                            loadChatFailed(activity);
                            final Toast toast = Toast.makeText(activity.getApplicationContext(), "Check your internet connection and try again.", Toast.LENGTH_SHORT);
                            // Toast.getView() returns null for plain text toasts on newer Android
                            // versions, so the message is centered only when a view exists.
                            TextView v = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
                            if (v != null) v.setGravity(Gravity.CENTER);
                            toast.show();

                        } else if (app.getClientChatVisible()) {
                            loadChatFailed(activity);
                            final Toast toast = Toast.makeText(activity.getApplicationContext(), "Check your internet connection and try again.", Toast.LENGTH_SHORT);
                            TextView v = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
                            if (v != null) v.setGravity(Gravity.CENTER);
                            toast.show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport error or timeout is handled like success false, with the same
                // broadcasts and toast for whichever screen is visible.
                Log.d("ERROR", "error => " + error.toString());
                if (app.getChatActivityVisible()) {
                    loadChatFailed(activity);
                    refreshListViewFailed();
                    final Toast toast = Toast.makeText(activity.getApplicationContext(), "Check your internet connection and try again.", Toast.LENGTH_SHORT);
                    TextView v = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
                    if (v != null) v.setGravity(Gravity.CENTER);
                    toast.show();
                } else if (app.getClientChatVisible()) {
                    loadChatFailed(activity);
                    final Toast toast = Toast.makeText(activity.getApplicationContext(), "Check your internet connection and try again.", Toast.LENGTH_SHORT);
                    TextView v = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
                    if (v != null) v.setGravity(Gravity.CENTER);
                    toast.show();
                }
            }

        }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                // The session id and chat id go into the body as they are; agentChatClearAlert
                // passes 0 as the id to reload the lists.
                String params = "phpSessId=" + getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "") + "&source=eREZMobile&action=agentChatLoad&chatId=" + String.valueOf(id);
                try {
                    URLEncoder.encode(params, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.e("ERROR", "exception", uee);
                    return null;
                }
                return params.getBytes();
            }
        };

        // 5 second timeout and no retries, so a slow reply fails once rather than the load being
        // posted a second time.
        mStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        mRequestQueue.add(mStringRequest);


    }

    /**
     * Fire-and-forget: the reply is only logged, and neither outcome reaches the screens.
     */
    static void agentChatMarkMessagesSeen(Integer chatId) {

        // RequestQueue initialized
        RequestQueue mRequestQueue = VolleyManager.getInstance().getRequestQueue();

        // String Request initialized
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {

                    Log.d("RESPONSE = ", response);

                    final JSONObject obj = new JSONObject(response);
                    final Boolean success = obj.getBoolean("success");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("ERROR", "error => " + error.toString());
            }

        }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                // Same body layout as agentChatLoad with the matching action name and chat id.
                String params = "phpSessId=" + getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "") + "&source=eREZMobile&action=agentChatMarkMessagesSeen&chatId=" + String.valueOf(chatId);
                try {
                    URLEncoder.encode(params, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.e("ERROR", "exception", uee);
                    return null;
                }
                return params.getBytes();
            }
        };

        // 3 second timeout and no retries.
        mStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        mRequestQueue.add(mStringRequest);


    }

    /**
     * Asks the server for the opposite of the locally stored Dnd flag, and flips the flag only
     * after the server agrees.
     */
    static void agentChatSetMobileDnd(Activity activity) {

        Integer dndMode;

        // Stored true sends mobileChatDnd=0; stored false, or no stored value, sends 1.
        if (getSharedPreferences(UILApplication.getAppContext()).getBoolean("Dnd", false)) {
            dndMode = 0;
        } else {
            dndMode = 1;
        }

        // RequestQueue initialized
        RequestQueue mRequestQueue = VolleyManager.getInstance().getRequestQueue();

        // String Request initialized
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {

                    Log.d("RESPONSE = ", response);

                    final JSONObject obj = new JSONObject(response);
                    final Boolean success = obj.getBoolean("success");

                    Log.d("DND MODE = ", String.valueOf(success));

                    // Flips the local flag to match what was just requested, then broadcasts
                    // changeDNDMode so screens can read the new value.
                    if (success) {
                        if (getSharedPreferences(UILApplication.getAppContext()).getBoolean("Dnd", false)) {
                            getSharedPreferences(UILApplication.getAppContext()).edit().putBoolean("Dnd", false).apply();
                        } else {
                            getSharedPreferences(UILApplication.getAppContext()).edit().putBoolean("Dnd", true).apply();
                        }

                        changeDNDMode(activity);

                    } else {

                        // Shown on the activity returned by UILApplication.getCurrentActivity
                        // rather than the one passed in.
                        final SweetAlertDialog noInternet = new SweetAlertDialog(UILApplication.getCurrentActivity(), SweetAlertDialog.ERROR_TYPE);
                        noInternet.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        noInternet.setTitleText("Connectivity Failure");
                        noInternet.setContentText("Check your internet connection and try again.");
                        noInternet.setCancelable(true);
                        noInternet.setCancelText("Cancel");
                        noInternet.setConfirmText("Retry");
                        noInternet.showCancelButton(true);
                        noInternet.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                noInternet.dismiss();
                                // Retry calls this method again; the preference is unchanged, so
                                // the same mode is requested.
                                agentChatSetMobileDnd(activity);
                            }
                        });
                        noInternet.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                noInternet.dismiss();
                            }
                        }).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("ERROR", "error => " + error.toString());
                // A transport error shows the same Retry and Cancel dialog as a success false
                // reply.
                final SweetAlertDialog noInternet = new SweetAlertDialog(UILApplication.getCurrentActivity(), SweetAlertDialog.ERROR_TYPE);
                noInternet.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                noInternet.setTitleText("Connectivity Failure");
                noInternet.setContentText("Check your internet connection and try again.");
                noInternet.setCancelable(true);
                noInternet.setCancelText("Cancel");
                noInternet.setConfirmText("Retry");
                noInternet.showCancelButton(true);
                noInternet.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        noInternet.dismiss();
                        agentChatSetMobileDnd(activity);
                    }
                });
                noInternet.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        noInternet.dismiss();
                    }
                }).show();
            }

        }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                // dndMode was fixed when the method was called; a retry recomputes it from the
                // preference.
                String params = "phpSessId=" + getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "") + "&source=eREZMobile&action=agentChatSetMobileDnd&mobileChatDnd=" + String.valueOf(dndMode);
                try {
                    URLEncoder.encode(params, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.e("ERROR", "exception", uee);
                    return null;
                }
                return params.getBytes();
            }
        };

        mStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        mRequestQueue.add(mStringRequest);


    }


    /**
     * Posts one message. On success the chat is reloaded so the message appears; when the server
     * answers success false, the chat is ended as a failed chat, and that end reloads it in turn.
     */
    static void agentChatSendMessage(Activity activity, Integer chatId, String message) {

        // RequestQueue initialized
        RequestQueue mRequestQueue = VolleyManager.getInstance().getRequestQueue();

        // String Request initialized
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {

                    Log.d("RESPONSE = ", response);

                    final JSONObject obj = new JSONObject(response);
                    final Boolean success = obj.getBoolean("success");

                    if (success) {
                        // Reloads this chat so the reply's lists include the message just sent.
                        agentChatLoad(activity, chatId);
                    } else {
                        // close "false" with failedChat true takes agentChatEnd's last success
                        // branch, which calls agentChatLoad for this same chat.
                        agentChatEnd(activity, chatId, "false", true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("ERROR", "error => " + error.toString());
                // A transport error broadcasts sendChatMessageFailed; the chat is not ended in
                // this case.
                sendChatMessageFailed(activity);
            }

        }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                String params;
                try {
                    // Unlike the other chat bodies every value is URL-encoded, so a message
                    // containing & or = stays one field: "a&b" is sent as message=a%26b.
                    params = "phpSessId=" + URLEncoder.encode(getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", ""), "UTF-8") + "&source=eREZMobile&action=agentChatSendMessage&chatId=" + URLEncoder.encode(chatId.toString(), "UTF-8") + "&message=" + URLEncoder.encode(message, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.e("ERROR", "exception", uee);
                    return null;
                }
                return params.getBytes();
            }
        };

        // 5 second timeout and no retries, so a message is not posted twice by a retry.
        mStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        mRequestQueue.add(mStringRequest);


    }

    /**
     * Runs from the Accept click after chatIntent has been built and filled.
     */
    static void agentChatAcceptRequest(Activity activity, Integer chatId, String clientName, Integer chatAlertId) {


        // RequestQueue initialized
        RequestQueue mRequestQueue = VolleyManager.getInstance().getRequestQueue();

        // String Request initialized
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {

                    final JSONObject obj = new JSONObject(response);
                    final Boolean success = obj.getBoolean("success");

                    if (success) {
                        // Starts the chat screen prepared in the click handler, finishes the
                        // current screen, then refreshes the chat list with the lists from the
                        // last load.
                        activity.startActivity(chatIntent);
                        activity.finish();
                        refreshListView();
                    } else {

                        // On success false a dialog appears only when the device reports being
                        // offline; with a connection the refusal shows nothing.
                        connectivity = new Connectivity(UILApplication.getAppContext());

                        if (!connectivity.amOnline()) {
                            new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE).setTitleText("Failed to Begin Chat")
                                    .setContentText("Check your internet connection and try again.")
                                    .setConfirmText("OK")
                                    .show();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("ERROR", "error => " + error.toString());
                // Transport errors always show a dialog, whatever the connection state.
                new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE).setTitleText("Request Failed")
                        .setContentText("Check your internet connection and try again.")
                        .setConfirmText("OK")
                        .show();
            }

        }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                String params;
                try {
                    // Only clientName is URL-encoded; the two ids are numbers and go in as they
                    // are.
                    params = "phpSessId=" + getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "") + "&source=eREZMobile&action=agentChatAcceptRequest&chatId=" + String.valueOf(chatId) + "&clientName=" + URLEncoder.encode(clientName, "UTF-8") + "&chatAlertId=" + String.valueOf(chatAlertId);
                } catch (UnsupportedEncodingException uee) {
                    Log.e("ERROR", "exception", uee);
                    return null;
                }
                return params.getBytes();
            }
        };

        mStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        mRequestQueue.add(mStringRequest);


    }

    /**
     * Tells the server an alert was handled, by its id; on success the lists are reloaded, on any
     * failure a dialog is shown.
     */
    static void agentChatClearAlert(Activity activity, Integer chatAlertId) {

        // RequestQueue initialized
        RequestQueue mRequestQueue = VolleyManager.getInstance().getRequestQueue();

        // String Request initialized
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {

                    Log.d("RESPONSE = ", response);

                    final JSONObject obj = new JSONObject(response);
                    final Boolean success = obj.getBoolean("success");

                    if (success) {
                        // Dismisses the alert dialog kept in the static field and reloads with
                        // chat id 0, picking up fresh lists and any next alert.
                        alertDialog.dismiss();
                        agentChatLoad(activity, 0);
                    } else {
                        new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE).setTitleText("Request Failed")
                                .setContentText("Check your internet connection and try again.")
                                .setConfirmText("OK")
                                .show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("ERROR", "error => " + error.toString());
                new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE).setTitleText("Request Failed")
                        .setContentText("Check your internet connection and try again.")
                        .setConfirmText("OK")
                        .show();
            }

        }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                // Body carries only the session id and the alert id.
                String params = "phpSessId=" + getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "") + "&source=eREZMobile&action=agentChatClearAlert&chatAlertId=" + String.valueOf(chatAlertId);
                try {
                    URLEncoder.encode(params, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.e("ERROR", "exception", uee);
                    return null;
                }
                return params.getBytes();
            }
        };

        mStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        mRequestQueue.add(mStringRequest);


    }

    /**
     * Invites a visitor to chat; the sessionId parameter shadows the static field of the same name
     * inside this method.
     */
    static void agentChatSendRequest(Activity activity, String visitorName, String sessionId) {

        // RequestQueue initialized
        RequestQueue mRequestQueue = VolleyManager.getInstance().getRequestQueue();

        // String Request initialized
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {

                    Log.d("Response = ", response);

                    final JSONObject obj = new JSONObject(response);
                    final Boolean success = obj.getBoolean("success");

                    if (success) {
                        // On success the visitor name and the returned chat id replace the static
                        // pair so beginVisitorChat can send them.
                        clientName = visitorName;
                        // chatId is required in a successful reply; without it the JSONException
                        // skips both broadcasts.
                        chatId = obj.getInt("chatId");
                        // beginVisitorChat also serializes chatItems, so a chat load has to have
                        // succeeded before this reply arrives.
                        beginVisitorChat();
                    } else {
                        visitorChatFailed();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport error sends visitorChatFailed and also shows a dialog; success false
                // only sends the broadcast.
                visitorChatFailed();
                Log.d("ERROR", "error => " + error.toString());
                new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE).setTitleText("Request Failed")
                        .setContentText("Check your internet connection and try again.")
                        .setConfirmText("OK")
                        .show();
            }

        }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                String params;
                try {
                    // The visitor name and the session parameter are URL-encoded; the agent's
                    // stored session id is not.
                    params = "phpSessId=" + getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "") + "&source=eREZMobile&action=agentChatSendRequest&clientName=" + URLEncoder.encode(visitorName, "UTF-8") + "&sessionId=" + URLEncoder.encode(sessionId, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.e("ERROR", "exception", uee);
                    return null;
                }
                return params.getBytes();
            }
        };

        mStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        mRequestQueue.add(mStringRequest);


    }

    /**
     * isDeleting is sent as the close field and compared with the literal "true"; failedChat marks
     * calls from agentChatSendMessage.
     */
    static void agentChatEnd(Activity activity, Integer chatId, String isDeleting, Boolean failedChat) {

        // RequestQueue initialized
        RequestQueue mRequestQueue = VolleyManager.getInstance().getRequestQueue();

        // String Request initialized
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {

                    Log.d("RESPONSE = ", response);

                    final JSONObject obj = new JSONObject(response);
                    final Boolean success = obj.getBoolean("success");

                    if (success) {
                        // Success cases: close "true" and not failed gives updateEndChat; any
                        // other close value and not failed gives agentEndingChat; failedChat true
                        // reloads this chat. E.g. close "false" with failedChat false gives
                        // agentEndingChat.
                        if ((isDeleting.equals("true")) & (failedChat == false)) {
                            updateEndChat();
                        } else {
                            if ((!isDeleting.equals("true")) & (failedChat == false)) {
                                agentEndingChat();
                            } else {
                                agentChatLoad(activity, chatId);
                            }
                        }
                    } else {
                        // Failure dialogs are titled by the same flag: delete when close is
                        // "true", end otherwise.
                        if (isDeleting.equals("true")) {
                            new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE).setTitleText("Failed to Delete Chat")
                                    .setContentText("Check your internet connection and try again.")
                                    .setConfirmText("OK")
                                    .show();
                        } else {
                            new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE).setTitleText("Failed to End Chat")
                                    .setContentText("Check your internet connection and try again.")
                                    .setConfirmText("OK")
                                    .show();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("ERROR", "error => " + error.toString());
                // Transport errors show the same titled dialogs as success false.
                if (isDeleting.equals("true")) {
                    new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE).setTitleText("Failed to Delete Chat")
                            .setContentText("Check your internet connection and try again.")
                            .setConfirmText("OK")
                            .show();
                } else {
                    new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE).setTitleText("Failed to End Chat")
                            .setContentText("Check your internet connection and try again.")
                            .setConfirmText("OK")
                            .show();
                }
            }

        }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                // isDeleting goes into the body as text, so callers pass "true" or "false".
                String params = "phpSessId=" + getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "") + "&source=eREZMobile&action=agentChatEnd&chatId=" + String.valueOf(chatId) + "&close=" + isDeleting;
                try {
                    URLEncoder.encode(params, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.e("ERROR", "exception", uee);
                    return null;
                }
                return params.getBytes();
            }
        };

        mStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        mRequestQueue.add(mStringRequest);


    }
    
    /**
     * Registers the push token: the token is part of the URL path, the POST has no body, and the
     * session goes as a PHPSESSID cookie header. No retry policy is set, so the queue's defaults
     * apply.
     */
    static void registerFCM(String fcmToken) {
        // A local url shadows the chat endpoint field for this request.
        String url = "https://mobile.bookingsystem.example/main/registerNotificationToken/fcm/" + fcmToken;

        // RequestQueue initialized
        RequestQueue mRequestQueue = VolleyManager.getInstance().getRequestQueue();

        // String Request initialized
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {

                    Log.d("RESPONSE = ", response);

                    // The result is parsed and logged only; neither outcome changes any state.
                    final JSONObject obj = new JSONObject(response);
                    final String result = obj.getString("result");

                    if (result.equals("success")){
                        // successfully sent
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("ERROR", "error => " + error.toString());

            }

        }) {


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<>();
                // The session id rides in a Cookie header rather than a form field.
                params.put("Cookie", "PHPSESSID="+getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", ""));
                return  params;
            }
        };



        // Adding request to request queue
        mRequestQueue.add(mStringRequest);
    }

    /**
     * Every outcome ends in the logUserOut broadcast: a success result, any other result, an
     * unparsable body or a network error, so the app logs out locally even when the server cannot
     * be reached.
     */
    public static void logoutUser(Context context) {

        String URL = "https://mobile.bookingsystem.example//main/logout/";

        // String Request initialized
        StringRequest mStringRequest = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {

                    Log.d("RESPONSE = ", response);

                    final JSONObject obj = new JSONObject(response);
                    final String result = obj.getString("result");

                    if (result.equals("success")) {

                        logUserOut();

                    } else {

                      logUserOut();

                    }
                } catch (JSONException e) {
                    logUserOut();
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("ERROR_LOGOUT", "error => " + error.toString());
                logUserOut();
            }

        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<>();
                // Sends the stored session id as the PHPSESSID cookie.
                params.put("Cookie", "PHPSESSID="+getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", ""));
                return  params;
            }
        };

        // Uses the shared queue directly; no retry policy is set, so Volley's default timeout and
        // retry apply.
        VolleyManager.getInstance().getRequestQueue().add(mStringRequest);
    }

    /**
     * Clears local account state: stored tokens and the hasData flag, web cookies, notifications,
     * the sync alarm and four cached files, then reports through the callback.
     */
    public static void removeAll(final Context context, final CompletionCallback completionCallback){
        // One DLManager handles all four file removals below.
        DLManager dl = new DLManager();

        //All SharedPreferences data
        getSharedPreferences(context)
                .edit()
                .putString("fcmToken", "")
                .putString("AuthToken", "")
                .remove("hasData")
                .apply();
        //All Cookies
        CookieManager.getInstance().removeAllCookies(null);

        //All Notifications
        NotificationManager notificationManager = (NotificationManager) UILApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted.
        notificationManager.cancelAll();

        //Cancel the scheduled sync alarm
        int uniqueRequestCode = 1001;
        // AlarmManager.cancel matches by intent and request code, so both have to equal those used
        // when the alarm was scheduled: the SyncReceiver intent and code 1001.
        Intent intent = new Intent(UILApplication.getAppContext(), SyncReceiver.class);
        // Android 12 and later require a mutability flag on every PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(UILApplication.getAppContext(), uniqueRequestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) UILApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // Also cancels the PendingIntent itself, so nothing still holding it can fire it.
        pendingIntent.cancel();

        //Local files

        dl.removeFile("clients.txt", new CompletionCallback() {
            @Override
            public void onSuccess(Boolean isSuccessful) {
                // Each removal callback adds one; the check below reads the counter after the four
                // calls have been made.
                ++deleteCounter;
            }
        });
        dl.removeFile("calendar.txt", new CompletionCallback() {
            @Override
            public void onSuccess(Boolean isSuccessful) {
                ++deleteCounter;
            }
        });
        dl.removeFile("reservations.txt", new CompletionCallback() {
            @Override
            public void onSuccess(Boolean isSuccessful) {
                ++deleteCounter;
            }
        });
        dl.removeFile("client_lead_forms.txt", new CompletionCallback() {
            @Override
            public void onSuccess(Boolean isSuccessful) {
                ++deleteCounter;
            }
        });
        // Reports true only when the counter equals 4 at this point; starting from 0, four
        // callbacks give 4 and true, while three give 3 and false.
        if (deleteCounter == 4){
            completionCallback.onSuccess(true);
        } else {
            completionCallback.onSuccess(false);
        }
    }

    /**
     * Formats the current time in the default time zone as 12-hour time with a marker, e.g. 14:05
     * becomes "02:05 PM"; the marker text follows the default locale.
     */
    static String getTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(new Date());
    }

    private static void refreshListView() {
        // Both lists are sent as JSON strings, so chatItems and visitorItems must be non-null when
        // this runs.
        Intent i = new Intent("refreshListView");
        i.putExtra("chatData", chatItems.toString());
        i.putExtra("Dnd", dndStatus);
        i.putExtra("visitorData", visitorItems.toString());
        LocalBroadcastManager.getInstance(UILApplication.getAppContext()).sendBroadcast(i);
    }

    private static void refreshListViewFailed() {
        // Tells the chat list screen that the last load failed; it carries no extras.
        Intent i = new Intent("refreshListViewFailed");
        LocalBroadcastManager.getInstance(UILApplication.getAppContext()).sendBroadcast(i);
    }

    private static void updateEndChat() {
        // Sent by agentChatEnd when an end with close "true" succeeds for a chat that did not
        // fail.
        Intent i = new Intent("updateEndChat");
        LocalBroadcastManager.getInstance(UILApplication.getAppContext()).sendBroadcast(i);
    }

    private static void agentEndingChat() {
        // Sent by agentChatEnd when an end with any close value other than "true" succeeds for a
        // chat that did not fail.
        Intent i = new Intent("agentEndingChat");
        LocalBroadcastManager.getInstance(UILApplication.getAppContext()).sendBroadcast(i);
    }

    private static void sendChatMessageFailed(Activity activity) {
        // Sent on a transport error from agentChatSendMessage.
        Intent i = new Intent("sendChatMessageFailed");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
    }

    private static void loadChatFailed(Activity activity) {
        // Sent when a chat load fails while the chat list or client chat screen is visible.
        Intent i = new Intent("loadChatFailed");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
    }

    private static void changeDNDMode(Activity activity) {
        // Sent after the server accepts a DND change and the local flag has been flipped.
        Intent i = new Intent("changeDNDMode");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
    }

    private static void beginVisitorChat() {
        // Carries the new chat's id and visitor name plus the chat list from the last load.
        Intent i = new Intent("beginVisitorChat");
        i.putExtra("clientName", clientName);
        i.putExtra("chatId", chatId);
        i.putExtra("chatData", chatItems.toString());
        LocalBroadcastManager.getInstance(UILApplication.getAppContext()).sendBroadcast(i);
    }

    private static void visitorChatFailed() {
        // Sent when a chat invitation fails, whether by server reply or transport error.
        Intent i = new Intent("visitorChatFailed");
        LocalBroadcastManager.getInstance(UILApplication.getAppContext()).sendBroadcast(i);
    }

    private static void logUserOut(){
        // Sent by every outcome of logoutUser.
        Intent i = new Intent("logUserOut");
        LocalBroadcastManager.getInstance(UILApplication.getAppContext()).sendBroadcast(i);
    }

    /**
     * Picks a layout by screen size in dp: width under 432 with height above 592 and at most
     * 683.43 gets med, anything else lrg. E.g. 411 by 683.43 gives med, 411 by 732 gives lrg, 480
     * by 640 gives lrg.
     */
    static void setContentView(int lrg,
                               int med,
                               Activity mActivity) {
        try {
            ScreenUtility screenUtility = new ScreenUtility(mActivity);
            if ((screenUtility.getDpWidth() < 432)
                    && ((screenUtility.getDpHeight() > 592) && (screenUtility.getDpHeight() <= 683.43))) {
                mActivity.setContentView(med);
            } else {
                mActivity.setContentView(lrg);
            }
        } catch (Exception e) {
            // A failure is only printed, leaving the activity without either layout from this
            // call.
            e.printStackTrace();
        }
    }

    /**
     * Task Manager data
     */
    public static ArrayList<Agent> assignedAgents = new ArrayList<>();

    /**
     * Groups, sales opportunities, marketing efforts and vendor co-ops, with their id-to-label
     * maps below, are refilled by buildOutSyncEntities.
     */
    public static ArrayList<Group> groups = new ArrayList<>();
    public static ArrayList<SalesOpportunity> salesOpportunities = new ArrayList<>();
    public static ArrayList<MarketingEffort> marketingEfforts = new ArrayList<>();
    public static ArrayList<VendorCoop> vendorCoops = new ArrayList<>();
    /**
     * types, classifications, travelTypes, pinnedStatus and priorities are replaced by
     * buildOutTaskPickerData.
     */
    public static Map<String, String> types = new HashMap<>();
    public static Map<String, String> classifications;
    public static Map<String, String> pinnedStatus;
    public static Map<String, String> travelTypes;
    public static ArrayList<String> priorities;
    /**
     * Agent id as text mapped to agent name, rebuilt together with assignedAgents by
     * buildOutAssignedAgents.
     */
    public static Map<String, String> assignedToAgents = new HashMap<>();
    /**
     * Group id mapped to group number rather than group name.
     */
    public static Map<String, String> mapOfGroups = new HashMap<>();
    public static Map<String, String> mapOfSalesOpp = new HashMap<>();
    public static Map<String, String> mapOfMarketingEff = new HashMap<>();
    public static Map<String, String> mapOfVendorCoops = new HashMap<>();
    public static boolean shouldReloadTask = false;
    public static boolean isClientLoadedFromTask = false;
    public static boolean pushToPastDueTasks = false;
    public static int listPosition;
    public static int taskPosition;

    public static Comment selectedComment;

    /**
     * Replaced by buildOutGlobalTaskFilterArray, one model per filter holding its tasks.
     */
    public static ArrayList<TaskFilterModel> taskFilters;

    /**
     * Shows an alert dialog that offers to upload lead forms and tasks saved while offline.
     **/
    public static void showAlertDialog(String title,
                                       String message,
                                       final Context context,
                                       String positive,
                                       String negative,
                                       Boolean isFormSubmittedYet,
                                       boolean isTaskDataSubmitted,
                                       ArrayList<String> tableNames,
                                       boolean isSuccess,
                                       boolean retry) {
        // Any exception while building or showing the dialog is caught at the end and only
        // printed.
        try {
            // Splits tableNames: "tasks" goes to tasks, every other name to lead_forms. E.g.
            // ["lead_form_null", "tasks"] gives tasks ["tasks"] and lead_forms ["lead_form_null"],
            // which the next step then empties.
            final ArrayList<String> tasks = new ArrayList<>();
            final ArrayList<String> lead_forms = new ArrayList<>();

            if ((tableNames != null)
                    && (tableNames.size() != 0)) {
                for (String table : tableNames) {
                    if (table.equals("tasks"))
                        tasks.add(table);
                    else
                        lead_forms.add(table);
                }
            }
            
            // A single "lead_form_null" entry counts as no lead forms, so a positive click goes to
            // the task branch instead.
            if ((lead_forms.size() == 1)
                    && (lead_forms.get(0).equals("lead_form_null"))) {
                lead_forms.clear();
            }

            // With a null context nothing is shown and no upload can start.
            if (context != null) {
                // A done icon for success messages, the system alert icon otherwise.
                int image = isSuccess ? R.drawable.ic_done : android.R.drawable.ic_dialog_alert;
                AlertDialog.Builder builder;

                // Material dialog theme from Lollipop on; older versions use the context's default
                // theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog);
                } else {
                    builder = new AlertDialog.Builder(context);
                }
                // checkTaskData passes a null positive text for its offline notice, and
                // AlertDialog leaves out a button whose text is empty, so only the negative OK
                // appears there.
                builder.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                            // Dismisses first; the upload then runs behind the LoadingSplash
                            // screen started below.
                            public void onClick(final DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Forms are uploaded first when there are any and they are not
                                // marked submitted; tasks are handled in this branch only when
                                // there are no forms to send.
                                if (!isFormSubmittedYet){
                                    if ((lead_forms != null)
                                            && (lead_forms.size() != 0)) {
                                        // LoadingSplash is started before the database is read, so
                                        // it is on screen while the upload runs.
                                        context.startActivity(new Intent(context, LoadingSplash.class));
                                      // getLocalForm fills agentIdArr and listOfMapFormData, which
                                      // syncLeadForm reads, so the upload has to wait for this
                                      // callback.
                                      getLocalForm(context, lead_forms, new CompletionCallback() {
                                            @Override
                                            public void onSuccess(Boolean isSuccessful) {
                                                if (isSuccessful) {
                                                    // An empty agentIdArr means the tables held no rows,
                                                    // so nothing is sent.
                                                    if (agentIdArr.size() != 0) {
                                                        syncLeadForm(
                                                                context,
                                                                agentIdArr,
                                                                listOfMapFormData,
                                                                lead_forms,
                                                                new CompletionCallback() {
                                                                    @Override
                                                                    public void onSuccess(Boolean isSuccessful) {
                                                                        if (isSuccessful) {
                                                                            // Cleared only after success, so a failed upload
                                                                            // leaves the lists for the next attempt.
                                                                            lead_forms.clear();
                                                                            listOfMapFormData.clear();
                                                                            agentIdArr.clear();
                                                                        }
                                                                    }

                                                                });
                                                    }

                                                } else {
                                                    // Reading the local forms failed, so no form counts
                                                    // as submitted.
                                                    localFormSubmitted = false;
                                                }
                                            }
                                        });

                                    } else {
                                        // Only when there are no forms: upload tasks unless the
                                        // caller marked them as already submitted.
                                        if (!isTaskDataSubmitted){
                                            if ((tasks != null)
                                                    && (tasks.size() != 0)) {
                                                context.startActivity(new Intent(context, LoadingSplash.class));
                                                // getLocalTask must finish first because
                                                // syncTaskData sends listOfTaskData.
                                                getLocalTask(context, new CompletionCallback() {
                                                    @Override
                                                    public void onSuccess(Boolean isSuccessful) {
                                                        if (isSuccessful) {
                                                            // tasks.get(0) is the name "tasks", which
                                                            // deleteTaskRows and removeTaskTable compare with
                                                            // DatabaseHelper.TASK_TABLE_NAME before touching the
                                                            // database.
                                                            syncTaskData(context, tasks.get(0), new CompletionCallback() {
                                                                @Override
                                                                public void onSuccess(Boolean isSuccessful) {
                                                                    dialog.dismiss();
                                                                    // Records the upload result and clears the error
                                                                    // flag so a later checkTaskData can prompt again.
                                                                    localTaskSubmitted = isSuccessful;
                                                                    isTaskError = false;
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        } else {
                                            dialog.dismiss();
                                            // Tasks were marked as submitted by the caller, so the
                                            // flag is reset and nothing is sent.
                                            localTaskSubmitted = false;
                                        }
                                    }
                                } else {
                                    // Forms are marked as submitted by the caller, so only the
                                    // task branch runs.
                                    localFormSubmitted = false;
                                    dialog.dismiss();
                                    if (!isTaskDataSubmitted){
                                        if ((tasks != null)
                                                && (tasks.size() != 0)) {
                                            context.startActivity(new Intent(context, LoadingSplash.class));
                                            getLocalTask(context, new CompletionCallback() {
                                                @Override
                                                public void onSuccess(Boolean isSuccessful) {
                                                    if (isSuccessful) {
                                                        syncTaskData(context, tasks.get(0), new CompletionCallback() {
                                                            @Override
                                                            public void onSuccess(Boolean isSuccessful) {
                                                                dialog.dismiss();
                                                                localTaskSubmitted = isSuccessful;
                                                                isTaskError = false;
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        dialog.dismiss();
                                        localTaskSubmitted = false;
                                    }
                                }
                                // Independent of the branches above: with retry set, tasks are
                                // read and sent again against DatabaseHelper.TASK_TABLE_NAME, and
                                // isTaskRetry blocks checkTaskData's prompt meanwhile.
                                if (retry){
                                    isTaskRetry = true;
                                    context.startActivity(new Intent(context, LoadingSplash.class));
                                    getLocalTask(context, new CompletionCallback() {
                                        @Override
                                        public void onSuccess(Boolean isSuccessful) {
                                            if (isSuccessful) {
                                                syncTaskData(context, DatabaseHelper.TASK_TABLE_NAME, new CompletionCallback() {
                                                    @Override
                                                    public void onSuccess(Boolean isSuccessful) {
                                                        dialog.dismiss();
                                                        // Records the retry's result, then clears both flags
                                                        // so later checks behave as before.
                                                        if (isSuccessful) {
                                                            localTaskSubmitted = true;
                                                        } else {
                                                            localTaskSubmitted = false;
                                                        }
                                                        isTaskRetry = false;
                                                        isTaskError = false;
                                                    }
                                                });
                                            } else {
                                                Log.e("GET LOCAL TASK", "FAILED");
                                            }
                                        }
                                    });
                                } else {
                                    // Without retry this flag is reset right after any upload
                                    // above has been started; that upload's callback sets it again
                                    // when it finishes.
                                    localTaskSubmitted = false;
                                }
                            }
                        })
                        .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                            // Not Now or OK only closes the dialog and clears isTaskError; stored
                            // rows stay for the next check.
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                isTaskError = false;
                            }
                        })
                        .setIcon(image)
                        .setCancelable(false)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        })
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetch local data to sync with web.
     **/
    @SuppressLint("Recycle")
    static void getLocalForm(final Context context,
                             final ArrayList<String> tableNames,
                             final CompletionCallback completionCallback){

        // Opened through DatabaseHelper, the same helper that deleteLeadFormsRows and
        // removeLeadFormsTable use afterwards.
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Counts loop passes; it equals tableNames.size() after the loop unless an exception
        // escapes it.
        int syncs = 0;
        // A new list per call, unlike listOfMapFormData, which keeps entries from earlier calls.
        agentIdArr = new ArrayList<>();
        for (String table_name : tableNames) {
            syncs++;
            // Table names come from sqlite_master through checkLeadFormData and are concatenated
            // into the query.
            cursor = db.rawQuery("SELECT * FROM " + table_name, null);
            String[] columnNames = cursor.getColumnNames();
            List<String> listofTableColumn = new ArrayList<>();
            formIdArr = new ArrayList<>();
            Collections.addAll(listofTableColumn, columnNames);
            Map<String, Object> map = new HashMap<>();
            ArrayList<String> items = new ArrayList<>();
            // Tables without rows add nothing to either list.
            int count = cursor.getCount();
            if (count > 0) {
                List<String> dataArr = new ArrayList<>();
                cursor.moveToFirst();
                try {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        // Per row: column 1 goes to agentIdArr, column 0 is kept as the row id,
                        // then columns 2 onward follow, so each row adds columnCount minus 1
                        // values to dataArr in that order.
                        agentIdArr.add(cursor.getString(1));
                        dataArr.add(cursor.getString(0));
                        for (int i1 = 2; i1 < cursor.getColumnCount(); i1++) {
                            dataArr.add(cursor.getString(i1));
                        }
                        cursor.moveToNext();
                    }
                } catch (Exception e){
                    // A failure while reading is printed and the values read so far are still
                    // used.
                    e.printStackTrace();
                }
                // dataArr is flat; each batch is then read by position against items, so batch i
                // has to hold one row's values in the order above.
                List<List<String>> batchOfArrays = new ArrayList<>(ListUtil.createBatchOfArrays(dataArr, count));
                // Keys in the same order as the values: "id" for column 0, then names from column
                // 2, leaving out column 1. E.g. columns (id, agent_id, first_name, email) give
                // [id, first_name, email].
                items.add("id");
                for (int i = 2; i < listofTableColumn.size(); i++){
                    items.add(listofTableColumn.get(i));
                }
                for (int i1 = 0; i1 < batchOfArrays.size(); i1++) {
                    List<String> finalItems = batchOfArrays.get(i1);
                    for (int i = 0; i < items.size(); i++) {
                        // These two columns are sent without surrounding quotes
                        if ((items.get(i).equals("travel_interests"))
                                || (items.get(i).equals("travel_types"))) {
                            map.put("\"" + items.get(i) + "\"", finalItems.get(i));
                        } else {
                            // Every other value is wrapped in quotes: first_name Ann becomes key
                            // "first_name" and value "Ann", quote characters included, so the
                            // list's later toString reads like JSON.
                            map.put("\"" + items.get(i) + "\"", "\"" + finalItems.get(i) + "\"");
                        }
                    }
                    // map is reused for every row of this table, so a copy is stored; without it
                    // every entry would be the same object showing the last row's values.
                    HashMap<String, Object> newMap = new HashMap<>(map);
                    listOfMapFormData.add(newMap);
                }
            }
        }
        // The cursor closed here is the last table's; success is reported only on this path.
        if (syncs == tableNames.size()) {
            cursor.close();
            completionCallback.onSuccess(true);
        }
    }
    
    /**
     * Reads every row of DatabaseHelper.TASK_TABLE_NAME into listOfTaskData as column name to
     * text, leaving out column 0, and reports success once there is one map per row.
     */
    public static void getLocalTask(final Context context, final CompletionCallback completionCallback){
        // Replaced on each call, so entries left from an earlier sync are dropped.
        listOfTaskData = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        cursor = db.rawQuery("SELECT * FROM " + DatabaseHelper.TASK_TABLE_NAME, null);
        String[] columnNames = cursor.getColumnNames();
        List<String> listofTableColumn = new ArrayList<>();
        Collections.addAll(listofTableColumn, columnNames);
        // Drops the first column name so names line up with the values read from index 1.
        listofTableColumn.remove(0);
        int count = cursor.getCount();
        if (count > 0) {
            List<String> dataArr = new ArrayList<>();
            cursor.moveToFirst();
            try {
                for (int i = 0; i < cursor.getCount(); i++) {
                    // Columns from index 1 on, so each row contributes columnCount minus 1 values
                    // to dataArr.
                    for (int i1 = 1; i1 < cursor.getColumnCount(); i1++) {
                        dataArr.add(cursor.getString(i1));
                    }
                    cursor.moveToNext();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            List<List<String>> batchOfArrays = new ArrayList<>(ListUtil.createBatchOfArrays(dataArr, count));
            for (int i = 0; i < batchOfArrays.size(); i++) {
                Map<String, Object> map = new HashMap<>();
                for (int i1 = 0; i1 < listofTableColumn.size(); i1++) {
                    // Pairs names and values by position. E.g. columns (id, name, pinned) and row
                    // (3, Call, 1) give {name=Call, pinned=1}.
                    map.put(listofTableColumn.get(i1), batchOfArrays.get(i).get(i1));
                }
                listOfTaskData.add(map);
            }
        }
        // An empty table gives 0 == 0, so success is reported with an empty list, and syncTaskData
        // then sends nothing.
        if(count == listOfTaskData.size()){
            cursor.close();
            completionCallback.onSuccess(true);

        }
    }

    /**
     * Sends each stored task; once a task is accepted its rows are deleted by name, and when the
     * table is left empty it is dropped and the callback gets true. It relies on getLocalTask
     * having filled listOfTaskData.
     */
    static void syncTaskData(final Context context,
                             final String table,
                             final CompletionCallback completionCallback){
        // Fresh list each call; each task name is added before sending and removed after its rows
        // are deleted.
        taskErrorsArray = new ArrayList<>();
        if (listOfTaskData.size() != 0){
            for (final Map<String, Object> task : listOfTaskData) {
                // pinned is stored as "0" or "1" text; it is turned into a boolean so Gson sends
                // true or false, e.g. "1" becomes true.
                if (task.get("pinned").equals("0")){
                    task.put("pinned", false);
                }
                if (task.get("pinned").equals("1")){
                    task.put("pinned", true);
                }
                // The name is the key for deleting rows, so every stored task with the same name
                // is deleted together.
                final String taskTitle = task.get("name").toString();
                taskErrorsArray.add(taskTitle);
                createNewTask(task, new CompletionCallback() {
                    @Override
                    public void onSuccess(Boolean isSuccess) {
                        if (isSuccess){
                            // isTaskError is the static flag createNewTask set on its most recent
                            // reply, so with several tasks in flight it reflects whichever reply
                            // came last.
                            if (!isTaskError) {
                                deleteTaskRows(context, taskTitle, table, new CompletionCallback() {
                                    @Override
                                    public void onSuccess(Boolean isSuccessful) {
                                        // This runs in a later network callback, after the for
                                        // loop has finished, so removing from listOfTaskData does
                                        // not disturb the iteration.
                                        taskErrorsArray.remove(taskTitle);
                                        listOfTaskData.remove(task);
                                        if (isSuccessful) {
                                            // Only the callback that finds the table empty drops
                                            // it and reports to the caller.
                                            if (isTableEmpty(table, context)) {
                                                removeTaskTable(context, table, new CompletionCallback() {
                                                    @Override
                                                    public void onSuccess(Boolean isSuccessful) {
                                                        if (isSuccessful) {
                                                            taskErrorsArray.clear();
                                                            listOfTaskData.clear();
                                                            if(listOfTaskData.size() == 0){
                                                                completionCallback.onSuccess(true);
                                                            }else {
                                                                completionCallback.onSuccess(false);
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * One task name per line, each followed by a newline: ["A", "B"] gives "A\nB\n", and an empty
     * list gives no text.
     */
    public static String getTaskErrorMessage(ArrayList<String> taskErrorsArray){
        StringBuilder msg = new StringBuilder();
        for (String task : taskErrorsArray){
            msg.append(task).append("\n");
        }
        return msg.toString();
    }

    /**
     * "task" for one entry, "tasks" for more, and no text for null or empty.
     */
    public static String getTaskString(ArrayList<String> taskArray){
        String string = "";
        if (taskArray != null){
            if (taskArray.size() == 1){
                string = "task";
            } else if (taskArray.size() > 1){
                string = "tasks";
            }
        }
        return string;
    }

    /**
     * queryNumEntries counts the rows, so true means the table exists with no rows; a missing
     * table throws instead.
     */
    static boolean isTableEmpty(String table, Context context){
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        return (DatabaseUtils.queryNumEntries(db, table)) == 0;
    }

    /**
     * Sends every stored form row in one request under the first agent id; when the server accepts
     * it with no failures the rows are deleted, then the tables dropped, and only then does the
     * callback hear true.
     */
    static void syncLeadForm(final Context context,
                             final ArrayList<String> agentIdArr,
                             ArrayList<Map<String, Object>> listOfMapFormData,
                             final ArrayList<String> lead_forms,
                             final CompletionCallback completionCallback){
        // agentIdArr must not be empty here; showAlertDialog checks its size before calling.
        submitLeadForm(agentIdArr.get(0), listOfMapFormData, new CompletionCallback() {
            @Override
            public void onSuccess(Boolean isSuccessful) {
                if (isSuccessful){
                    // Set on any accepted upload, including one that lists failures.
                    localFormSubmitted = true;
                    // With failures the local rows are kept, so the forms stay stored;
                    // alertErrorMessage names the clients that failed.
                    if (!leadFormErrors) {
                        try {
                            // Rows are deleted before the tables are dropped; if either step fails
                            // the chain stops and nothing is reported.
                            deleteLeadFormsRows(context, lead_forms, new CompletionCallback() {
                                @Override
                                public void onSuccess(Boolean isSuccessful) {
                                    if (isSuccessful) {
                                        removeLeadFormsTable(context, lead_forms, new CompletionCallback() {
                                            @Override
                                            public void onSuccess(Boolean isSuccessful) {
                                                if (isSuccessful) {
                                                    completionCallback.onSuccess(true);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Deletes every row of each named table in order; the first SQLException reports false and
     * leaves later tables untouched.
     */
    static void deleteLeadFormsRows(Context context,
                                    ArrayList<String> tableNames,
                                    CompletionCallback completionCallback){
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        try {
            for (String tableName : tableNames) {
                db.execSQL("DELETE FROM " + tableName);
            }
            completionCallback.onSuccess(true);
        } catch (SQLException sqlException){
            completionCallback.onSuccess(false);
            sqlException.printStackTrace();
        }
    }

    /**
     * IF EXISTS lets a table that is already gone pass without error.
     */
    static void removeLeadFormsTable(Context context,
                                     ArrayList<String> tableNames,
                                     CompletionCallback completionCallback){
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        try {
            for (String tableName : tableNames) {
                db.execSQL("DROP TABLE IF EXISTS " + tableName);
            }
            completionCallback.onSuccess(true);

        } catch (SQLException sqlException){
            completionCallback.onSuccess(false);
            sqlException.printStackTrace();
        }
    }

    /**
     * Acts only on DatabaseHelper.TASK_TABLE_NAME; any other table name reports true without
     * touching the database.
     */
    static void deleteTaskRows(Context context,
                               String taskTitle,
                               String table,
                               CompletionCallback completionCallback){
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            if (table.equals(DatabaseHelper.TASK_TABLE_NAME)){
                // The name is bound as an argument, so quotes in a task name do not change the
                // statement.
                db.execSQL("DELETE FROM " + DatabaseHelper.TASK_TABLE_NAME + " WHERE name=?", new Object[]{taskTitle});
                Log.d("DELETE TASK", "*** " + "Deleted tasks with name " + taskTitle + "from table " + DatabaseHelper.TASK_TABLE_NAME);
                // Closes the helper's database after the delete; later calls get it again from
                // DatabaseHelper.
                db.close();
            }
            completionCallback.onSuccess(true);
        } catch (SQLException sqlException){
            completionCallback.onSuccess(false);
            sqlException.printStackTrace();
        }
    }

    /**
     * Drops the tasks table only when the name matches DatabaseHelper.TASK_TABLE_NAME; any other
     * name reports true with no change.
     */
    static void removeTaskTable(Context context,
                                String table,
                                CompletionCallback completionCallback){
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        try {
            if (table.equals(DatabaseHelper.TASK_TABLE_NAME)){
                db.execSQL("DROP TABLE IF EXISTS " + DatabaseHelper.TASK_TABLE_NAME); // Remove all tasks...
                db.close();
            }
            completionCallback.onSuccess(true);
        } catch (SQLException sqlException){
            completionCallback.onSuccess(false);
            sqlException.printStackTrace();
        }
    }

    /**
     * Posts all stored form rows as one form_data field with the agent and session ids; the
     * callback gets true when the server accepts the batch, even if some clients failed.
     */
    public static void submitLeadForm(final String agentId,
                                      final ArrayList<Map<String, Object>> listOfMapFormData,
                                      final CompletionCallback completionCallback){
       final String session_id = getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "");
        RequestQueue requestQueue = VolleyManager.getInstance().getRequestQueue();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://crm.agencyportal.example/ClientLeadForms/mobileProcess",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.d("RESPONSE = ", response);
                            JSONObject obj = new JSONObject(response);
                            String result = obj.getString("success");
                            // Success requires this exact text in "success"; any other text
                            // reports false.
                            if (result.equals("Form successfully submitted.")) {
                                // Without a failures list every client was created and
                                // leadFormErrors is cleared.
                                if (!obj.has("failures")) {
                                    leadFormErrors = false;
                                    completionCallback.onSuccess(true);
                                    Log.d("LEAD_FORM_RESULT = ", result);
                                } else { // Displays which accounts weren't able to be created yet.
                                    leadFormErrors = true;
                                    Log.d("LEAD_FORM_RESULT = ", result);
                                    JSONArray failures = obj.getJSONArray("failures");
                                    alertErrorMessage = "";
                                    for (int i = 0; i < failures.length(); i++) {
                                        JSONObject obj1 = failures.getJSONObject(i);
                                        String first_name = obj1.getString("first_name");
                                        String last_name = obj1.getString("last_name");
                                        String client_name = first_name + " " + last_name;
                                        String email = obj1.getString("email");
                                        // E.g. first_name Jo, last_name Ray and email e1 add the
                                        // line "Jo Ray-e1" followed by a newline.
                                        String invalid_fields = client_name + "" + "-" + email + "" + "\n";
                                        alertErrorMessage += invalid_fields;
                                    }
                                    // Still reported as true: the request went through, and
                                    // leadFormErrors tells syncLeadForm to keep the rows.
                                    completionCallback.onSuccess(true);
                                }
                            } else {
                                completionCallback.onSuccess(false);
                                Log.d("LEAD_FORM_RESULT = ", "ERROR");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            completionCallback.onSuccess(false);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.d("ERROR", "error => " + error.toString());
                        completionCallback.onSuccess(false);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("agent_id", agentId);
                params.put("session_id", session_id);
                // Java's toString of the list of maps with each = turned into :, e.g. [{"id"="5"}]
                // becomes [{"id":"5"}]; because getLocalForm quoted keys and values this reads
                // like JSON, and any = inside a value becomes : too.
                params.put("form_data", listOfMapFormData.toString().replace("=", ":"));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Sends the device model as the User-Agent.
                headers.put("User-Agent", Build.MODEL);
                return headers;
            }
        };
        // 40 second timeout and no retries, so a batch is not posted twice.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Fetches the agent's lead forms and stores them for offline use.
     **/
    public static void getLeadForms(final String agentId,
                                    final CompletionCallback completionCallback) {
        // Reads the session id once, when the request is built.
        final String session_id = getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "");
        RequestQueue queue = VolleyManager.getInstance().getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://crm.agencyportal.example/ClientLeadForms/mobileGetForms",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            final JSONObject obj = new JSONObject(response);
                            // A reply without a "forms" key counts as nothing to fetch and reports
                            // success.
                            if (obj.has("forms")){
                                String forms = obj.getString("forms");
                                DLManager dl = new DLManager();
                                // Caches the raw forms JSON as client_lead_forms.txt, the name
                                // loadLeadFormsOffline reads.
                                dl.new WriteToAppDirectory().execute("client_lead_forms.txt", forms);
                                Gson gson = new Gson();
                                // TypeToken keeps the generic HashMap of strings type for Gson.
                                Type mapType = new TypeToken<HashMap<String, String>>() {}.getType();
                                mapOfLeadForms = gson.fromJson(forms, mapType);

                                // Then builds the sorted forms list and downloads each form's page
                                // with its styles and scripts; the caller hears the result of that
                                // download chain.
                                buildFormArray(mapOfLeadForms, new CompletionCallback() {
                                            @Override
                                            public void onSuccess(Boolean isSuccessful) {
                                                if (isSuccessful){
                                                    Log.d("LeadForm", "Build form Array");
                                                    // Now, fetch the form data.
                                                    getClientFormData(new CompletionCallback() {
                                                        @Override
                                                        public void onSuccess(Boolean isSuccessful) {
                                                            if (isSuccessful){
                                                                Log.d("LeadForm", "Download client lead forms and added to files.");
                                                                completionCallback.onSuccess(true);
                                                            } else {
                                                                completionCallback.onSuccess(false);
                                                            }
                                                        }
                                                    });

                                                } else {
                                                    Log.e("LeadForm_Error", "Could build form array");
                                                }
                                            }
                                        });
                            } else {
                                completionCallback.onSuccess(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that is not a JSON object reports false.
                            completionCallback.onSuccess(false);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ERROR", "error => " + error.toString());
                        // The sync waits on this answer, so a failed fetch is reported too.
                        completionCallback.onSuccess(false);
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("agent_id", agentId);
                params.put("session_id", session_id);
                return params;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Cleared first, so a missing cache file leaves the map empty rather than holding earlier
     * forms.
     */
    public static void loadLeadFormsOffline() {
        mapOfLeadForms.clear();
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.lorrotia.erezmobile/hardFiles/client_lead_forms.txt";
        File formsFile = new File(filePath);
        if (formsFile.exists()) {
            Map<String, String> map = MapUtil.createMapFromFile(filePath);
            // A null result from MapUtil.createMapFromFile throws here instead of leaving a null
            // map.
            Objects.requireNonNull(map);
            mapOfLeadForms = new HashMap<>(map);
        } else {
            Log.e("getLeadFormOffline", "client_lead_forms.txt doesn't exist");
        }
    }

    //This method fetches the data from localdb, and check if has unsent data from offline mode
    static void checkLeadFormData(Context context){
        // Opens the database file by path, read-only and separate from DatabaseHelper, only to
        // count pending rows.
        final String DB_FILEPATH = "data/data/com.lorrotia.erezmobile/databases/cpmaxxmobile.db";
        SQLiteDatabase db;
        File file = new File(DB_FILEPATH);
        ArrayList<String> tableNames = new ArrayList<>();
        try {
            if (file.exists()) {
                Log.i("DB Exist", "YES");
                db = SQLiteDatabase.openDatabase(DB_FILEPATH,
                        null,
                        SQLiteDatabase.OPEN_READONLY);
                // Lists user tables, leaving out SQLite's and Android's internal ones.
                Cursor cursor = db.rawQuery("SELECT name FROM " +
                            "sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'android_%'", null);
                int counter = 0;
                try {
                    if(cursor.moveToFirst()) {
                        // Retrieve the values
                        do {
                            // Collects every table name, "tasks" included, for the dialog.
                            tableNames.add(cursor.getString(cursor.getColumnIndex("name")));
                            // move to the next row
                            cursor.moveToNext();
                        } while(!cursor.isAfterLast());
                    }
                    // Sums the rows of every table except "tasks". E.g. two form tables holding 2
                    // and 1 rows give 3, and the message says 3 client forms that need syncing.
                    for (String table : tableNames){
                        if (!table.equals("tasks")) {
                            cursor = db.rawQuery("SELECT * FROM " + table, null);
                            counter += cursor.getCount();
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                cursor.close();
                // Forms come first: the task check runs only when no form rows are pending.
                if (counter > 0){
                    String message = "You have " +
                            String.valueOf(counter) + " client " +
                            (counter > 1 ? "forms that need" : "form that needs") +
                            " to be synced with CP Maxx. Would you like to upload them now?";
                    // The full table list is passed, "tasks" included; showAlertDialog's split
                    // makes a click upload the forms only.
                    showAlertDialog("Client Lead Forms", message, context, "Upload", "Not Now", false, false, tableNames, false, false);
                } else {
                    checkTaskData(context);
                }
            } else {
                Log.i("DB Exist", "NO");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //This method fetches the data from localdb, and check if has unsent data from offline mode
    public static void checkTaskData(Context context){
        // Counts rows in "tasks" only; offline it shows an OK-only notice, online an upload prompt
        // unless a retry is running or the last task reply was an error.
        final String DB_FILEPATH = "data/data/com.lorrotia.erezmobile/databases/cpmaxxmobile.db";
        SQLiteDatabase db;
        File file = new File(DB_FILEPATH);
        ArrayList<String> tableNames = new ArrayList<>();
        // Fresh Connectivity for the online check below.
        connectivity = new Connectivity(UILApplication.getAppContext());
        try {
            if (file.exists()) {
                Log.i("DB Exist", "YES");
                db = SQLiteDatabase.openDatabase(DB_FILEPATH,
                        null,
                        SQLiteDatabase.OPEN_READONLY);
                Cursor cursor = db.rawQuery("SELECT name FROM " +
                        "sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'android_%'", null);
                int counter = 0;
                try {
                    if(cursor.moveToFirst()) {
                        // Retrieve the values
                        do {
                            tableNames.add(cursor.getString(cursor.getColumnIndex("name")));
                            // move to the next row
                            cursor.moveToNext();
                        } while(!cursor.isAfterLast());
                    }
                    for (String table : tableNames){
                        // Only the "tasks" table counts here.
                        if (table.equals("tasks")) {
                            cursor = db.rawQuery("SELECT * FROM " + table, null);
                            counter += cursor.getCount();
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                cursor.close();
                if (counter > 0){
                    String message;
                    String taskCount = String.valueOf(counter);
                    // Singular wording for one task, plural otherwise, e.g. 2 gives " tasks that
                    // need".
                    String countMessage = (counter > 1 ? " tasks that need" : " task that needs");
                    if (!connectivity.amOnline()) {
                        message = "You have " + taskCount + countMessage + " to be " + "synced with CP Maxx. Your task manager items will be updated once you are back online and sync your tasks.";
                        // Null positive text, null form flag and null table list: the dialog can
                        // only be dismissed with OK, so no upload starts.
                        showAlertDialog("Task Manager", message, context, null, "OK", null, false, null, false, false);
                    } else {
                        if ((!isTaskRetry) && (!isTaskError)){
                            message = "You have " + taskCount + countMessage + " to be " + "synced with CP Maxx. Would you like to upload them now?";
                            // Passes just "tasks", so lead_forms stays empty and the task branch
                            // runs.
                            showAlertDialog("Task Manager", message, context, "Upload", "Not Now", false, false, new ArrayList<>(Collections.singletonList("tasks")), false, false);
                        }
                    }
                }
                // Closes the read-only handle opened above.
                db.close();
            } else {
                Log.i("DB Exist", "NO");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads each form's page as index_ plus id .html from the site in the websiteUrl
     * preference; the download that brings formsLeft to 0 goes on to fetch styles and scripts and
     * reports the result.
     */
    private static void getClientFormData(final CompletionCallback completionCallback){
        DLManager dl = new DLManager();
        String URL = "https://" + getSharedPreferences(UILApplication.getAppContext()).getString("websiteUrl", "") + "/ClientLeadForms/offline/";
        int downloadsStarted = 0;
        for (final FormModel form : forms) {
            // Set to the total again before each download starts, so the callbacks count down from
            // the form count.
            formsLeft = forms.size();
            dl.downloadForms(URL + form.getId(),"index_" + form.getId() + ".html", new CompletionCallback() {
                @Override
                public void onSuccess(Boolean isSuccessful) {
                    if (isSuccessful){
                        // E.g. with 3 forms the successful callbacks leave 2, 1, then 0; only the
                        // last one gets true from extractJSAndCSS.
                        --formsLeft;
                        // Every successful page is still parsed for its link and script URLs, so
                        // the URL lists are complete when the last one continues.
                        extractJSAndCSS(formsLeft, form, forms, new CompletionCallback() {
                            @Override
                            public void onSuccess(Boolean isSuccessful) {
                                if (isSuccessful){
                                    // CSS first, then JS; the JS step's result is what the caller
                                    // receives.
                                    loadCSSData(cssArray, new CompletionCallback() {
                                        @Override
                                        public void onSuccess(Boolean isSuccessful) {
                                            if (isSuccessful){
                                                loadJsData(jsArray, new CompletionCallback() {
                                                    @Override
                                                    public void onSuccess(Boolean isSuccessful) {
                                                        // The last form page is saved: the sync of the forms is done.
                                                        Log.i("LeadForm", "Sync is completed.");
                                                        completionCallback.onSuccess(isSuccessful);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // A failed download reports false at once; other downloads can still
                        // report later.
                        completionCallback.onSuccess(false);
                    }
                }
            });
            ++downloadsStarted;
        }
        // With forms, the last saved page reports the result (above); with none there is nothing to wait for.
        if (forms.isEmpty()){
            Log.i("LeadForm", "Sync is completed.");
            completionCallback.onSuccess(true);
        } else if (downloadsStarted != forms.size()) {
            Log.e("LeadForm", "Could not download Form data.");
            completionCallback.onSuccess(false);
        }
    }

    /**
     * Parses a saved form page, adds its stylesheet and script URLs to cssArray and jsArray, then
     * reports whether this was the last form.
     */
    static void extractJSAndCSS(final int formsLeft, final FormModel form, ArrayList<FormModel> formArray, CompletionCallback completionCallback){
        try {
            String fileName = "index_" + form.getId() + ".html";
            String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.lorrotia.erezmobile/hardFiles/";
            String path = root + fileName;
            File htmlFile = new File(path);

            String httpsUrl;
            if (htmlFile.exists()){
                // attr() returns the raw attribute text, so the base URI given here does not
                // change the URLs collected.
                Document doc = Jsoup.parse(new FileInputStream(htmlFile), "UTF-8", "http://testsite.example/");
                Elements lc = doc.getElementsByTag("link");
                Elements js = doc.getElementsByTag("script");
                ArrayList<String> lcArr = new ArrayList<>();
                ArrayList<String> jsArr = new ArrayList<>();
                for (Element l : lc){
                    String lcs = l.attr("href");
                    lcArr.add(lcs);
                }
                for (Element s : js){
                    String scripts = s.attr("src");
                    jsArr.add(scripts);
                }
                for(String lc1 : lcArr){
                    // Skips empty hrefs and any href containing .ico, such as icon links.
                    if ((!lc1.isEmpty()) && (!lc1.contains(".ico"))){
                        if(!hasHttpScheme(lc1)){
                            httpsUrl = "https:" + lc1;
                            if (!cssArray.contains(httpsUrl))
                                cssArray.add(httpsUrl);
                        } else {
                            if (!cssArray.contains(lc1))
                                cssArray.add(lc1);
                        }
                    }
                }
                for(String js1 : jsArr){
                    if (!js1.isEmpty()){
                        if(!hasHttpScheme(js1)){
                            httpsUrl = "https:" + js1;
                            if (!jsArray.contains(httpsUrl))
                                jsArray.add(httpsUrl);
                        } else {
                            if (!jsArray.contains(js1))
                                jsArray.add(js1);
                        }
                    }
                }
                // formsLeft is the value passed in, so only the call made after the count reached
                // 0 reports true. A missing page file reports nothing, and an IOException is only
                // printed.
                if (formsLeft == 0)
                    completionCallback.onSuccess(true);
                else
                    completionCallback.onSuccess(false);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     Fetches viewing form resources.
     @param id Holds form_id from server.
     @param completionCallback Callback that notifies whether the form resources were loaded, or failed.
     */
    public static void getFormResources(String id, CompletionCallback completionCallback) {
        // Same extraction as extractJSAndCSS, then each URL is mapped to a file of the same name
        // in hardFiles, and those files are joined into clf.css and clf.js.
        try {
                String fileName = "index_" + id + ".html";
                String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.lorrotia.erezmobile/hardFiles/";
                String path = root + fileName;
                String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
                String hardFilesPath = storageRoot + "/Android/data/com.lorrotia.erezmobile/hardFiles/";
                File hardFiles = new File(hardFilesPath);
                File htmlFile = new File(path);
                if (htmlFile.exists()){
                    Document doc = Jsoup.parse(new FileInputStream(htmlFile), "UTF-8", "http://testsite.example/");
                    Elements lc = doc.getElementsByTag("link");
                    Elements js = doc.getElementsByTag("script");
                    ArrayList<String> lcArr = new ArrayList<>();
                    ArrayList<String> jsArr = new ArrayList<>();
                    ArrayList<File> jsFiles = new ArrayList<>();
                    ArrayList<File> cssFiles = new ArrayList<>();
                    for (Element l : lc){
                        String lcs = l.attr("href");
                        lcArr.add(lcs);
                    }
                    for (Element s : js){
                        String scripts = s.attr("src");
                        jsArr.add(scripts);
                    }
                    String httpsUrl;
                    for(String lc1 : lcArr){
                        if ((!lc1.isEmpty()) && (!lc1.contains(".ico"))){
                            if(!hasHttpScheme(lc1)){
                                httpsUrl = "https:" + lc1;
                                if (!cssArray.contains(httpsUrl))
                                    cssArray.add(httpsUrl);
                            } else {
                                if (!cssArray.contains(lc1))
                                    cssArray.add(lc1);
                            }
                        }
                    }
                    for(String js1 : jsArr){
                        if (!js1.isEmpty()){
                            if(!hasHttpScheme(js1)){
                                httpsUrl = "https:" + js1;
                                if (!jsArray.contains(httpsUrl))
                                    jsArray.add(httpsUrl);
                            } else {
                                if (!jsArray.contains(js1))
                                    jsArray.add(js1);
                            }
                        }
                    }

                    for (String css : cssArray){
                        // A page reference to clf.css itself becomes "https:clf.css" and is
                        // skipped, so the joined output is never read into itself.
                        if (!css.equals("https:clf.css")) {
                            String name = getFileName(css);
                            File resourceFile = new File(hardFiles + "/" + name);
                            cssFiles.add(resourceFile);
                        }
                    }
                    for (String jsUrl : jsArray){
                        if (!jsUrl.equals("https:clf.js")) {
                            String name = getFileName(jsUrl);
                            File resourceFile = new File(hardFiles + "/" + name);
                            jsFiles.add(resourceFile);
                        }
                    }
                    File clfCSS = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.lorrotia.erezmobile/hardFiles/" + "clf.css");
                    File clfJS = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.lorrotia.erezmobile/hardFiles/" + "clf.js");
                    // An empty list leaves any existing clf.css as it is instead of truncating it.
                    if (cssFiles.size() != 0)
                        IOCopier.joinFiles(clfCSS, cssFiles);
                    if (jsFiles.size() != 0)
                        IOCopier.joinFiles(clfJS, jsFiles);

                    // Reported only when the page file exists; otherwise the callback is not
                    // called.
                    completionCallback.onSuccess(true);
                }
        } catch (IOException e){
            completionCallback.onSuccess(false);
            e.printStackTrace();
        }
    }

    /**
     * Joins files into one: the destination is truncated, then each existing source is copied in
     * list order.
     */
    public static class IOCopier {
        public static void joinFiles(File destination, ArrayList<File> sources)
                throws IOException {
            OutputStream output = null;
            try {
                output = createAppendableStream(destination);
                for (File source : sources) {
                    if(source.exists())
                    appendFile(output, source);
                }
            } finally {
                // closeQuietly ignores errors on close, so only write errors reach the caller.
                IOUtils.closeQuietly(output);
            }
        }

        private static BufferedOutputStream createAppendableStream(File destination)
                throws FileNotFoundException {
            // false opens for overwrite, not append, so each join starts the destination empty.
            return new BufferedOutputStream(new FileOutputStream(destination, false));
        }

        private static void appendFile(OutputStream output, File source)
                throws IOException {
            InputStream input = null;
            try {
                // Missing sources are skipped without error.
                if(source.exists()) {
                    input = new BufferedInputStream(new FileInputStream(source));
                    IOUtils.copy(input, output);
                }
            } finally {
                IOUtils.closeQuietly(input);
            }
        }
    }

    /**
     * Checks whether a web resource (css, js, etc) URL starts with an http or https scheme.
     * @param url The resource URL taken from the form's html file.
     * @return true if the URL starts with "http:" or "https:".
     */
    public static boolean hasHttpScheme(String url) {
        // Case-sensitive: "HTTPS:" and scheme-relative "//host" both give false.
        return (url.startsWith("http:") || url.startsWith("https:"));
    }

    /**
     * Starts one download per script URL into a file named after the URL's last segment; the
     * result is reported right after the loop.
     */
    public static void loadJsData(ArrayList<String> jss,
                                  CompletionCallback completionCallback){
        // Counts down once per URL, so it is 0 after the loop for any list size, the empty one
        // included.
        int numOfTimes = jss.size();
        DLManager dl = new DLManager();
        for (String js : jss){
            --numOfTimes;
            // Removes any earlier copy under that name before the download writes it.
            new File(dl.appDirectory, getFileName(js)).delete();
            dl.downloadAndAppendToFile(js, getFileName(js), new CompletionCallback() {
                @Override
                public void onSuccess(Boolean isSuccessful) {
                }
            });
        }
        // The download callbacks are empty, so their outcomes do not affect what is reported.
        if (numOfTimes == 0){
            Log.i("LeadForm", "Loaded all JS into one file.");
            completionCallback.onSuccess(true);
        } else {
            completionCallback.onSuccess(false);
        }
    }

    /**
     * Same steps as loadJsData, for stylesheet URLs.
     */
    public static void loadCSSData(ArrayList<String> css,
                                   CompletionCallback completionCallback){
        int numOfTimes = css.size();
        DLManager dl = new DLManager();
        for (String cssUrl : css){
            --numOfTimes;
            new File(dl.appDirectory, getFileName(cssUrl)).delete();
            dl.downloadAndAppendToFile(cssUrl, getFileName(cssUrl), new CompletionCallback() {
                @Override
                public void onSuccess(Boolean isSuccessful) {
                }
            });
        }
        if (numOfTimes == 0){
            Log.i("LeadForm", "Loaded all CSS into one file");
            completionCallback.onSuccess(true);
        } else {
            completionCallback.onSuccess(false);
        }
    }

    public static String getFileName(String url){
        return FilenameUtils.getName(url);
    }

    /**
     * Returns only the last line of the file, and null for an empty file or a read error. The task
     * and filter caches come from JSON toString, which has no line breaks, so there the last line
     * is the whole text.
     */
    public static String readFromFile(String path) {
        String ret = null;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            String line;
            while ((line = reader.readLine()) != null) {
                // E.g. a file holding "a" and "b" on two lines returns "b".
                ret = line;
            }
            reader.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return ret;
    }

    /**
     * Asks for one attachment by task and attachment id; the reply's base64 file_contents and
     * file_name go to downloadAttachment, whose result the callback repeats.
     */
    public static void getTaskAttachment(final String taskId,
                                         final String attachmentId,
                                         final CompletionCallback completionCallback){
        final String session_id = getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "");
        final String agentId = getSharedPreferences(UILApplication.getAppContext()).getString("agentId", "");
        final Map<String, Object> formDataMap = new HashMap<>();
        formDataMap.put("task_id", taskId);
        formDataMap.put("task_attachment_id", attachmentId);
        RequestQueue queue = VolleyManager.getInstance().getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://crm.agencyportal.example/TasksMobile/getTaskAttachment",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            String fileName;
                            String fileContents;
                            final JSONObject obj = new JSONObject(response);
                            // optString gives an empty string for a missing key rather than
                            // throwing.
                            fileContents = obj.optString("file_contents"); //get base 64 string
                            fileName = obj.optString("file_name");
                            downloadAttachment(fileName, fileContents, new CompletionCallback() {
                                @Override
                                public void onSuccess(Boolean isSuccessful) {
                                    if (isSuccessful){
                                        completionCallback.onSuccess(true);
                                    } else {
                                        completionCallback.onSuccess(false);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            completionCallback.onSuccess(false);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("agent_id", agentId);
                params.put("session_id", session_id);
                // task_id and task_attachment_id go as one JSON object in form_data.
                params.put("form_data", new JSONObject(formDataMap).toString());
                return params;
            }
        };
        // 20 second timeout and no retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Writes the decoded file to the public Downloads folder under the server's file name and asks
     * Android to open it.
     */
    public static void downloadAttachment(String fileName,
                                          String fileContent,
                                          CompletionCallback completionCallback){
        byte[] decodedBytes;
        File attachmentFile;
        try
        {
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            attachmentFile = new File(downloadDir + "/" + fileName);
            // Names that resolve outside Downloads are refused: "../x" canonicalizes to the parent
            // folder, fails the check and throws; the catch at the end only prints it, and the
            // callback is not called.
            if (!isInsideFolder(downloadDir, attachmentFile)) {
                throw new IOException("Invalid attachment file name: " + fileName);
            }
            // Base64.DEFAULT accepts line breaks in the encoded text.
            decodedBytes = Base64.decode(fileContent, Base64.DEFAULT);
            // false overwrites an existing file of the same name.
            FileOutputStream fileOutputStream = new FileOutputStream(attachmentFile,false);
            fileOutputStream.write(decodedBytes);
            fileOutputStream.flush();
            fileOutputStream.close();
            // The authority is the package name plus ".fileprovider" and has to match the
            // FileProvider declared for the app.
            Uri uri = FileProvider.getUriForFile(UILApplication.getAppContext(), UILApplication.getAppContext().getApplicationContext().getPackageName() + ".fileprovider", attachmentFile);
            Intent target = new Intent(Intent.ACTION_VIEW);
            target.setDataAndType(uri,"*/*");
            target.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            target.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Lets the receiving app read the content URI without storage permission.
            target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // true is reported before the viewer starts; if no app can open the file the
                // callback runs again with false.
                completionCallback.onSuccess(true);
                UILApplication.getAppContext().startActivity(target);
            } catch (ActivityNotFoundException e) {
                completionCallback.onSuccess(false);
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve .. and symlinks; the trailing separator stops a sibling such as
     * /Download2/x from matching /Download, and the folder itself does not count as inside.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        return file.getCanonicalPath().startsWith(folderPath + File.separator);
    }

    /**
     * A new comment is posted for a task.
     * @param task_id Each task's id
     * @param task_comment_id Each task's comment id
     * @param comment New comment passed in.
     * @param completionCallback Notifies whether the comment was posted successfully, or not.
     */
    public static void addComment(final String task_id,
                                  final String task_comment_id,
                                  final String comment,
                                  final CompletionCallback completionCallback){
        final String session_id = getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "");
        final String agentId = getSharedPreferences(UILApplication.getAppContext()).getString("agentId", "");
        final Map<String, Object> formDataMap = new HashMap<>();
        // comment, task_id and task_comment_id go as one Gson-built JSON object in form_data.
        formDataMap.put("comment", comment);
        formDataMap.put("task_id", task_id);
        formDataMap.put("task_comment_id", task_comment_id);
        RequestQueue requestQueue = VolleyManager.getInstance().getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://crm.agencyportal.example/TasksMobile/createorUpdateTaskComment",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.d("RESPONSE = ", response);
                            JSONObject obj = new JSONObject(response);
                            // A reply without status throws and reports false; otherwise only
                            // "success" reports true.
                            String status = obj.getString("status");
                            if (status != null){
                                if (status.equals("success")){
                                    completionCallback.onSuccess(true);
                                } else {
                                    completionCallback.onSuccess(false);
                                }
                            }
                        } catch (JSONException e) {
                            completionCallback.onSuccess(false);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ERROR", "error => " + error.toString());
                        completionCallback.onSuccess(false);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("agent_id", agentId);
                params.put("session_id", session_id);
                params.put("form_data", new Gson().toJson(formDataMap));
                // Logs the form data at error level on every request.
                Log.e("FORM_DATA", new Gson().toJson(formDataMap));
                return params;
            }
        };
        // 20 second timeout and no retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * A comment is deleted for each task.
     * @param task_id Each task's id
     * @param task_comment_id Each task's comment ID
     * @param completionCallback Notifies whether the comment was DELETED successfully, or not.
     */
    public static void deleteComment(final int task_id,
                                     final int task_comment_id,
                                     final CompletionCallback completionCallback){
        final String session_id = getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "");
        final String agentId = getSharedPreferences(UILApplication.getAppContext()).getString("agentId", "");
        final Map<String, Object> formDataMap = new HashMap<>();
        // The ids are ints, so form_data carries them as JSON numbers.
        formDataMap.put("task_id", task_id);
        formDataMap.put("task_comment_id", task_comment_id);

        RequestQueue queue = VolleyManager.getInstance().getRequestQueue();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://crm.agencyportal.example/TasksMobile/deleteTaskComment",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            String status = obj.optString("status");

                            // optString turns a missing status into an empty string, which reports
                            // failure unless the error text below matches.
                            if (status.equals("success")){
                                completionCallback.onSuccess(true);
                            } else {
                                String error = obj.optString("error");
                                // This exact error is reported as true, so callers handle it like
                                // a deletion.
                                if (error.equals("You do not have access to this comment")){
                                    completionCallback.onSuccess(true);
                                } else {
                                    completionCallback.onSuccess(false);
                                }
                            }
                        } catch (JSONException e) {
                            completionCallback.onSuccess(false);
                            Log.e("ERROR", e.toString());
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("agent_id", agentId);
                params.put("session_id", session_id);
                params.put("form_data", new JSONObject(formDataMap).toString());
                return params;
            }
        };
        // No retry policy is set, so the queue's defaults apply.
        queue.add(stringRequest);
    }

    /**
     * Refresh data on demand and also fetch the data on the app load up.
     * @param completionCallback Notifies whether the data was loaded successfully, or not.
     */
    public static void loadTasksDataOnline(final CompletionCallback completionCallback){
        // Reads session and agent ids once, when the request is built.
        String session_id = getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "");
        String agentId = getSharedPreferences(UILApplication.getAppContext()).getString("agentId", "");
        DLManager dl = new DLManager();
        RequestQueue queue = VolleyManager.getInstance().getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://crm.agencyportal.example/TasksMobile/allTasks",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            final JSONObject obj = new JSONObject(response);
                            // Re-serialized with JSONObject.toString, which puts it on one line;
                            // readFromFile keeps only the last line, so the offline reload gets
                            // the whole text.
                            String taskResponse = obj.toString();
                            // Caches the reply as tasks.txt, the file loadTasksDataOffline reads.
                            dl.new WriteToAppDirectory().execute("tasks.txt", taskResponse);
                            buildOutGlobalTaskArray(taskResponse, new CompletionCallback() {
                                @Override
                                public void onSuccess(Boolean isSuccessful) {
                                    // buildOutGlobalTaskArray reports true once the top level
                                    // parses; when it does not, it reports nothing and neither
                                    // does this method.
                                    if (isSuccessful){
                                        completionCallback.onSuccess(true);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            completionCallback.onSuccess(false);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.e("RESPONSE", error.toString());
                        // A failed request is reported too, so the caller's screen does not wait on it.
                        completionCallback.onSuccess(false);
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("agent_id", agentId);
                params.put("session_id", session_id);
                return params;
            }
        };
        // 30 second timeout and no retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Same shape as loadTasksDataOnline, but the reply has to be a JSON array of filters.
     */
    public static void loadTaskFilterDataOnline(final CompletionCallback completionCallback){
        String session_id = getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "");
        String agentId = getSharedPreferences(UILApplication.getAppContext()).getString("agentId", "");
        final DLManager dl = new DLManager();
        RequestQueue queue = VolleyManager.getInstance().getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://crm.agencyportal.example/TasksMobile/getTaskFilters",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            final JSONArray array = new JSONArray(response);
                            // One-line text, for the same reason as tasks.txt.
                            String taskFilterResponse = array.toString();
                            dl.new WriteToAppDirectory().execute("task_filters.txt", taskFilterResponse);
                            buildOutGlobalTaskFilterArray(taskFilterResponse, new CompletionCallback() {
                                @Override
                                public void onSuccess(Boolean isSuccessful) {
                                    // Reports true whenever the builder calls back, which it does
                                    // only after every filter parsed.
                                    completionCallback.onSuccess(true);
                                }
                            });
                        } catch (JSONException e) {
                            completionCallback.onSuccess(false);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request is reported too, so the caller's screen does not wait on it.
                        completionCallback.onSuccess(false);
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("agent_id", agentId);
                params.put("session_id", session_id);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Rebuilds the task lists from tasks.txt; a missing file is only logged and the callback is
     * not called.
     */
    public static void loadTasksDataOffline(final CompletionCallback completionCallback){
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.lorrotia.erezmobile/hardFiles/tasks.txt";

        File tasks = new File(filePath);
        if (tasks.exists()) {
            // readFromFile returns the file's last line, which here is the whole single-line JSON.
            buildOutGlobalTaskArray(readFromFile(filePath), new CompletionCallback() {
                @Override
                public void onSuccess(Boolean isSuccessful) {
                    completionCallback.onSuccess(true);
                }
            });
        } else {
            Log.e("loadTasksDataOffline", "tasks.txt doesn't exist");
        }
    }

    /**
     * Rebuilds taskFilters from task_filters.txt; a missing file is only logged.
     */
    public static void loadTaskFilterDataOffline(final CompletionCallback completionCallback){
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.lorrotia.erezmobile/hardFiles/task_filters.txt";
        File filtersFile = new File(filePath);
        if (filtersFile.exists()) {
            buildOutGlobalTaskFilterArray(readFromFile(filePath), new CompletionCallback() {
                @Override
                public void onSuccess(Boolean isSuccessful) {
                    completionCallback.onSuccess(true);
                }
            });
        } else {
            Log.e("loadTaskFilterOffline", "tasks.txt doesn't exist");
        }
    }

    /**
     * Rebuilds the picker maps and priorities from task_form_data.txt; a missing file is only
     * logged.
     */
    public static void loadTaskPickerDataOffline(final CompletionCallback completionCallback){
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.lorrotia.erezmobile/hardFiles/task_form_data.txt";
        File pickerDataFile = new File(filePath);
        if (pickerDataFile.exists()) {
            buildOutTaskPickerData(readFromFile(filePath), new CompletionCallback() {
                @Override
                public void onSuccess(Boolean isSuccessful) {
                    completionCallback.onSuccess(true);
                }
            });
        } else {
            Log.e("loadTaskFormDataOffline", "task_form_data.txt doesn't exist");
        }
    }

    /**
     * Rebuilds assignedAgents and assignedToAgents from task_assigned_agents.txt.
     */
    public static void loadAssignedAgentsOffline(final CompletionCallback completionCallback){
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.lorrotia.erezmobile/hardFiles/task_assigned_agents.txt";
        File agentsFile = new File(filePath);
        if (agentsFile.exists()) {
            buildOutAssignedAgents(readFromFile(filePath), new CompletionCallback() {
                @Override
                public void onSuccess(Boolean isSuccessful) {
                    completionCallback.onSuccess(true);
                }
            });
        } else {
            Log.e("loadAssignedAgentsOff", "task_assigned_agents.txt doesn't exist");
        }
    }

    /**
     * Rebuilds the group, sales opportunity, marketing effort and co-op collections from
     * task_sync_entities.txt.
     */
    public static void loadSyncEntitiesOffline(final CompletionCallback completionCallback){
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.lorrotia.erezmobile/hardFiles/task_sync_entities.txt";
        File entitiesFile = new File(filePath);
        if (entitiesFile.exists()) {
            buildOutSyncEntities(readFromFile(filePath), new CompletionCallback() {
                @Override
                public void onSuccess(Boolean isSuccessful) {
                    completionCallback.onSuccess(true);
                }
            });
        } else {
            Log.e("loadSyncEntitiesOffline", "task_sync_entities.txt doesn't exist");
        }
    }

    /**
     * Starts the five task-manager loads together and reports true once all five have succeeded.
     */
    public static void initialLoginData(final CompletionCallback completionCallback){
        // A one-element array so the anonymous callbacks can decrement a shared count; a captured
        // local int would have to be effectively final.
        final int[] numOfLoads = {5};
        // The executor only queues the five requests; Volley delivers their callbacks on the main
        // thread, so the decrements do not race.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                loadTasksDataOnline(new CompletionCallback() {
                    @Override
                    public void onSuccess(Boolean isSuccessful) {
                        if (isSuccessful){
                            --numOfLoads[0];
                            // E.g. 5, 4, 3, 2, 1, 0; only the decrement that reaches 0 reports
                            // true.
                            if (numOfLoads[0] == 0)
                                completionCallback.onSuccess(true);
                        } else {
                            // Any failure reports false at once, and the count can then never
                            // reach 0, so a run gives either one true or one or more falses.
                            completionCallback.onSuccess(false);
                        }
                    }
                });
                loadTaskFilterDataOnline(new CompletionCallback() {
                    @Override
                    public void onSuccess(Boolean isSuccessful) {
                        if (isSuccessful){
                            --numOfLoads[0];
                            if (numOfLoads[0] == 0)
                                completionCallback.onSuccess(true);
                        } else {
                            completionCallback.onSuccess(false);
                        }
                    }
                });
                getAssignedAgents(new CompletionCallback() {
                    @Override
                    public void onSuccess(Boolean isSuccessful) {
                        if (isSuccessful){
                            --numOfLoads[0];
                            if (numOfLoads[0] == 0)
                                completionCallback.onSuccess(true);
                        } else {
                            completionCallback.onSuccess(false);
                        }
                    }
                });
                syncEntities(new CompletionCallback() {
                    @Override
                    public void onSuccess(Boolean isSuccessful) {
                        if (isSuccessful){
                            --numOfLoads[0];
                            if (numOfLoads[0] == 0)
                                completionCallback.onSuccess(true);
                        } else {
                            completionCallback.onSuccess(false);
                        }
                    }
                });
                getTaskPickersData(new CompletionCallback() {
                    @Override
                    public void onSuccess(Boolean isSuccessful) {
                        if (isSuccessful){
                            --numOfLoads[0];
                            if (numOfLoads[0] == 0)
                                completionCallback.onSuccess(true);
                        } else {
                            completionCallback.onSuccess(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * A new task is created by the user by submitting a form.
     * @param form_data Form data is stored with various key-value pairs.
     * @param completionCallback Notifies whether the task was created successfully, or not.
     */
    public static void createNewTask(Map<String, Object> form_data,
                                     final CompletionCallback completionCallback){
        // Session and agent ids are read once, when the request is built.
        final String session_id = getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "");
        final String agentId = getSharedPreferences(UILApplication.getAppContext()).getString("agentId", "");
        RequestQueue requestQueue = VolleyManager.getInstance().getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://crm.agencyportal.example/TasksMobile/createTask",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.d("RESPONSE = ", response);
                            JSONObject obj = new JSONObject(response);
                            String status = obj.optString("status");
                            // status "success" reports true and clears isTaskError; a non-empty
                            // error then reports false and sets it. The checks are separate, so a
                            // reply with both calls the callback twice and a reply with neither
                            // calls it not at all.
                            if (!status.equals("") && status.equals("success")){
                                isTaskError = false;
                                completionCallback.onSuccess(true);
                            }
                            String errorMessage = obj.optString("error");
                            if (errorMessage != null && errorMessage.length() != 0){
                                isTaskError = true;
                                completionCallback.onSuccess(false);
                            }
                        } catch (JSONException e) {
                            // An unparsable reply counts as a task error, so syncTaskData keeps
                            // the task's rows.
                            isTaskError = true;
                            completionCallback.onSuccess(false);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ERROR", "error => " + error.toString());
                        // A network error reports false but leaves isTaskError as it was.
                        completionCallback.onSuccess(false);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("agent_id", agentId);
                params.put("session_id", session_id);
                // The whole map goes as one Gson JSON string; from syncTaskData, pinned is already
                // a boolean by then.
                params.put("form_data", new Gson().toJson(form_data));
                return params;
            }
        };
        // 30 second timeout and no retries, so a task is not created twice by a retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * An existing task is updated by the user by submitting a form.
     * @param form_data Form data is stored with various key-value pairs.
     * @param completionCallback Notifies whether the task was updated successfully, or not.
     */
    public static void updateTask(TaskUpdate form_data,
                                     final CompletionCallback completionCallback) {
        final String session_id = getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "");
        final String agentId = getSharedPreferences(UILApplication.getAppContext()).getString("agentId", "");
        RequestQueue requestQueue = VolleyManager.getInstance().getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://crm.agencyportal.example/TasksMobile/updateTask",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            // A reply without status throws and reports false; otherwise only
                            // "success" reports true.
                            String result = obj.getString("status");
                            if (result != null) {
                                if (result.equals("success")) {
                                    completionCallback.onSuccess(true);
                                } else {
                                    completionCallback.onSuccess(false);
                                }
                            }
                        } catch (JSONException e) {
                            completionCallback.onSuccess(false);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ERROR", "error => " + error.toString());
                        completionCallback.onSuccess(false);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("agent_id", agentId);
                params.put("session_id", session_id);
                // Gson serializes the TaskUpdate object's fields into the form_data JSON.
                params.put("form_data", new Gson().toJson(form_data));
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * A task is stored on localdb database since the user is OFFLINE and can be submitted online later.
     * @param formData Form data is stored with various key-value pairs.
     * @param completionCallback Notifies whether the offline task was created successfully, or not.
     */
    public static void addOfflineTask(SQLiteDatabase db,
                                      String tableName,
                                      TaskOffline formData,
                                      CompletionCallback completionCallback) {
        // Stores one task row for later upload by syncTaskData.
        try {
            ContentValues values = new ContentValues();
            values.put("name", formData.getName());
            values.put("type", formData.getType());
            values.put("priority", formData.getPriority());
            values.put("description", formData.getDescription());
            values.put("agent_id", formData.getAgentId());
            // A Boolean is stored as integer 1 or 0, which getLocalTask reads back as "1" or "0"
            // and syncTaskData turns into a boolean again.
            values.put("pinned", formData.isPinned());
            values.put("due_date", formData.getDueDate());
            // Lower-cased before storing; a null classification throws here and reports false.
            values.put("classification", formData.getClassification().toLowerCase());
            values.put("client_id", formData.getClientId());
            values.put("travel_type", formData.getTravelType());
            values.put("reservation_id", formData.getReservationId());
            values.put("group_id", formData.getGroupId());
            values.put("sales_op_id", formData.getSalesOpId());
            values.put("marketing_effort_id", formData.getMarketingEffId());
            values.put("vendor_coop_id", formData.getVendorCoopId());

            // insert returns -1 instead of throwing when the row cannot be added; the callback
            // gets true after the call either way.
            db.insert(tableName, null, values);
            completionCallback.onSuccess(true);
        } catch (Exception e){
            completionCallback.onSuccess(false);
            e.printStackTrace();
        }
    }

    /**
     * Submitted form populated with an array of options in each field.
     * @param completionCallback Callback Notifies whether the task picker data was stored successfully, or not.
     */
    public static void getTaskPickersData(final CompletionCallback completionCallback){
        final String session_id = getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "");
        final String agentId = getSharedPreferences(UILApplication.getAppContext()).getString("agentId", "");
        final DLManager dl = new DLManager();
        RequestQueue queue = VolleyManager.getInstance().getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://crm.agencyportal.example/TasksMobile/getTaskFormData",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Caches the raw reply as task_form_data.txt before parsing it.
                        dl.new WriteToAppDirectory().execute("task_form_data.txt", response);
                        buildOutTaskPickerData(response, new CompletionCallback() {
                            @Override
                            public void onSuccess(Boolean isSuccessful) {
                                // Reports true whenever the builder calls back, which it does only
                                // after a full parse.
                                completionCallback.onSuccess(true);
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        completionCallback.onSuccess(false);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("agent_id", agentId);
                params.put("session_id", session_id);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Filters through the task picker data and organizes it, so it can be easily accessible.
     * @param response This string is a JSON object docstring that contains the task picker data of the user.
     * @param completionCallback Notifies whether the task picker data was stored successfully, or not.
     */
    private static void buildOutTaskPickerData(String response,
                                               CompletionCallback completionCallback){
        // Fresh containers first, so a failed parse leaves the ones assigned before the failing
        // step.
        types = new HashMap<>();
        classifications = new HashMap<>();
        travelTypes = new TreeMap<>();
        pinnedStatus = new HashMap<>();
        priorities = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(response);
            Gson gson = new Gson();
            // Each picker is taken as JSON text and handed to Gson.
            String type = obj.get("types").toString();
            String classification = obj.get("classifications").toString();
            String travel_types = obj.get("travel_types").toString();
            // priorities has to be an array. The three maps are parsed untyped: Gson keeps string
            // values as strings and turns numbers into Double, and travelTypes then holds Gson's
            // map in the reply's order, not the sorted TreeMap set above.
            JSONArray priority = obj.getJSONArray("priorities");

            // Type Picker
            types = gson.fromJson(type, Map.class);
            // Classifications Picker
            classifications = gson.fromJson(classification, Map.class);
            // Travel Type Picker
            travelTypes = gson.fromJson(travel_types, Map.class);
            // Fixed two-entry picker: pinned and unpinned mapped to their labels.
            pinnedStatus.put("pinned", "Pinned");
            pinnedStatus.put("unpinned", "Unpinned");
            priorities = new ArrayList<>();
            for (int i = 0; i < priority.length(); i++){
                priorities.add(priority.getString(i));
            }
            // Reported only after every picker parsed; a JSONException is printed and the callback
            // is not called.
            completionCallback.onSuccess(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void getAssignedAgents(final CompletionCallback completionCallback){
        final String session_id = getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "");
        final String agentId = getSharedPreferences(UILApplication.getAppContext()).getString("agentId", "");
        DLManager dl = new DLManager();
        RequestQueue queue = VolleyManager.getInstance().getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://crm.agencyportal.example/TasksMobile/assignedAgents",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Caches the raw reply as task_assigned_agents.txt before parsing.
                        dl.new WriteToAppDirectory().execute("task_assigned_agents.txt", response);
                        buildOutAssignedAgents(response, new CompletionCallback() {
                            @Override
                            public void onSuccess(Boolean isSuccessful) {
                                completionCallback.onSuccess(true);
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        completionCallback.onSuccess(false);
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("agent_id", agentId);
                params.put("session_id", session_id);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    private static void buildOutAssignedAgents(String response,
                                               CompletionCallback completionCallback){
        // Both collections are emptied first, so a failed parse can leave them partly filled.
        assignedAgents.clear();
        assignedToAgents.clear();
        try {
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);

                // agent_id must be an integer and agent_name present, or parsing stops at that
                // entry.
                int agentId = obj.getInt("agent_id");
                String agentName = obj.getString("agent_name");

                Agent agent = new Agent(agentId, agentName);
                assignedAgents.add(agent);
            }
            for (Agent agent : assignedAgents){
                // Keyed by the id as text, e.g. agent_id 7 with name Lee gives "7" to Lee; a
                // repeated id keeps the later name.
                assignedToAgents.put(String.valueOf(agent.getAgentId()), agent.getAgentName());
            }
            completionCallback.onSuccess(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void syncEntities(CompletionCallback completionCallback){
        final String session_id = getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "");
        final String agentId = getSharedPreferences(UILApplication.getAppContext()).getString("agentId", "");
        final DLManager dl = new DLManager();
        RequestQueue queue = VolleyManager.getInstance().getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://crm.agencyportal.example/TasksMobile/syncEntities",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Caches the raw reply as task_sync_entities.txt before parsing.
                        dl.new WriteToAppDirectory().execute("task_sync_entities.txt", response);
                        buildOutSyncEntities(response, new CompletionCallback() {
                            @Override
                            public void onSuccess(Boolean isSuccessful) {
                                completionCallback.onSuccess(true);
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        completionCallback.onSuccess(false);
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("agent_id", agentId);
                params.put("session_id", session_id);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    private static void buildOutSyncEntities(String response,
                                             CompletionCallback completionCallback){
        // Init
        groups.clear();
        // Collections are emptied before parsing, so a failed parse can leave them partly filled.
        mapOfGroups.clear();
        salesOpportunities.clear();
        mapOfSalesOpp.clear();
        marketingEfforts.clear();
        vendorCoops.clear();
        mapOfVendorCoops.clear();
        try {
            JSONObject obj = new JSONObject(response);
            // All four arrays are required; if one is missing nothing is parsed.
            JSONArray group = obj.getJSONArray("groups");
            JSONArray sales_op = obj.getJSONArray("sales_opportunities");
            JSONArray marketing_effort = obj.getJSONArray("marketing_efforts");
            JSONArray vendor_coop = obj.getJSONArray("vendor_coops");
            for (int i = 0; i < group.length(); i++) {
                JSONObject obj1 = group.getJSONObject(i);
                // id is required for a group; every other field falls back to an empty string.
                String id = obj1.getString("id");
                String name = obj1.optString("name");
                String agentId = obj1.optString("agent_id");
                String group_type = obj1.optString("group_type");
                String group_number = obj1.optString("group_number");
                String departure_date = obj1.optString("departure_date");
                String return_date = obj1.optString("return_date");
                String destination = obj1.optString("destination");
                String ship_name = obj1.optString("ship_name");
                String vendor_name = obj1.optString("vendor_name");

                Group grp = new Group(id,
                        name,
                        agentId,
                        group_type,
                        group_number,
                        departure_date,
                        return_date,
                        destination,
                        ship_name,
                        vendor_name);
                groups.add(grp);
            }
            for (Group group1 : groups) {
                // Groups are labelled by group number, not name.
                mapOfGroups.put(String.valueOf(group1.getId()), group1.getGroupNumber());
            }
            for (int i = 0; i < sales_op.length(); i++) {
                JSONObject obj1 = sales_op.getJSONObject(i);
                String id = obj1.optString("id");
                String agentId = obj1.optString("agent_id");
                String clientId = obj1.optString("client_id");
                String name = obj1.optString("name");
                String estimated_travel_date = obj1.optString("estimated_travel_date");
                String estimated_close_date = obj1.optString("estimated_close_date");
                String client_name = obj1.optString("client_name");

                SalesOpportunity so = new SalesOpportunity(id,
                        agentId,
                        clientId,
                        name,
                        estimated_travel_date,
                        estimated_close_date,
                        client_name);
                salesOpportunities.add(so);
            }
            for (SalesOpportunity salesOpportunity : salesOpportunities){
                // Sales opportunities are labelled by name.
                mapOfSalesOpp.put(String.valueOf(salesOpportunity.getId()), salesOpportunity.getName());
            }
            for (int i = 0; i < marketing_effort.length() ; i++) {
                JSONObject obj1 = marketing_effort.getJSONObject(i);
                String id = obj1.optString("id");
                String agentId = obj1.optString("agent_id");
                String name = obj1.optString("name");
                String start_date = obj1.optString("start_date");
                String end_date = obj1.optString("end_date");

                MarketingEffort me = new MarketingEffort(id,
                        agentId,
                        name,
                        start_date,
                        end_date);
                marketingEfforts.add(me);
            }
            for (MarketingEffort marketingEffort : marketingEfforts){
                mapOfMarketingEff.put(marketingEffort.getId(), marketingEffort.getName());
            }
            for (int i = 0; i < vendor_coop.length(); i++) {
                JSONObject obj1 = vendor_coop.getJSONObject(i);
                String id = obj1.optString("id");
                String agentId = obj1.optString("agent_id");
                String vendor_id = obj1.optString("vendor_id");
                String start_date = obj1.optString("start_date");
                String end_date = obj1.optString("end_date");
                String vendor_name = obj1.optString("vendor_name");
                // amount has to be an integer; a missing or non-numeric amount stops parsing,
                // leaving later co-ops out and the callback not called.
                Integer amount = obj1.getInt("amount");

                VendorCoop vc = new VendorCoop(id,
                        agentId,
                        vendor_id,
                        start_date,
                        end_date,
                        vendor_name,
                        amount);
                vendorCoops.add(vc);
            }
            for (VendorCoop vendorCoop : vendorCoops) {
                mapOfVendorCoops.put(vendorCoop.getId(), vendorCoop.getVendorName());
            }
            // Reported only after all four sections parsed.
            completionCallback.onSuccess(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void deleteTask(int task_id,
                                  final CompletionCallback completionCallback){
        final String session_id = getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "");
        final String agentId = getSharedPreferences(UILApplication.getAppContext()).getString("agentId", "");
        Map<String, Object> form_data = new HashMap<>();
        // The id goes as an int in a one-key JSON object.
        form_data.put("task_id", task_id);

        RequestQueue queue = VolleyManager.getInstance().getRequestQueue();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://crm.agencyportal.example/TasksMobile/deleteTask",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            String status = obj.optString("status");
                            // Only status "success" reports true; a missing status reads as an
                            // empty string and reports false.
                            if (status.equals("success")){
                                completionCallback.onSuccess(true);
                            } else {
                                completionCallback.onSuccess(false);
                            }
                        } catch (JSONException e) {
                            completionCallback.onSuccess(false);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("agent_id", agentId);
                params.put("session_id", session_id);
                params.put("form_data", new JSONObject(form_data).toString());
                return params;
            }
        };
        // No retry policy is set, so the queue's defaults apply.
        queue.add(stringRequest);
    }

    public static void pinTask(int task_id,
                                  final CompletionCallback completionCallback){
        final String session_id = getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "");
        final String agentId = getSharedPreferences(UILApplication.getAppContext()).getString("agentId", "");
        Map<String, Object> form_data = new HashMap<>();
        form_data.put("task_id", task_id);

        RequestQueue queue = VolleyManager.getInstance().getRequestQueue();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://crm.agencyportal.example/TasksMobile/pinTask",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            String status = obj.optString("status");
                            if (status != null){
                                // Reads status again with getString, so a reply without it throws
                                // and reports false.
                                if (obj.getString("status").equals("success")){
                                    completionCallback.onSuccess(true);
                                } else {
                                    completionCallback.onSuccess(false);
                                }
                            }
                        } catch (JSONException e) {
                            completionCallback.onSuccess(false);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("agent_id", agentId);
                params.put("session_id", session_id);
                params.put("form_data", new JSONObject(form_data).toString());
                return params;
            }
        };
        queue.add(stringRequest);
    }

    public static void unpinTask(int task_id,
                               final CompletionCallback completionCallback){
        final String session_id = getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "");
        final String agentId = getSharedPreferences(UILApplication.getAppContext()).getString("agentId", "");
        Map<String, Object> form_data = new HashMap<>();
        form_data.put("task_id", task_id);

        RequestQueue queue = VolleyManager.getInstance().getRequestQueue();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://crm.agencyportal.example/TasksMobile/unpinTask",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            String status = obj.optString("status");
                            if (status != null){
                                // Same status handling as pinTask: only "success" reports true, a
                                // missing status reports false.
                                if (obj.getString("status").equals("success")){
                                    completionCallback.onSuccess(true);
                                } else {
                                    completionCallback.onSuccess(false);
                                }
                            }
                        } catch (JSONException e) {
                            completionCallback.onSuccess(false);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("agent_id", agentId);
                params.put("session_id", session_id);
                params.put("form_data", new JSONObject(form_data).toString());
                return params;
            }
        };
        queue.add(stringRequest);
    }

    public static void completeTask(int task_id,
                                    final CompletionCallback completionCallback){
        final String session_id = getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "");
        final String agentId = getSharedPreferences(UILApplication.getAppContext()).getString("agentId", "");
        Map<String, Object> form_data = new HashMap<>();
        form_data.put("task_id", task_id);

        RequestQueue queue = VolleyManager.getInstance().getRequestQueue();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://crm.agencyportal.example/TasksMobile/completeTask",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            String status = obj.optString("status");
                            if (status != null){
                                // Same status handling as pinTask, for marking a task complete.
                                if (obj.getString("status").equals("success")){
                                    completionCallback.onSuccess(true);
                                } else {
                                    completionCallback.onSuccess(false);
                                }
                            }
                        } catch (JSONException e) {
                            completionCallback.onSuccess(false);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("agent_id", agentId);
                params.put("session_id", session_id);
                params.put("form_data", new JSONObject(form_data).toString());
                return params;
            }
        };
        queue.add(stringRequest);
    }

    public static void incompleteTask(int task_id,
                                    final CompletionCallback completionCallback){
        final String session_id = getSharedPreferences(UILApplication.getAppContext()).getString("SessionId", "");
        final String agentId = getSharedPreferences(UILApplication.getAppContext()).getString("agentId", "");
        Map<String, Object> form_data = new HashMap<>();
        form_data.put("task_id", task_id);

        RequestQueue queue = VolleyManager.getInstance().getRequestQueue();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://crm.agencyportal.example/TasksMobile/incompleteTask",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            String status = obj.optString("status");
                            if (status != null){
                                // Same status handling as pinTask, for marking a task incomplete.
                                if (obj.getString("status").equals("success")){
                                    completionCallback.onSuccess(true);
                                } else {
                                    completionCallback.onSuccess(false);
                                }
                            }
                        } catch (JSONException e) {
                            completionCallback.onSuccess(false);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("agent_id", agentId);
                params.put("session_id", session_id);
                params.put("form_data", new JSONObject(form_data).toString());
                return params;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Turns the id-to-name map into forms sorted by name.
     */
    private static void buildFormArray(Map<String, String> map,
                                       CompletionCallback completionCallback){
        Set<String> keys = map.keySet();
        Collection<String> values = map.values();
        ArrayList<String> formNames = new ArrayList<>(values);
        ArrayList<String> formIds = new ArrayList<>(keys);
        // Names and ids are sorted by the same key, the name, so index i pairs each id with its
        // own name. E.g. {9: Beta, 4: Alpha} gives names [Alpha, Beta] and ids [4, 9], so forms
        // (4, Alpha) and (9, Beta).
        Collections.sort(formNames);
        // The ids in the same order as their names, so each id stays with its own name.
        Collections.sort(formIds, (a, b) -> map.get(a).compareTo(map.get(b)));
        // forms is emptied first, so each call replaces the list.
        forms.clear();
        int loop = 0;
        for (int i = 0; i < formNames.size(); i++){
            // Form Id = key...
            forms.add(new FormModel(formIds.get(i), formNames.get(i)));
            ++loop;
        }
        // loop counts one per form added, so it equals the number of names and true is reported.
        if (loop == formNames.size())
            completionCallback.onSuccess(true);
        else
            completionCallback.onSuccess(false);
    }

    private static void buildOutGlobalTaskArray(String taskData,
                                                CompletionCallback completionCallback){
        // Fresh lists first, so each call replaces all seven sections.
        pinnedTasks = new ArrayList<>();
        pastDueTasks = new ArrayList<>();
        todayTasks = new ArrayList<>();
        upcomingTasks = new ArrayList<>();
        thisWeekTasks = new ArrayList<>();
        thisMonthTasks = new ArrayList<>();
        completedTasks = new ArrayList<>();

        // Only a top-level parse failure suppresses the callback; each section has its own try, so
        // a bad section keeps the tasks read before it. E.g. a today task missing reference stops
        // todayTasks there while upcoming and the rest still load.
        try {
            final JSONObject obj = new JSONObject(taskData);

            try {
                // Pinned
                JSONArray pinned = obj.getJSONArray("pinned");
                for (int i = 0; i < pinned.length(); i++) {
                    JSONObject objs = pinned.getJSONObject(i);
                    // id through assigned_agent, pinned and the comments and attachments arrays
                    // are required for a pinned task; the first missing one ends this section with
                    // the tasks read so far.
                    String id = objs.getString("id");
                    String name = objs.getString("name");
                    String description = objs.getString("description");
                    String type = objs.getString("type");
                    String priority = objs.getString("priority");
                    String classification = objs.getString("classification");
                    String travelType = objs.getString("travel_type");
                    String dueDate = objs.getString("due_date");
                    String reference = objs.getString("reference");
                    String assignedAgent = objs.getString("assigned_agent");
                    // getBoolean accepts true or false, or the strings "true" and "false".
                    boolean pinned1 = objs.getBoolean("pinned");
                    JSONArray comments = objs.getJSONArray("task_comments");
                    ArrayList<Comment> commentArr = new ArrayList<>();
                    for (int j = 0; j < comments.length(); j++) {
                        String commentId = comments.getJSONObject(j).getString("id");
                        String comment = comments.getJSONObject(j).getString("comment");
                        String created_date = comments.getJSONObject(j).getString("created_date");
                        String agent_id = comments.getJSONObject(j).getString("agent_id");
                        String agent_photo = comments.getJSONObject(j).getString("agent_photo");
                        String agent_name = comments.getJSONObject(j).getString("agent_name");
                        Comment com = new Comment(commentId, comment, agent_id, agent_photo,agent_name, created_date);
                        commentArr.add(com);
                    }
                    JSONArray attachmentAr = objs.getJSONArray("task_attachments");
                    ArrayList<Attachment> attachments = new ArrayList<>();
                    for (int k = 0; k < attachmentAr.length(); k++){
                        String attachmentId = attachmentAr.getJSONObject(k).getString("id");
                        String attachmentAgentId = attachmentAr.getJSONObject(k).getString("agent_id");
                        String fileName = attachmentAr.getJSONObject(k).getString("file_name");
                        String typeFile = attachmentAr.getJSONObject(k).getString("file_type");
                        Attachment attachment = new Attachment(attachmentId, attachmentAgentId, fileName, typeFile);
                        attachments.add(attachment);
                    }
                    // null for the completed date and false for the flag after pinned; only
                    // completed tasks pass a completed date.
                    TaskModel taskModel = new TaskModel(id, name, description, type, priority, classification, travelType, dueDate, null,reference, assignedAgent, pinned1, false, commentArr, attachments);
                    pinnedTasks.add(taskModel);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Today
                JSONArray today = obj.getJSONArray("today");
                // Today tasks need reference, like pinned and this week; upcoming, past due, this
                // month and completed let it fall back to an empty string.
                for (int i = 0; i < today.length(); i++) {
                    JSONObject objs = today.getJSONObject(i);
                    String id = objs.getString("id");
                    String name = objs.getString("name");
                    String description = objs.getString("description");
                    String type = objs.getString("type");
                    String priority = objs.getString("priority");
                    String classification = objs.getString("classification");
                    String travelType = objs.getString("travel_type");
                    String dueDate = objs.getString("due_date");
                    String reference = objs.getString("reference");
                    String assignedAgent = objs.getString("assigned_agent");
                    boolean pinned1 = objs.getBoolean("pinned");
                    JSONArray comments = objs.getJSONArray("task_comments");
                    ArrayList<Comment> commentArr = new ArrayList<>();
                    for (int j = 0; j < comments.length(); j++) {
                        String commentId = comments.getJSONObject(j).getString("id");
                        String comment = comments.getJSONObject(j).getString("comment");
                        String created_date = comments.getJSONObject(j).getString("created_date");
                        String agent_id = comments.getJSONObject(j).getString("agent_id");
                        String agent_photo = comments.getJSONObject(j).getString("agent_photo");
                        String agent_name = comments.getJSONObject(j).getString("agent_name");
                        Comment com = new Comment(commentId, comment, agent_id, agent_photo,agent_name, created_date);
                        commentArr.add(com);
                    }
                    JSONArray attachmentAr = objs.getJSONArray("task_attachments");
                    ArrayList<Attachment> attachments = new ArrayList<>();
                    for (int k = 0; k < attachmentAr.length(); k++){
                        String attachmentId = attachmentAr.getJSONObject(k).getString("id");
                        String attachmentAgentId = attachmentAr.getJSONObject(k).getString("agent_id");
                        String fileName = attachmentAr.getJSONObject(k).getString("file_name");
                        String typeFile = attachmentAr.getJSONObject(k).getString("file_type");
                        Attachment attachment = new Attachment(attachmentId, attachmentAgentId, fileName, typeFile);
                        attachments.add(attachment);
                    }
                    TaskModel taskModel = new TaskModel(id, name, description, type, priority, classification, travelType, dueDate, null,reference, assignedAgent, pinned1, false, commentArr, attachments);
                    todayTasks.add(taskModel);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                //Upcoming
                JSONArray upcoming = obj.getJSONArray("upcoming");
                // reference is optional here and falls back to an empty string.
                for (int i = 0; i < upcoming.length(); i++) {
                    JSONObject objs = upcoming.getJSONObject(i);
                    String id = objs.getString("id");
                    String name = objs.getString("name");
                    String description = objs.getString("description");
                    String type = objs.getString("type");
                    String priority = objs.getString("priority");
                    String classification = objs.getString("classification");
                    String travelType = objs.getString("travel_type");
                    String dueDate = objs.getString("due_date");
                    String reference = objs.optString("reference");
                    String assignedAgent = objs.getString("assigned_agent");
                    boolean pinned1 = objs.getBoolean("pinned");
                    JSONArray comments = objs.getJSONArray("task_comments");
                    ArrayList<Comment> commentArr = new ArrayList<>();
                    for (int j = 0; j < comments.length(); j++) {
                        String commentId = comments.getJSONObject(j).getString("id");
                        String comment = comments.getJSONObject(j).getString("comment");
                        String created_date = comments.getJSONObject(j).getString("created_date");
                        String agent_id = comments.getJSONObject(j).getString("agent_id");
                        String agent_photo = comments.getJSONObject(j).getString("agent_photo");
                        String agent_name = comments.getJSONObject(j).getString("agent_name");
                        Comment com = new Comment(commentId, comment, agent_id, agent_photo,agent_name, created_date);
                        commentArr.add(com);
                    }
                    JSONArray attachmentAr = objs.getJSONArray("task_attachments");
                    ArrayList<Attachment> attachments = new ArrayList<>();
                    for (int k = 0; k < attachmentAr.length(); k++){
                        String attachmentId = attachmentAr.getJSONObject(k).getString("id");
                        String attachmentAgentId = attachmentAr.getJSONObject(k).getString("agent_id");
                        String fileName = attachmentAr.getJSONObject(k).getString("file_name");
                        String typeFile = attachmentAr.getJSONObject(k).getString("file_type");
                        Attachment attachment = new Attachment(attachmentId, attachmentAgentId, fileName, typeFile);
                        attachments.add(attachment);
                    }
                    TaskModel taskModel = new TaskModel(id, name, description, type,priority, classification, travelType, dueDate, null,reference, assignedAgent, pinned1, false, commentArr, attachments);
                    upcomingTasks.add(taskModel);
                }
            } catch (JSONException e){
                e.printStackTrace();
            }
            try {
                //Past Due
                JSONArray pastdue = obj.getJSONArray("past_due");
                // Past due tasks also take reference as optional.
                for (int i = 0; i < pastdue.length(); i++) {
                    JSONObject objs = pastdue.getJSONObject(i);
                    String id = objs.getString("id");
                    String name = objs.getString("name");
                    String description = objs.getString("description");
                    String type = objs.getString("type");
                    String priority = objs.getString("priority");
                    String classification = objs.getString("classification");
                    String travelType = objs.getString("travel_type");
                    String dueDate = objs.getString("due_date");
                    String reference = objs.optString("reference");
                    String assignedAgent = objs.getString("assigned_agent");
                    boolean pinned1 = objs.getBoolean("pinned");
                    JSONArray comments = objs.getJSONArray("task_comments");
                    ArrayList<Comment> commentArr = new ArrayList<>();
                    for (int j = 0; j < comments.length(); j++) {
                        String commentId = comments.getJSONObject(j).getString("id");
                        String comment = comments.getJSONObject(j).getString("comment");
                        String created_date = comments.getJSONObject(j).getString("created_date");
                        String agent_id = comments.getJSONObject(j).getString("agent_id");
                        String agent_photo = comments.getJSONObject(j).getString("agent_photo");
                        String agent_name = comments.getJSONObject(j).getString("agent_name");
                        Comment com = new Comment(commentId, comment, agent_id, agent_photo,agent_name, created_date);
                        commentArr.add(com);
                    }
                    JSONArray attachmentAr = objs.getJSONArray("task_attachments");
                    ArrayList<Attachment> attachments = new ArrayList<>();
                    for (int k = 0; k < attachmentAr.length(); k++){
                        String attachmentId = attachmentAr.getJSONObject(k).getString("id");
                        String attachmentAgentId = attachmentAr.getJSONObject(k).getString("agent_id");
                        String fileName = attachmentAr.getJSONObject(k).getString("file_name");
                        String typeFile = attachmentAr.getJSONObject(k).getString("file_type");
                        Attachment attachment = new Attachment(attachmentId, attachmentAgentId, fileName, typeFile);
                        attachments.add(attachment);
                    }
                    TaskModel taskModel = new TaskModel(id, name, description, type, priority, classification, travelType, dueDate, null,reference, assignedAgent, pinned1, false, commentArr, attachments);
                    pastDueTasks.add(taskModel);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                //This week
                JSONArray this_week = obj.getJSONArray("this_week");
                // This week is the one section where assigned_agent is optional and reference
                // required.
                for (int i = 0; i < this_week.length(); i++) {
                    JSONObject objs = this_week.getJSONObject(i);
                    String id = objs.getString("id");
                    String name = objs.getString("name");
                    String description = objs.getString("description");
                    String type = objs.getString("type");
                    String priority = objs.getString("priority");
                    String classification = objs.getString("classification");
                    String travelType = objs.getString("travel_type");
                    String dueDate = objs.getString("due_date");
                    String reference = objs.getString("reference");
                    String assignedAgent = objs.optString("assigned_agent");
                    boolean pinned1 = objs.getBoolean("pinned");
                    JSONArray comments = objs.getJSONArray("task_comments");
                    ArrayList<Comment> commentArr = new ArrayList<>();
                    for (int j = 0; j < comments.length(); j++) {
                        String commentId = comments.getJSONObject(j).getString("id");
                        String comment = comments.getJSONObject(j).getString("comment");
                        String created_date = comments.getJSONObject(j).getString("created_date");
                        String agent_id = comments.getJSONObject(j).getString("agent_id");
                        String agent_photo = comments.getJSONObject(j).getString("agent_photo");
                        String agent_name = comments.getJSONObject(j).getString("agent_name");
                        Comment com = new Comment(commentId, comment, agent_id, agent_photo,agent_name, created_date);
                        commentArr.add(com);
                    }
                    JSONArray attachmentAr = objs.getJSONArray("task_attachments");
                    ArrayList<Attachment> attachments = new ArrayList<>();
                    for (int k = 0; k < attachmentAr.length(); k++){
                        String attachmentId = attachmentAr.getJSONObject(k).getString("id");
                        String attachmentAgentId = attachmentAr.getJSONObject(k).getString("agent_id");
                        String fileName = attachmentAr.getJSONObject(k).getString("file_name");
                        String typeFile = attachmentAr.getJSONObject(k).getString("file_type");
                        Attachment attachment = new Attachment(attachmentId, attachmentAgentId, fileName, typeFile);
                        attachments.add(attachment);
                    }
                    TaskModel taskModel = new TaskModel(id, name, description, type, priority, classification, travelType, dueDate, null,reference, assignedAgent, pinned1, false, commentArr, attachments);
                    thisWeekTasks.add(taskModel);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                //This month
                JSONArray this_month = obj.getJSONArray("this_month");
                // reference is optional here, as for upcoming.
                for (int i = 0; i < this_month.length(); i++) {
                    JSONObject objs = this_month.getJSONObject(i);
                    String id = objs.getString("id");
                    String name = objs.getString("name");
                    String description = objs.getString("description");
                    String type = objs.getString("type");
                    String priority = objs.getString("priority");
                    String classification = objs.getString("classification");
                    String travelType = objs.getString("travel_type");
                    String dueDate = objs.getString("due_date");
                    String reference = objs.optString("reference");
                    String assignedAgent = objs.getString("assigned_agent");
                    boolean pinned1 = objs.getBoolean("pinned");
                    JSONArray comments = objs.getJSONArray("task_comments");
                    ArrayList<Comment> commentArr = new ArrayList<>();
                    for (int j = 0; j < comments.length(); j++) {
                        String commentId = comments.getJSONObject(j).getString("id");
                        String comment = comments.getJSONObject(j).getString("comment");
                        String created_date = comments.getJSONObject(j).getString("created_date");
                        String agent_id = comments.getJSONObject(j).getString("agent_id");
                        String agent_photo = comments.getJSONObject(j).getString("agent_photo");
                        String agent_name = comments.getJSONObject(j).getString("agent_name");
                        Comment com = new Comment(commentId, comment, agent_id, agent_photo,agent_name, created_date);
                        commentArr.add(com);
                    }
                    JSONArray attachmentAr = objs.getJSONArray("task_attachments");
                    ArrayList<Attachment> attachments = new ArrayList<>();
                    for (int k = 0; k < attachmentAr.length(); k++){
                        String attachmentId = attachmentAr.getJSONObject(k).getString("id");
                        String attachmentAgentId = attachmentAr.getJSONObject(k).getString("agent_id");
                        String fileName = attachmentAr.getJSONObject(k).getString("file_name");
                        String typeFile = attachmentAr.getJSONObject(k).getString("file_type");
                        Attachment attachment = new Attachment(attachmentId, attachmentAgentId, fileName, typeFile);
                        attachments.add(attachment);
                    }
                    TaskModel taskModel = new TaskModel(id, name, description, type, priority, classification, travelType, dueDate, null,reference, assignedAgent, pinned1, false, commentArr, attachments);
                    thisMonthTasks.add(taskModel);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Completed
                JSONArray completed = obj.getJSONArray("completed");
                // Completed tasks also need completed_date, and this is the only section that
                // fills the model's completed date.
                for (int i = 0; i < completed.length(); i++) {
                    JSONObject objs = completed.getJSONObject(i);
                    String id = objs.getString("id");
                    String name = objs.getString("name");
                    String description = objs.getString("description");
                    String type = objs.getString("type");
                    String priority = objs.getString("priority");
                    String classification = objs.getString("classification");
                    String travelType = objs.getString("travel_type");
                    String dueDate = objs.getString("due_date");
                    String completedDate = objs.getString("completed_date");
                    String reference = objs.optString("reference");
                    String assignedAgent = objs.getString("assigned_agent");
                    boolean pinned1 = objs.getBoolean("pinned");
                    JSONArray comments = objs.getJSONArray("task_comments");
                    ArrayList<Comment> commentArr = new ArrayList<>();
                    for (int j = 0; j < comments.length(); j++) {
                        String commentId = comments.getJSONObject(j).getString("id");
                        String comment = comments.getJSONObject(j).getString("comment");
                        String created_date = comments.getJSONObject(j).getString("created_date");
                        String agent_id = comments.getJSONObject(j).getString("agent_id");
                        String agent_photo = comments.getJSONObject(j).getString("agent_photo");
                        String agent_name = comments.getJSONObject(j).getString("agent_name");
                        Comment com = new Comment(commentId, comment, agent_id, agent_photo,agent_name, created_date);
                        commentArr.add(com);
                    }
                    JSONArray attachmentAr = objs.getJSONArray("task_attachments");
                    ArrayList<Attachment> attachments = new ArrayList<>();
                    for (int k = 0; k < attachmentAr.length(); k++){
                        String attachmentId = attachmentAr.getJSONObject(k).getString("id");
                        String attachmentAgentId = attachmentAr.getJSONObject(k).getString("agent_id");
                        String fileName = attachmentAr.getJSONObject(k).getString("file_name");
                        String typeFile = attachmentAr.getJSONObject(k).getString("file_type");
                        Attachment attachment = new Attachment(attachmentId, attachmentAgentId, fileName, typeFile);
                        attachments.add(attachment);
                    }
                    TaskModel taskModel = new TaskModel(id, name, description, type, priority, classification, travelType, dueDate, completedDate,reference, assignedAgent, pinned1, false, commentArr, attachments);
                    completedTasks.add(taskModel);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reported after all sections, whatever each one managed to parse.
            completionCallback.onSuccess(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void buildOutGlobalTaskFilterArray(String taskFilterData,
                                                      CompletionCallback completionCallback){
        // Replaced first, so a failed parse leaves only the filters read so far.
        taskFilters = new ArrayList<>();
        try {
           final JSONArray array = new JSONArray(taskFilterData);
            try{
                for (int i = 0; i < array.length(); i++){
                    JSONObject obj = array.getJSONObject(i);
                    // Each filter needs id, name, description, color, on_dashboard,
                    // include_completed, tasks_count and tasks; any missing one stops the loop and
                    // the callback is not called.
                    String id = obj.getString("id");
                    String name = obj.getString("name");
                    String description = obj.getString("description");
                    String color = obj.getString("color");
                    String isDashboard = obj.getString("on_dashboard");
                    String includeComplete = obj.getString("include_completed");
                    String tasksCount = obj.getString("tasks_count");
                    JSONArray tasksArr = obj.getJSONArray("tasks");
                    ArrayList<TaskModel> taskArray = new ArrayList<>();
                    for (int j = 0; j < tasksArr.length(); j++){
                        JSONObject tasks = tasksArr.getJSONObject(j);
                        String idTask = tasks.getString("id");
                        String nameTask = tasks.getString("name");
                        String descriptionTask = tasks.getString("description");
                        String typeTask = tasks.getString("type");
                        String priorityTask = tasks.getString("priority");
                        String classificationTask = tasks.getString("classification");
                        String travelTypeTask = tasks.getString("travel_type");
                        String dueDateTask = tasks.getString("due_date");
                        // Within a filter, reference is optional for its tasks and the attachment
                        // fields all fall back to empty strings.
                        String referenceTask = tasks.optString("reference");
                        String assignedAgentTask = tasks.getString("assigned_agent");
                        boolean pinnedTask = tasks.getBoolean("pinned");
                        JSONArray commentsArr = tasks.getJSONArray("task_comments");
                        ArrayList<Comment> commentArray = new ArrayList<>();
                        for (int k = 0; k < commentsArr.length(); k++){
                            String commentId = commentsArr.getJSONObject(k).getString("id");
                            String comment = commentsArr.getJSONObject(k).getString("comment");
                            String created_date = commentsArr.getJSONObject(k).getString("created_date");
                            String agent_id = commentsArr.getJSONObject(k).getString("agent_id");
                            String agent_photo = commentsArr.getJSONObject(k).getString("agent_photo");
                            String agent_name = commentsArr.getJSONObject(k).getString("agent_name");
                            Comment com = new Comment(commentId, comment, agent_id, agent_photo,agent_name, created_date);
                            commentArray.add(com);
                        }
                        JSONArray attachmentArr = tasks.getJSONArray("task_attachments");
                        ArrayList<Attachment> attachmentArray = new ArrayList<>();
                        for (int l = 0; l < attachmentArr.length(); l++){
                            String attachmentId = attachmentArr.getJSONObject(l).optString("id");
                            String attachmentAgentId = attachmentArr.getJSONObject(l).optString("agent_id");
                            String fileName = attachmentArr.getJSONObject(l).optString("file_name");
                            String typeFile = attachmentArr.getJSONObject(l).optString("file_type");
                            Attachment attachment = new Attachment(attachmentId, attachmentAgentId, fileName, typeFile);
                            attachmentArray.add(attachment);
                        }
                        TaskModel taskModel = new TaskModel(idTask, nameTask, descriptionTask, typeTask, priorityTask, classificationTask, travelTypeTask, dueDateTask, null,referenceTask, assignedAgentTask, pinnedTask, false, commentArray, attachmentArray);
                        taskArray.add(taskModel);
                    }
                    TaskFilterModel filterModel = new TaskFilterModel(id, name, description, color, isDashboard, includeComplete, tasksCount, taskArray);
                    taskFilters.add(filterModel);
                }
                // Reported only when every filter parsed.
                completionCallback.onSuccess(true);
            } catch (JSONException e){
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
