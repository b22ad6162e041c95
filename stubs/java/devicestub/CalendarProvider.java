package devicestub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

/**
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
 * does not have: the calendars and events tables with the columns this app reads and writes, in
 * an in-memory SQLite database. Register it with
 * Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar").
 * As on a device, only a sync adapter (caller_is_syncadapter=true with account_name and
 * account_type query parameters) may insert a calendar, for that account, and deleting a
 * calendar deletes its events.
 */
public class CalendarProvider extends ContentProvider {

    private static final int CALENDARS = 1;
    private static final int CALENDAR_ID = 2;
    private static final int EVENTS = 3;
    private static final int EVENT_ID = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The null name makes this an in-memory database, so calendars and events are lost with
        // the provider, unlike the device's stored calendars.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Only these columns exist, so asking for any other calendar or event column, such
                // as duration, rrule or allDay, makes SQLite throw, where the device provider has
                // them.
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                        + " account_type TEXT, ownerAccount TEXT, name TEXT, calendar_displayName TEXT,"
                        + " calendar_color INTEGER, calendar_access_level INTEGER, canModifyTimeZone INTEGER,"
                        + " visible INTEGER, sync_events INTEGER)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
                        + " title TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, eventColor INTEGER,"
                        + " organizer TEXT, hasAttendeeData INTEGER, eventTimezone TEXT, original_sync_id TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != CALENDARS && match != EVENTS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        if (match == CALENDARS) {
            String account = uri.getQueryParameter(Calendars.ACCOUNT_NAME);
            String type = uri.getQueryParameter(Calendars.ACCOUNT_TYPE);
            if (!"true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER))
                    || account == null || type == null
                    || values.containsKey(Calendars.ACCOUNT_NAME) && !account.equals(values.getAsString(Calendars.ACCOUNT_NAME))
                    || values.containsKey(Calendars.ACCOUNT_TYPE) && !type.equals(values.getAsString(Calendars.ACCOUNT_TYPE))) {
                throw new IllegalArgumentException("Only a sync adapter may insert a calendar, for its own account: " + uri);
            }
            values = new ContentValues(values);
            values.put(Calendars.ACCOUNT_NAME, account);
            values.put(Calendars.ACCOUNT_TYPE, type);
        }
        // Events are inserted without the device's checks: the device provider rejects an event
        // that lacks dtstart, eventTimezone, calendar_id, or both dtend and a duration.
        long id = helper.getWritableDatabase().insertOrThrow(table(uri), null, values);
        return ContentUris.withAppendedId(Uri.parse("content://" + CalendarContract.AUTHORITY + "/" + table(uri)), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = where(uri, selection);
        String[] args = whereArgs(uri, selectionArgs);
        if (table(uri).equals("calendars")) {
            db.delete("events", "calendar_id IN (SELECT _id FROM calendars"
                    + (where == null ? "" : " WHERE " + where) + ")", args);
        }
        // Rows are removed at once; on a device, an event deleted by a caller that is not a sync
        // adapter, in a synced calendar, is only marked deleted until the sync adapter removes it.
        return db.delete(table(uri), where, args);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the device provider returns a MIME type for calendar and event URIs.
        return null;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CALENDARS:
            case CALENDAR_ID:
                return "calendars";
            case EVENTS:
            case EVENT_ID:
                return "events";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** selection, narrowed to the row when the URI ends in an id. */
    private static String where(Uri uri, String selection) {
        int match = MATCHER.match(uri);
        if (match != CALENDAR_ID && match != EVENT_ID) {
            return selection;
        }
        return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match != CALENDAR_ID && match != EVENT_ID) {
            return selectionArgs;
        }
        String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = uri.getLastPathSegment();
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }
}
