/*
 * Tests the reservations list. Some tests use data from a real login and sync. Others seed
 * reservations.txt with the three RESERVATIONS records through ClientsTest.open. Search text in
 * editSearch filters listView. A tap or long press on position 0 must act on the filtered row, not
 * the stored one at that index. Online, a tap opens ReservationDetails; offline, it shows the
 * stored fields in a sheet. Pick mode is set through the static DataManager.isClientLoadedFromTask
 * flag. A tap in pick mode stores the chosen reservation in prefs and finishes the screen. Many
 * helpers are static imports from ClientsTest, so these tests depend on its list-reading and
 * dialog helpers.
 */
package com.lorrotia.erezmobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import testsupport.Flows;
import testsupport.Host;

import static com.lorrotia.erezmobile.ClientsTest.choose;
import static com.lorrotia.erezmobile.ClientsTest.names;
import static com.lorrotia.erezmobile.ClientsTest.online;
import static com.lorrotia.erezmobile.ClientsTest.open;
import static com.lorrotia.erezmobile.ClientsTest.portalPage;
import static com.lorrotia.erezmobile.ClientsTest.rows;
import static com.lorrotia.erezmobile.ClientsTest.sheet;
import static com.lorrotia.erezmobile.ClientsTest.texts;
import static com.lorrotia.erezmobile.ClientsTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reservations: the synced list, its search, taps online and offline, long press, pick mode and the row texts. */
@RunWith(RobolectricTestRunner.class)
public class ReservationsTest {

    /**
     * Each record has different names, confirmation numbers, dates and vendors, so each search
     * case can match only one field. org.json accepts the single quotes and unquoted keys.
     */
    static final String RESERVATIONS = "[{id:'11',confirmation_number:'AB-100',first_name:'Ann',last_name:'Both',departure_date:'2031-05-02',vendor:'Sea Line'},"
            + "{id:'12',confirmation_number:'CD-200',first_name:'Ben',last_name:'Mail',departure_date:'2031-06-15',vendor:'Air Tours'},"
            + "{id:'13',confirmation_number:'EF-300',first_name:'Cat',last_name:'Phone',departure_date:'2031-07-20',vendor:'Rail Co'}]";

    /**
     * Resets the static pick-mode flag and the network; both would otherwise carry over into the
     * next test.
     */
    @After
    public void tearDown() {
        DataManager.isClientLoadedFromTask = false;
        online(true);
    }

    @Test
    public void syncedReservationsAreListedSearchedAndOpened() throws Exception {
        Home home = Flows.loginAndSync(Flows.JOHN);
        PortalScreensTest.follow(home.findViewById(R.id.webView), "inapp://reservations");
        Reservations reservations = Host.runUntilFront(Reservations.class, 5000);
        waitForRows(reservations);
        // The synced dates are relative to today, so the expected row texts are built from 45 and
        // 12 days ahead.
        String in45 = LocalDate.now().plusDays(45).toString(), in12 = LocalDate.now().plusDays(12).toString();
        // A row reads "first last | confirmation date vendor".
        assertEquals(List.of("Alice Morgan | RC-448120 " + in45 + " Royal Caribbean", "Brian Chen | DL-90211 " + in12 + " Delta Vacations"),
                rows(reservations.listView));

        // After the filter only one row is left, so position 0 below is that reservation, not the
        // first one stored.
        reservations.editSearch.setText("delta");
        reservations.listView.performItemClick(null, 0, 0);
        ReservationDetails details = Host.runUntilFront(ReservationDetails.class, 5000);
        // Id 7002 belongs to the second synced reservation, which shows that the tap used the
        // filtered item.
        assertEquals("7002", details.getIntent().getStringExtra("ReservationId"));
        assertEquals("Reservation DL-90211", texts(details.getSupportActionBar().getCustomView()));
        assertTrue(portalPage(details).contains("<h1>Brian Chen</h1><p>DL-90211 " + in12 + " Delta Vacations</p>"));
        details.finish();
        // Finishing the details screen returns to the same list, whose search text is still set.
        Host.runUntilFront(Reservations.class, 2000);

        // Offline a tap shows what is stored, for the row the search shows.
        online(false);
        // Offline, the tap opens the stored-data sheet instead of a details screen.
        reservations.editSearch.setText("royal");
        reservations.listView.performItemClick(null, 0, 0);
        sheet("Reservation for Alice Morgan", "Confirmation #: RC-448120", "Vendor: Royal Caribbean", "Departure Date: " + in45);
        reservations.editSearch.setText("delta");   // the first row shown is the second stored
        reservations.listView.performItemClick(null, 0, 0);
        sheet("Reservation for Brian Chen", "Confirmation #: DL-90211", "Vendor: Delta Vacations", "Departure Date: " + in12);
    }

    @Test
    public void searchMatchesNamesConfirmationDateAndVendor() throws Exception {
        Reservations reservations = open(Reservations.class, "reservations.txt", RESERVATIONS);
        // Each pair is a query and the one name expected. The cases cover: case is ignored; a
        // query can match across first and last name; a confirmation prefix with a hyphen matches;
        // a date prefix matches; surrounding spaces are trimmed; "zzz" matches nothing.
        String[][] cases = {{"ANN", "Ann Both"}, {"mail", "Ben Mail"}, {"cat phone", "Cat Phone"}, {"cd-2", "Ben Mail"},
                {"2031-07", "Cat Phone"}, {" sea line ", "Ann Both"}, {"zzz", null}};
        for (String[] c : cases) {
            reservations.editSearch.setText(c[0]);
            // The query is the assert message, so a failure names its case.
            assertEquals(c[0], c[1] == null ? List.of() : List.of(c[1]), names(reservations.listView));
        }
        // Clearing the search brings back every row, in stored order.
        reservations.editSearch.setText("");
        assertEquals(List.of("Ann Both", "Ben Mail", "Cat Phone"), names(reservations.listView));
    }

    @Test
    public void rowsLeaveOutEmptyFields() throws Exception {
        // Empty is "", JSON null or the text "null"; each combination of confirmation number, date and vendor.
        String[][] cases = {{"C", "D", "V", "C D V"}, {"", "D", "V", "D V"}, {"C", null, "V", "C V"}, {"C", "D", "null", "C D"},
                {"", "null", "V", "V"}, {null, "D", "", "D"}, {"C", "", null, "C"}, {"null", "", null, ""}};
        // Every record has the same name, so only the three optional fields change the row text.
        JSONArray json = new JSONArray();
        for (String[] c : cases) {
            json.put(new JSONObject().put("id", "1").put("first_name", "Ann").put("last_name", "Both")
                    .put("confirmation_number", c[0] == null ? JSONObject.NULL : c[0])
                    .put("departure_date", c[1] == null ? JSONObject.NULL : c[1])
                    .put("vendor", c[2] == null ? JSONObject.NULL : c[2]));
        }
        ListView list = new ListView(Host.app());
        // The adapter is built directly on a bare ListView, with no activity, so only its row
        // binding is tested.
        list.setAdapter(new ReservationsAdapter(Host.app(), Reservation.fromJson(json)));
        List<String> expected = new ArrayList<>();
        // For example {"", "null", "V"} gives "Ann Both | V"; when all three are empty the
        // separator is left out as well.
        for (String[] c : cases) expected.add(c[3].isEmpty() ? "Ann Both" : "Ann Both | " + c[3]);
        assertEquals(expected, rows(list));
    }

    @Test
    public void longPressOnlineOpensTheRowShown() throws Exception {
        Reservations reservations = open(Reservations.class, "reservations.txt", RESERVATIONS);
        reservations.editSearch.setText("rail");
        // The listener is called directly with a null view, so its result must depend on the
        // position and the filter only.
        reservations.listView.getOnItemLongClickListener().onItemLongClick(reservations.listView, null, 0, 0);
        // Choosing the vendor entry on the sheet opens the details of that reservation.
        choose(sheet("Reservation for Cat Phone", "Confirmation #: EF-300", "Vendor: Rail Co", "Departure Date: 2031-07-20"), R.id.vendor);
        Intent details = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ReservationDetails.class.getName(), details.getComponent().getClassName());
        // The filtered row at position 0 is stored record 13, with its confirmation number passed
        // along.
        assertEquals("13", details.getStringExtra("ReservationId"));
        assertEquals("EF-300", details.getStringExtra("ConfirmationNumber"));

        // Offline a long press shows nothing.
        ShadowDialog.getLatestDialog().dismiss();
        // The sheet from above was dismissed, so a latest dialog that is not showing means no new
        // one appeared.
        online(false);
        reservations.listView.getOnItemLongClickListener().onItemLongClick(reservations.listView, null, 0, 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSearchTypedWhileTheListLoadsIsAppliedToIt() throws Exception {
        List<Runnable> loads = new ArrayList<>();
        // The AsyncTask runnables are captured instead of run, so the list is still loading while
        // the search is typed.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Reservations reservations = open(Reservations.class, "reservations.txt", RESERVATIONS);
        reservations.editSearch.setText("rail");
        // The executor is restored before the captured loads run, so any task they start runs
        // normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        loads.forEach(Runnable::run);
        waitForRows(reservations);
        // The search typed before the load finished filters the list once it arrives.
        assertEquals(List.of("Cat Phone"), names(reservations.listView));
        reservations.listView.performItemClick(null, 0, 0);
        assertEquals("13", shadowOf(Host.app()).getNextStartedActivity().getStringExtra("ReservationId"));
    }

    @Test
    public void pickModeStoresTheTappedReservationAndReturns() throws Exception {
        // This static flag puts the list in pick mode; tearDown clears it.
        DataManager.isClientLoadedFromTask = true;
        Reservations reservations = open(Reservations.class, "reservations.txt", RESERVATIONS);
        reservations.editSearch.setText("air");
        reservations.listView.performItemClick(null, 0, 0);
        SharedPreferences prefs = ClientsTest.prefs();
        // The tap stores the filtered row's confirmation number and id.
        assertEquals("CD-200", prefs.getString("selectedConfirmation", null));
        assertEquals("12", prefs.getString("selectedReservationId", null));
        // Pick mode finishes the list instead of opening a details screen.
        assertTrue(reservations.isFinishing());
    }
}
