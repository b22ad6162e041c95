/*
 * Syncs the events of one device calendar to the server. Constructing the object starts a
 * background task. Its pre-step loads the event ids saved by the last sync from a text file into
 * eventItems. The background step then finds the calendar's id, reads the device events and builds
 * a JSON array with an insert for each new row, an update for each row whose sync id was saved,
 * and a delete for each saved id left over. The array is posted with the session cookie; on
 * success the lists and login data are downloaded again and the calendar is rebuilt, and a failure
 * at any step calls LoadingSplash's syncFailed.
 */
package com.lorrotia.erezmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.celites.androidexternalfilewriter.AppExternalFileWriter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import util.CompletionCallback;

public class ReadCalendar {

    SharedPreferences prefs = UILApplication.getAppContext().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);

    /**
     * Sync ids from the previous sync. readCalendarEvent removes each id it finds on the device,
     * so whatever is left at the end becomes a deletion.
     */
    List<String> eventItems = new ArrayList<>();
    AppExternalFileWriter ext = new AppExternalFileWriter(UILApplication.getAppContext());

    /**
     * Set by getCalendarID; while it stays null, Long.equals never matches and no event row passes
     * the filter.
     */
    Long calendarID;

    Connectivity connectivity = new Connectivity(UILApplication.getAppContext());

    SharedPreferences.Editor editor = prefs.edit();

    public ReadCalendar() {
        // The work starts as soon as the object exists, so callers only need to construct it.
        new calendarBackgroundTask().execute();
    }

    /**
     * Relies on eventItems being filled first, which the task's pre-step does. getCalendarID is
     * called outside the try, so its exception leaves this method before any events are queried.
     */
    public void readCalendarEvent(Context context) {
        getCalendarID();
        JSONArray jsonArray = new JSONArray();
        Cursor cursor = context.getContentResolver()
                .query(
                        Uri.parse("content://com.android.calendar/events"),
                        new String[]{"title", "description", "dtstart", "dtend", "eventColor", "calendar_id", "original_sync_id"},
                        null, null, null);
        try {
            cursor.moveToFirst();

            // The array is never filled; its length is the row count, which sets the loop to one
            // pass per row.
            String CNames[] = new String[cursor.getCount()];

            Log.d("EVENTS ARRAY = ", eventItems.toString());

            for (int i = 0; i < CNames.length; i++) {
                try {
                    // && binds tighter than ||, so a row passes when it belongs to calendarID and
                    // has either no event colour or exactly the colour string shown. A non-numeric
                    // calendar_id, or any other exception, skips the row through the empty catch
                    // below.
                    if (Long.valueOf(cursor.getString(5)).equals(calendarID) && cursor.isNull(4) || Long.valueOf(cursor.getString(5)).equals(calendarID) && cursor.getString(4).equals("-16738048")) {
                        // A row with no original_sync_id has never been sent, so it becomes an
                        // insert with event_id "0".
                        if (cursor.isNull(6)) {
                            Log.d("NEW", "");
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("title", cursor.getString(0));

                            if (cursor.isNull(1)) {
                                jsonObject.put("note", "");
                            } else {
                                jsonObject.put("note", cursor.getString(1));
                            }

                            // dtstart is in milliseconds since the epoch. Both "date" and
                            // "start_time" get the full timestamp from getTimes, not the date-only
                            // getDate.
                            jsonObject.put("date", getTimes(Long.parseLong(cursor.getString(2))));
                            jsonObject.put("start_time", getTimes(Long.parseLong(cursor.getString(2))));
                            // A recurring event has no dtend (its length is a duration); it ends at
                            // its start.
                            jsonObject.put("end_time", getTimes(Long.parseLong(cursor.getString(cursor.isNull(3) ? 2 : 3))));
                            jsonObject.put("event_id", "0");
                            jsonObject.put("action", "insert");

                            jsonArray.put(jsonObject);
                            Log.d("TITLE", cursor.getString(0) + "---" + cursor.getString(4) + "---" + cursor.getString(6));
                        }

                        // A row whose sync id was saved last time is sent as an update and taken
                        // out of eventItems, so it is not also deleted below.
                        if (eventItems.contains(cursor.getString(6))) {
                            eventItems.remove(cursor.getString(6));
                            Log.d("UPDATE", "");
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("title", cursor.getString(0));

                            if (cursor.isNull(1)) {
                                jsonObject.put("note", "");
                            } else {
                                jsonObject.put("note", cursor.getString(1));
                            }

                            jsonObject.put("date", getTimes(Long.parseLong(cursor.getString(2))));
                            jsonObject.put("start_time", getTimes(Long.parseLong(cursor.getString(2))));
                            jsonObject.put("end_time", getTimes(Long.parseLong(cursor.getString(cursor.isNull(3) ? 2 : 3))));
                            jsonObject.put("event_id", cursor.getString(6));
                            jsonObject.put("action", "update");

                            jsonArray.put(jsonObject);
                            Log.d("TITLE", cursor.getString(0) + "---" + cursor.getString(6));
                        }
                    }
                } catch (Exception e) {
                }
                // Advance even when the current row could not be read
                try {
                    cursor.moveToNext();
                } catch (Exception e) {
                }
                }

                cursor.close();


        } catch (Exception e) {
            // Without the device's events every saved id would look deleted, so nothing is posted.
            LoadingSplash.getInstance().syncFailed();
            return;
        }

        // Every id still in eventItems had no matching row on the device, so each becomes a delete
        // entry holding only event_id and action.
        if(!eventItems.isEmpty()){
            for(int i = 0; i < eventItems.size(); i++){
                Log.d("DELETE", "");
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("event_id", eventItems.get(i));
                    jsonObject.put("action", "delete");

                    jsonArray.put(jsonObject);
                    Log.d("TITLE", cursor.getString(0) + "---" + eventItems.get(i));
                } catch (Exception e) { }
                // Because i is decremented after each removal, every pass handles index 0. Three
                // ids take three passes and leave the list empty.
                eventItems.remove(i);
                // The next item has shifted into this index
                i--;
            }
        }

        String url = "https://api.example/" + "/main/receiveCalendarEvents/";
        Log.d("PAYLOAD = ", jsonArray.toString());
        // When offline, the payload is dropped rather than queued, and the splash is told the sync
        // failed.
        if(connectivity.amOnline()) {
            postEvents(url, jsonArray.toString(), context);
        }else{
            LoadingSplash.getInstance().syncFailed();
        }

    }

    /**
     * Reads ids saved in the form of a List's toString. Brackets, braces and parentheses are
     * stripped and the rest is split on ", ", so "[12, 34]" yields "12" and "34". A missing file,
     * or one that is empty after stripping, leaves eventItems unchanged.
     */
    private void getTempCalendarIds() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.lorrotia.erezmobile/hardFiles/tempCalendar.txt";
        File calFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.lorrotia.erezmobile/hardFiles/tempCalendar.txt");
        Log.d("DIR = ", path);
        if(ext.isFileExists(path, true)){
            try{
                String calData = FileUtils.readFileToString(calFile);
                Log.d("EVENT ITEMS = ","");
                String data = calData.replaceAll("[\\[\\](){}]","");
                if(data.isEmpty() == false){
                    try{
                        String[] cal = data.split(", ");
                        for(String evi : cal){
                            eventItems.add(evi);
                        }
                    }catch(Exception e){
                        Log.d("Error = ", e.toString());

                    }

                }
            }catch(Exception e){
                Log.d("Error = ", e.toString());
            }
        }

    }



    /**
     * Converts epoch milliseconds to year-month-day in the device's default time zone.
     */
    public String getDate(long milliSeconds) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Same conversion as getDate with a 24-hour time appended; the calendar provider's
     * epoch-millisecond values are passed straight in.
     */
    public String getTimes(long milliSeconds) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Posts the payload as raw JSON with the session cookie. Only a "result" of "success" goes on.
     * The three lists are re-downloaded, then initial login data and then lead forms are loaded,
     * and only after both succeed is the calendar rebuilt and "dataSynced" set true. Lead forms
     * failing stores false, while initial data failing leaves "dataSynced" as it was. An
     * unparseable response fails the sync too.
     */
    private void postEvents(String URL, final String payload, final Context context) {
        // The request goes on the shared Volley queue, and this method returns at once; Volley
        // calls either listener later on the main thread.
        VolleyManager.getInstance().getRequestQueue().add(new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d("Response = ", response);
                        try{
                            JSONObject jsonObject = new JSONObject(response);

                            if(jsonObject.getString("result").equals("success")){

                                final String clientURL= "https://api.example/" + "/clients/getClientList/";
                                final String reservationURL= "https://api.example/" + "/reservations/getReservationList/";
                                final String calendarURL= "https://api.example/" + "/main/getCalendar/";

                                DLManager dlManager = new DLManager();
                                // A local editor separate from the field; it is applied only after
                                // the lead forms callback has written "dataSynced".
                                final SharedPreferences.Editor editor = prefs.edit();

                                if(connectivity.amOnline()) {
                                    dlManager.downloadFiles(clientURL, "clients.txt");
                                    dlManager.downloadFiles(calendarURL, "calendar.txt");
                                    dlManager.downloadFiles(reservationURL, "reservations.txt");

                                    DataManager.initialLoginData(new CompletionCallback() {
                                        @Override
                                        public void onSuccess(Boolean result) {
                                            if(result) {
                                                DataManager.getLeadForms(prefs.getString("agentId", null), new CompletionCallback() {
                                                    @Override
                                                    public void onSuccess(Boolean result) {
                                                        if (result) {
                                                            new CreateCalendar();
                                                            editor.putBoolean("dataSynced", true);
                                                        } else {
                                                            editor.putBoolean("dataSynced", false);
                                                            LoadingSplash.getInstance().syncFailed();
                                                        }
                                                        editor.apply();
                                                    }
                                                });
                                            }else{
                                                LoadingSplash.getInstance().syncFailed();
                                            }
                                        }
                                    });
                                }else{
                                    LoadingSplash.getInstance().syncFailed();
                                }
                            }else{
                                LoadingSplash.getInstance().syncFailed();
                            }
                        }catch(Exception e){
                            LoadingSplash.getInstance().syncFailed();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("", "Error: " + error);
                        LoadingSplash.getInstance().syncFailed();
                    }
                }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // A null payload sends no body; otherwise the JSON text is sent as UTF-8
                    // bytes.
                    return payload == null ? null : payload.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", payload, "utf-8");
                    return null;
                }
            }

            //HEADERS
            @Override public Map<String, String> getHeaders() throws AuthFailureError {
                // Only the session cookie is sent. With no stored SessionId its value is
                // "PHPSESSID=" followed by nothing.
                Map<String,String> params = new HashMap<String, String>();
                String COOKIE_KEY = "Cookie";
                String session_cookie = "PHPSESSID=" + prefs.getString("SessionId", "");
                params.put(COOKIE_KEY, session_cookie);
                return params;
            }

            @Override
            public String getBodyContentType() {
                // Declares the body as JSON, so the server gets the raw array rather than form
                // fields.
                return "application/json; charset=utf-8";
            }
        });
    }

    /**
     * Scans every calendar on the device. If several have the matched display name the last one
     * read wins, and if none has it, calendarID keeps its previous value.
     */
    private void getCalendarID(){
        Cursor cursor = null;
        try {
            cursor = UILApplication.getAppContext().getContentResolver().
                    query(Uri.parse("content://com.android.calendar/calendars"),
                            (new String[]{"_id", "calendar_displayName"}), null, null, null);
            while (cursor.moveToNext()) {
                final Long id;
                final String displayName;

                id = Long.valueOf(cursor.getString(0));
                displayName = cursor.getString(1);

                System.out.println("Id: " + id + " Display Name: " + displayName);
                // fetching calendars id
                // Another app's calendar may have no display name.
                if ("CP Maxx Mobile".equals(displayName)) {
                    calendarID = id;
                    Log.d("Cal # = ", String.valueOf(calendarID));
                }
            }
        } catch (Exception e) {
            // This runs on the task's worker thread, so the failure is posted to the main looper,
            // with a 5500 ms delay, before the exception is thrown.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoadingSplash.getInstance().syncFailed();
                }
            }, 5500);
            // Without the calendar's id every saved id would look deleted, so nothing is read or
            // posted.
            throw new IllegalStateException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Runs in two phases: onPreExecute fills eventItems on the thread that called execute, then
     * doInBackground reads and posts on a worker thread. Any exception there, including the one
     * from getCalendarID, is only printed.
     */
    public class calendarBackgroundTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getTempCalendarIds();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                readCalendarEvent(UILApplication.getAppContext());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid){

        }

    } //calendarBackgroundTask
}
