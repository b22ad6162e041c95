/*
 * Rebuilds the device calendar that holds the app's events from a JSON file already saved on
 * external storage, and asks the server to record a sync. Constructing the class starts one
 * AsyncTask. Before the task runs, a session-cookie GET reports success or failure to the loading
 * splash. In the background, every calendar with either of the app's display names is deleted, a
 * new local calendar is inserted as a sync adapter, its ID is looked up, and each JSON entry is
 * inserted as an event through an AsyncQueryHandler. Model IDs of entries from calendar 13 go to a
 * file in a temporary folder, which is merged into the main data folder when the task ends, and
 * the "hasData" preference is then set; calendarID and the events list are the state these steps
 * share.
 */
package com.lorrotia.erezmobile;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.celites.androidexternalfilewriter.AppExternalFileWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreateCalendar {


    /**
     * Base calendars URI; deletes use it as is, and creation extends it with sync-adapter
     * parameters.
     */
    Uri CAL_URI = Calendars.CONTENT_URI;
    /**
     * ID of the calendar that rows are added to. It is null until a query matches one of the app's
     * display names, and each match overwrites it, so it ends as the last matching row.
     */
    Long calendarID;
    /**
     * Opened under the same "userPrefs" name the download code uses; it supplies the session
     * cookie and receives the "hasData" flag.
     */
    SharedPreferences prefs = UILApplication.getAppContext().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    /**
     * AsyncQueryHandler binds to the Looper of the thread that constructs this object, so the
     * constructor must run on a thread that has one, such as the main thread; the inserts
     * themselves run on the handler's worker thread.
     */
    AsyncQueryHandler handler = new Handy(UILApplication.getAppContext().getContentResolver());
    /**
     * Model IDs collected while parsing; addCalendarEvent fills it and writeTempCalendarIds
     * empties it after a successful write.
     */
    ArrayList<String> events = new ArrayList<>();

    public CreateCalendar() {
        // Construction alone starts the whole sync, and AsyncTask.execute must be called from the
        // main thread.
        new calendarBackgroundTask().execute();
    }
    public class calendarBackgroundTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before doInBackground, so the sync-date request
            // is queued first, but its result does not gate the calendar rebuild.
            updateSyncTime();
        }

        @Override
        protected Void doInBackground(Void... arg) {
            // All provider queries, deletes and file reads happen here, off the main thread.
            recreateCalendar();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after recreateCalendar returns, while event inserts queued
            // on the handler may still be running. hasData becomes "true" even if earlier steps
            // failed, because their exceptions are swallowed.
            copyDirs();
            editor.putString("hasData", "true");
            editor.apply();
        }
    }

    private void getCalendarData() {
        try {
            // Reads the whole JSON array saved earlier into hardFiles; a missing or unreadable
            // file is silently ignored, which leaves the new calendar empty.
            String calendarJSON = FileUtils.readFileToString(new File(Environment.getExternalStorageDirectory().getAbsolutePath() +  "/Android/data/com.lorrotia.erezmobile/hardFiles" + File.separator +"calendar.txt"));
            getCalendarEvents(calendarJSON);
        } catch (Exception e1) {
        }
    }

    private void getCalendarEvents(String calendarData) {

        try {
            // Each element needs title, note, event_start_time, event_end_time, event_date,
            // calendar_id and model_id. A missing key throws, which ends the loop and skips
            // writeTempCalendarIds, while events already queued stay inserted.
            JSONArray calendarJSONArray = new JSONArray(calendarData);
            for (int i =0; i < calendarJSONArray.length(); i++) {
                JSONObject calendarJSONObject = calendarJSONArray.getJSONObject(i);
                String eventName = calendarJSONObject.getString("title");
                String description = calendarJSONObject.getString("note");
                String sTime = calendarJSONObject.getString("event_start_time");
                String startTime = "00:00:00";
                // org.json returns the text "null" for a JSON null, so that case, like an empty
                // string, falls back to midnight.
                if (!sTime.isEmpty() && sTime != null && !sTime.equals("null")) {
                    startTime = sTime;

                }
                String eTime = calendarJSONObject.getString("event_end_time");
                String endTime = "00:00:00";
                if (!eTime.isEmpty() && eTime != null && !eTime.equals("null")) {
                    endTime = eTime;
                }
                String date = calendarJSONObject.getString("event_date");
                int cal_id = calendarJSONObject.getInt("calendar_id");
                String modelID = calendarJSONObject.getString("model_id");

                // Start and end are built as "<event_date> <time>". For example, event_date D with
                // start "09:30:00" and a null end gives "D 09:30:00" and "D 00:00:00", the format
                // addCalendarEvent parses.
                addCalendarEvent(date + " " + startTime, eventName, description, date + " " + endTime, cal_id, modelID);
            }
            writeTempCalendarIds();
        } catch (Exception e) {

        }
    }

    private void addCalendarEvent(String start, String title, String note, String end, int calID, String modelId) {
        // Both stay 0 if either string fails to parse, because the assignments come only after
        // both parses succeed.
        long eventStartTime = 0;
        long eventEndTime= 0;
        int eventColor = Color.parseColor("#009901");
        // Entries from calendar 13 get a slightly different colour, and theirs are the only model
        // IDs kept for the temp file.
        if (calID == 13) {
            eventColor = Color.parseColor("#009900");
            events.add(modelId);
        }
        // Parses in the device's default time zone, the same zone stored in EVENT_TIMEZONE, so the
        // wall-clock times from the JSON show unchanged.
        SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Date startTime = ISO8601DATEFORMAT.parse(start);
            Date endTime = ISO8601DATEFORMAT.parse(end);
            eventStartTime = startTime.getTime();
            eventEndTime = endTime.getTime();
        }
        catch(Exception e) {
        }

        ContentValues eventValues = new ContentValues();
        eventValues.put(CalendarContract.Events.DTSTART, eventStartTime);
        eventValues.put(CalendarContract.Events.DTEND, eventEndTime);
        eventValues.put(CalendarContract.Events.TITLE, title);
        eventValues.put(Events.DESCRIPTION, note);
        // calendarID must already be set by recreateCalendar or getInitialCalendarID.
        eventValues.put(Events.CALENDAR_ID, calendarID);
        eventValues.put(Events.ORGANIZER, "CP Maxx Mobile");
        eventValues.put(Events.HAS_ATTENDEE_DATA, 1);
        eventValues.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        eventValues.put(Events.EVENT_COLOR, eventColor);
        // Stores model_id in ORIGINAL_SYNC_ID so each event row keeps the server's identifier.
        eventValues.put(Events.ORIGINAL_SYNC_ID, modelId);
        // The title is passed as the cookie, but Handy overrides no callback, so the insert's
        // result is never observed.
        handler.startInsert(0, title, Events.CONTENT_URI, eventValues);//Events.CONTENT_URI is your android default calendar uri path.
    }

    private void writeTempCalendarIds() {
        // ArrayList.toString gives the "[a, b]" form, which is also the exact text written to the
        // file.
        Log.d("EVENTS = ", events.toString());
        String full_file_path = Environment.getExternalStorageDirectory().toString();

        File pathToExternalStorage = Environment.getExternalStorageDirectory();
        String fileNameWithPath = full_file_path+"/Android/data/com.lorrotia.erezmobile/tempFiles/";
        AppExternalFileWriter appExtWriter = new AppExternalFileWriter(UILApplication.getAppContext());
        boolean isReadWrite=true;
        // mkdirs creates the temp directory first so the existence check that follows normally
        // passes.
        new File(fileNameWithPath).mkdirs();
        boolean isDirExists = appExtWriter.isDirectoryExists(fileNameWithPath,isReadWrite);
        if (isDirExists){
            File extAppDir = new File(pathToExternalStorage.getAbsolutePath() +  "/Android/data/com.lorrotia.erezmobile/tempFiles/" );

            File listFile = new File(extAppDir, "tempCalendar.txt");
            try {
                FileOutputStream fos = new FileOutputStream(listFile);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fos);
                // Overwrites tempCalendar.txt, which copyDirs later moves into hardFiles.
                myOutWriter.write(events.toString());
                myOutWriter.close();
                fos.flush();
                fos.close();
                // The list is cleared only after a successful write; after an exception the IDs
                // stay and are written again by a later call on the same instance.
                events.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    private ContentValues buildNewCalContentValues() {
        ContentValues calContentVal = new ContentValues();
        calContentVal.put(Calendars.ACCOUNT_NAME, "CP Maxx Mobile");
        // ACCOUNT_TYPE_LOCAL makes this a device-only calendar that no server account syncs. The
        // account name and type must match the query parameters in buildCalUri.
        calContentVal.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        calContentVal.put(Calendars.OWNER_ACCOUNT, "CP Maxx Mobile");
        calContentVal.put(Calendars.NAME, "CP Maxx Mobile" );
        calContentVal.put(Calendars.CALENDAR_DISPLAY_NAME, "CP Maxx Mobile");
        calContentVal.put(Calendars.CALENDAR_COLOR, 0x009900);
        // Editor access lets the events be changed in calendar apps.
        calContentVal.put(Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.CalendarEntity.CAL_ACCESS_EDITOR);
        calContentVal.put(Calendars.CAN_MODIFY_TIME_ZONE, 0);
        calContentVal.put(Calendars.VISIBLE, 1);
        calContentVal.put(Calendars.SYNC_EVENTS, 1);

        return calContentVal;
    }

    private Uri buildCalUri() {
        // The calendar provider accepts new calendar rows only from a sync adapter, so the insert
        // must carry CALLER_IS_SYNCADAPTER along with the account name and type.
        Uri calUri = CAL_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "CP Maxx Mobile")
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();

        return calUri;
    }

    private void createCalendar(Context context) {
        ContentResolver cr = context.getContentResolver();
        ContentValues calContentVal = buildNewCalContentValues();
        Uri calUri = buildCalUri();

        // The returned row URI is not kept; getInitialCalendarID finds the new ID by display name
        // instead.
        cr.insert(calUri, calContentVal);
    }

    /**
     * Finds the newly created row by display name and loads events into it.
     */
    private void getInitialCalendarID() {
        Cursor cur = null;
        ContentResolver cr = UILApplication.getAppContext().getContentResolver();
        Uri uri = Uri.parse("content://com.android.calendar/calendars");
        String[] projection = new String[]{ "_id", "calendar_displayName" };

        // A null cursor throws inside the try and ends in the empty catch, which leaves calendarID
        // unchanged and loads no events.
        cur = cr.query(uri, projection, null, null, null);
        try {
            while (cur.moveToNext()) {
                Long id = Long.valueOf(cur.getString(0));
                String name = cur.getString(1);
                System.out.println("Id: " + id
                        + " Display Name: " + name);
                // Another app's calendar may have no display name.
                if ("CP Maxx Mobile".equals(name)) {
                    // If several rows match, each one sets calendarID and loads all the events
                    // again into that calendar.
                    calendarID = id;
                    Log.d("NEW Cal # = ", String.valueOf(id));
                    getCalendarData();
                }
            }
        } catch (Exception e) {
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    private void recreateCalendar() {
        Cursor cur = null;
        ContentResolver cr = UILApplication.getAppContext().getContentResolver();
        Uri uri = Uri.parse("content://com.android.calendar/calendars");
        String[] projection = new String[]{ "_id", "calendar_displayName" };

        // Same query as getInitialCalendarID, but here the matching rows are deleted instead of
        // filled.
        cur = cr.query(uri, projection, null, null, null);
        try {
            while (cur.moveToNext()) {
                Long id = Long.valueOf(cur.getString(0));
                String name = cur.getString(1);
                System.out.println("Id: " + id
                        + " Display Name: " + name);
                // Calendars under either display name are deleted, so each run leaves one freshly
                // created calendar. Another app's calendar may have no display name.
                if ("eREZ Mobile".equals(name)) {
                    calendarID = id;
                    Log.d("OLD Cal # = ", String.valueOf(id));
                    // deleteCalendar reads calendarID, so it must be set just before this call.
                    deleteCalendar(UILApplication.getAppContext());
                }
                if ("CP Maxx Mobile".equals(name)) {
                    calendarID = id;
                    Log.d("OLD Cal # = ", String.valueOf(id));
                    deleteCalendar(UILApplication.getAppContext());
                }
            }
        } catch (Exception e) {
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        // Both branches create the new calendar and then look it up, whether or not an old one was
        // found.
        if (calendarID != null) {
            createCalendar(UILApplication.getAppContext());
            getInitialCalendarID();
        } else {
            createCalendar(UILApplication.getAppContext());
            getInitialCalendarID();
        }
    }

    private void deleteCalendar(Context context){
        ContentResolver cr = context.getContentResolver();
        // Builds the row URI from the ID the caller's loop set just before.
        Uri iuri = ContentUris.withAppendedId(CAL_URI, calendarID);
        cr.delete(iuri, null, null);
    }

    /**
     * AsyncQueryHandler is abstract, so this plain subclass is needed to create one; with no
     * overrides, its completion callbacks do nothing.
     */
    private class Handy extends AsyncQueryHandler {
        public Handy(ContentResolver contentResolver) {
            super(contentResolver);
        }
    }

    private void updateSyncTime() {
        Connectivity connectivity = new Connectivity(UILApplication.getAppContext());
        // When offline, failure is reported at once and no request is sent.
        if (connectivity.amOnline()) {

            String updateSyncTimeURL = "https://api.example/" + "/main/updateSyncDate";

            RequestQueue requestQueue = VolleyManager.getInstance().getRequestQueue();

            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, updateSyncTimeURL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Volley delivers both listeners on the main thread. The splash learns
                            // only whether the server call succeeded, not whether the calendar
                            // rebuild did.
                            LoadingSplash.getInstance().finishedSync();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LoadingSplash.getInstance().syncFailed();
                }
            }) {

                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String,String> headers = new HashMap<>();
                    // Sends the saved session ID as the PHP session cookie; an unset preference
                    // sends an empty value.
                    headers.put("Cookie",  "PHPSESSID=" + prefs.getString("SessionId", ""));
                    return headers;
                }
            };
            // Add the request to the RequestQueue.
            requestQueue.add(stringRequest);
        } else {
            LoadingSplash.getInstance().syncFailed();
        }
    }

    private void copyDirs() {
        File pathToExternalStorage = Environment.getExternalStorageDirectory();
        File tempAppDirectory = new File( pathToExternalStorage.getAbsolutePath() +  "/Android/data/com.lorrotia.erezmobile/tempFiles" );
        File appDirectory = new File( pathToExternalStorage.getAbsolutePath() +  "/Android/data/com.lorrotia.erezmobile/hardFiles" );
        try {
            // copyDirectory merges into hardFiles and overwrites files of the same name, such as
            // tempCalendar.txt. If the copy throws, deleting the temp folder is skipped and the
            // error is swallowed.
            FileUtils.copyDirectory(tempAppDirectory, appDirectory);
            FileUtils.deleteDirectory(tempAppDirectory);
        } catch (Exception e) {

        }
    }
}
