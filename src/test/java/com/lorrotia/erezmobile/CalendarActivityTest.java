/*
 * Checks the calendar screen against synced and file-fed events. After a full login and sync, the
 * same rows must appear when the screen is opened online from the side menu and when it is opened
 * offline from the offline screen. Two more tests write a calendar file directly to pin down the
 * row rules: how dates are rendered, which colour strings are used as given, and which fall back
 * to red. Helpers borrowed from ClientsTest open screens, switch the network and flatten rows to
 * text. inDays builds the expected dates counted from today.
 */
package com.lorrotia.erezmobile;

import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import testsupport.Flows;
import testsupport.Host;

import static com.lorrotia.erezmobile.ClientsTest.clickText;
import static com.lorrotia.erezmobile.ClientsTest.online;
import static com.lorrotia.erezmobile.ClientsTest.open;
import static com.lorrotia.erezmobile.ClientsTest.openFromSideMenu;
import static com.lorrotia.erezmobile.ClientsTest.rows;
import static com.lorrotia.erezmobile.ClientsTest.waitForRows;
import static org.junit.Assert.assertEquals;

/** CalendarActivity: the synced events, online from the side menu and offline from the offline screen, and the row rules. */
@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

    /**
     * A test may switch the network off, so every test turns it back on when it ends.
     */
    @After
    public void tearDown() {
        online(true);
    }

    @Test
    public void syncedEventsAreListedOnlineAndOffline() {
        Home home = Flows.loginAndSync(Flows.JOHN);
        // Side menu row 3 is expected to open the calendar, and the helper also waits for the list
        // to fill.
        CalendarActivity calendar = openFromSideMenu(home, 3, CalendarActivity.class);
        // Rows in list order: title, type and date joined by " | ", with dates counted in days
        // from today.
        List<String> events = List.of("Call Alice about cabin upgrade | Personal | " + inDays(1), "Agency webinar | Training | " + inDays(3),
                "Brian Chen departs | Departure | " + inDays(12));
        assertEquals(events, rows(calendar.listView));
        // One colour per row, in row order, each read from both the type and date texts by
        // colours().
        assertEquals(List.of(Color.parseColor("#009900"), Color.parseColor("#1565C0"), Color.parseColor("#C62828")), colours(calendar.listView));

        // Offline, the same rows are expected as online, which the second half of this test
        // checks.
        online(false);
        // Back on Home, side menu row 6 leads to the offline screen, whose Calendar button opens
        // the calendar again.
        calendar.onBackPressed();
        ((ListView) home.findViewById(R.id.widgetlist)).performItemClick(null, 6, 6);
        clickText(Host.runUntilFront(OfflineActivity.class, 5000), "Calendar");
        CalendarActivity offline = Host.runUntilFront(CalendarActivity.class, 5000);
        // The offline screen fills its list asynchronously, so wait before reading rows.
        waitForRows(offline);
        assertEquals(events, rows(offline.listView));
    }

    @Test
    public void rowsShowTheDateInFullAndOnlySixDigitColours() throws Exception {
        // Four events, each testing one rule: a plain date with six hex digits, a date with a time
        // and three digits, no calendar_color key, and an unparseable date with the string 'null'
        // as times and eight digits.
        String json = "[{title:'Six',event_date:'2031-03-05',event_type:'Personal',event_start_time:'',event_end_time:'',calendar_color:'#1A2B3C'},"
                + "{title:'Three',event_date:'2031-12-25 10:00:00',event_type:'Training',event_start_time:'',event_end_time:'',calendar_color:'#FFF'},"
                + "{title:'No colour key',event_date:'2031-01-01',event_type:'Other',event_start_time:'',event_end_time:''},"
                + "{title:'Bad date',event_date:'soon',event_type:'Other',event_start_time:'null',event_end_time:'null',calendar_color:'#80FF0000'}]";
        CalendarActivity calendar = open(CalendarActivity.class, "calendar.txt", json);
        // The event with no colour key is expected to be missing, the time of the second date is
        // dropped, and the bad date leaves an empty date text that texts() removes.
        assertEquals(List.of("Six | Personal | March 5, 2031", "Three | Training | December 25, 2031", "Bad date | Other"), rows(calendar.listView));
        int red = calendar.getResources().getColor(R.color.red);
        // Only the six-digit value is used as given; the three-digit and eight-digit values both
        // fall back to the app's red.
        assertEquals(List.of(Color.parseColor("#1A2B3C"), red, red), colours(calendar.listView));
    }

    @Test
    public void aSixDigitColourWithoutItsHashIsShownToo() throws Exception {
        CalendarActivity calendar = open(CalendarActivity.class, "calendar.txt",
                "[{title:'Bare',event_date:'2031-03-05',event_type:'Personal',event_start_time:'',event_end_time:'',calendar_color:'1A2B3C'}]");
        assertEquals(List.of("Bare | Personal | March 5, 2031"), rows(calendar.listView));
        // The same six digits are accepted without their leading '#'.
        assertEquals(List.of(Color.parseColor("#1A2B3C")), colours(calendar.listView));
    }

    static String inDays(int days) {
        // Full month name, unpadded day, comma and four-digit year in the default locale, the form
        // the rows show.
        return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.getDefault()));
    }

    /** The tint of each row's type and date. */
    static List<Integer> colours(ListView list) {
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no view to recycle builds a fresh row on each call, so type and date
            // come from two separate renderings of the same position.
            TextView type = list.getAdapter().getView(i, null, list).findViewById(R.id.calender_info);
            TextView date = list.getAdapter().getView(i, null, list).findViewById(R.id.calender_date);
            // Type and date must share one tint, and only then is that colour recorded for the
            // row.
            assertEquals(type.getCurrentTextColor(), date.getCurrentTextColor());
            colours.add(date.getCurrentTextColor());
        }
        return colours;
    }
}
