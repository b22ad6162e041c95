package com.lorrotia.erezmobile;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.webkit.WebView;

import com.android.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testsupport.Flows;
import testsupport.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The full sync: device calendar changes posted, lists downloaded, the device calendar rebuilt from calendar.txt. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final List<String> posted = new CopyOnWriteArrayList<>();
    private final RequestQueue.RequestEventListener poster = (request, event) -> {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("receiveCalendarEvents")) {
            try {
                posted.add(new String(request.getBody(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    };

    @After
    public void closeAll() {
        VolleyManager.getInstance().getRequestQueue().removeRequestEventListener(poster);
        StartupTest.closeScreens();
    }

    static File hardFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lorrotia.erezmobile/hardFiles/" + name);
    }

    static String read(File f) {
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs until CreateCalendar has rebuilt the device calendar and moved tempCalendar.txt into hardFiles, holding ids
     * that match the pattern; returns them.
     */
    static String awaitRebuild(String ids) {
        File temp = new File(Environment.getExternalStorageDirectory(), "Android/data/com.lorrotia.erezmobile/tempFiles");
        Host.runUntil(() -> read(hardFile("tempCalendar.txt")).matches(ids) && !temp.exists(), 30000);
        assertTrue(read(hardFile("tempCalendar.txt")), read(hardFile("tempCalendar.txt")).matches(ids));
        Host.settle(300);
        return read(hardFile("tempCalendar.txt"));
    }

    /** The app's device calendar ("CP Maxx Mobile"). */
    static long appCalendar() {
        try (Cursor c = Host.app().getContentResolver().query(Calendars.CONTENT_URI, new String[]{"_id"},
                "calendar_displayName = ?", new String[]{"CP Maxx Mobile"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** The app calendar's events as "sync id: title", by sync id. */
    static List<String> deviceEvents() {
        List<String> out = new ArrayList<>();
        try (Cursor c = Host.app().getContentResolver().query(Events.CONTENT_URI, new String[]{"original_sync_id", "title"},
                "calendar_id = ?", new String[]{String.valueOf(appCalendar())}, "CAST(original_sync_id AS INTEGER)")) {
            while (c.moveToNext()) out.add(c.getString(0) + ": " + c.getString(1));
        }
        return out;
    }

    static long eventId(String syncId) {
        try (Cursor c = Host.app().getContentResolver().query(Events.CONTENT_URI, new String[]{"_id"},
                "original_sync_id = ?", new String[]{syncId}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** Taps the portal's "Sync now" link (inapp://sync) and waits for the sync screen to return to Home. */
    static Home syncFromHome(Home home) {
        WebView web = home.findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "inapp://sync");
        Host.runUntilFront(LoadingSplash.class, 10000);
        return Host.runUntilFront(Home.class, 30000);
    }

    /**
     * Login syncs the lists and builds the device calendar; then an event the user adds and one they edit are
     * posted as insert and update, ones they delete as delete, and each sync rebuilds the calendar from the server.
     */
    @Test
    public void syncPostsDeviceCalendarChangesAndRebuildsIt() throws Exception {
        VolleyManager.getInstance().getRequestQueue().addRequestEventListener(poster);
        Home home = Flows.loginAndSync(Flows.JOHN);
        awaitRebuild("\\[9001\\]");
        assertEquals("[]", posted.get(0));
        assertTrue(read(hardFile("clients.txt")).contains("alice.morgan@mail.example"));
        assertTrue(read(hardFile("reservations.txt")).contains("RC-448120"));
        assertEquals(List.of("9001: Call Alice about cabin upgrade", "9002: Agency webinar", "9003: Brian Chen departs"), deviceEvents());

        // The user adds an event, renames the synced one, and renames one copied from another agency calendar.
        ContentResolver cr = Host.app().getContentResolver();
        Calendar noon = Calendar.getInstance();
        noon.add(Calendar.DAY_OF_YEAR, 1);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        ContentValues lunch = new ContentValues();
        lunch.put(Events.CALENDAR_ID, appCalendar());
        lunch.put(Events.TITLE, "Lunch with Dana");
        lunch.put(Events.DTSTART, noon.getTimeInMillis());
        lunch.put(Events.DTEND, noon.getTimeInMillis() + 3600000);
        cr.insert(Events.CONTENT_URI, lunch);
        ContentValues title = new ContentValues();
        title.put(Events.TITLE, "Alice: suite booked");
        cr.update(ContentUris.withAppendedId(Events.CONTENT_URI, eventId("9001")), title, null, null);
        title.put(Events.TITLE, "Webinar moved");
        cr.update(ContentUris.withAppendedId(Events.CONTENT_URI, eventId("9002")), title, null, null);

        home = syncFromHome(home);
        JSONArray sent = new JSONArray(posted.get(1));
        List<String> actions = new ArrayList<>();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject e = sent.getJSONObject(i);
            actions.add(e.getString("action") + " " + e.getString("event_id") + " " + e.getString("title") + " "
                    + e.getString("start_time").substring(11) + "-" + e.getString("end_time").substring(11));
        }
        assertEquals(List.of("update 9001 Alice: suite booked 10:00:00-10:30:00", "insert 0 Lunch with Dana 12:00:00-13:00:00"), actions);
        assertEquals(String.format("%tF 12:00:00", noon), sent.getJSONObject(1).getString("start_time"));
        // The server gave the new event an id; the edit of another calendar's event is undone by the rebuild.
        String lunchId = awaitRebuild("\\[9001, \\d+\\]").replaceAll("\\D*9001, (\\d+)\\]", "$1");
        assertEquals(List.of("9001: Alice: suite booked", "9002: Agency webinar", "9003: Brian Chen departs",
                lunchId + ": Lunch with Dana"), deviceEvents());

        // The user deletes both of theirs.
        cr.delete(ContentUris.withAppendedId(Events.CONTENT_URI, eventId("9001")), null, null);
        cr.delete(ContentUris.withAppendedId(Events.CONTENT_URI, eventId(lunchId)), null, null);
        syncFromHome(home);
        assertEquals("[{\"event_id\":\"9001\",\"action\":\"delete\"},{\"event_id\":\"" + lunchId + "\",\"action\":\"delete\"}]",
                posted.get(2));
        awaitRebuild("\\[\\]");
        assertEquals(List.of("9002: Agency webinar", "9003: Brian Chen departs"), deviceEvents());
    }

    /**
     * Another app's calendar with no display name is passed over, so the sync still rebuilds the app's calendar; an
     * event with no end time, as a recurring one has, is posted ending at its start.
     */
    @Test
    public void namelessCalendarsAndEventsWithNoEndAreSynced() throws Exception {
        LoginActivity login = (LoginActivity) Flows.launch();
        ContentResolver cr = Host.app().getContentResolver();
        cr.insert(Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "other").appendQueryParameter(Calendars.ACCOUNT_TYPE, "other").build(),
                new ContentValues());
        VolleyManager.getInstance().getRequestQueue().addRequestEventListener(poster);
        Flows.typeAndLogin(login, Flows.JOHN, Flows.PASSWORD);
        Home home = Host.runUntilFront(Home.class, 90000);
        awaitRebuild("\\[9001\\]");
        assertEquals(List.of("9001: Call Alice about cabin upgrade", "9002: Agency webinar", "9003: Brian Chen departs"), deviceEvents());

        ContentValues weekly = new ContentValues();
        weekly.put(Events.CALENDAR_ID, appCalendar());
        weekly.put(Events.TITLE, "Weekly review");
        weekly.put(Events.DTSTART, 1900000000000L);
        cr.insert(Events.CONTENT_URI, weekly);
        syncFromHome(home);
        JSONArray sent = new JSONArray(posted.get(1));
        JSONObject event = sent.getJSONObject(sent.length() - 1);
        assertEquals("insert Weekly review", event.getString("action") + " " + event.getString("title"));
        assertEquals(event.getString("start_time"), event.getString("end_time"));
    }
}
