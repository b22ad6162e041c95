/*
 * Tests ClassificationActivity by loading fixed groups, sales opportunities, marketing efforts and
 * vendor co-ops into DataManager, then starting the screen once for each list. For each list,
 * check sets the static selectedClassification and classificationInterface before starting the
 * screen, types a series of searches and compares the visible rows, then taps the first row shown.
 * The anonymous ClassificationInterface appends every callback to one StringBuilder, so the order
 * of the check calls fixes the final expected string.
 */
package taskManager;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrotia.erezmobile.DataManager;
import com.lorrotia.erezmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import taskManager.activity.ClassificationActivity;
import taskManager.model.Group;
import taskManager.model.MarketingEffort;
import taskManager.model.SalesOpportunity;
import taskManager.model.VendorCoop;
import testsupport.Host;
import util.ClassificationInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The classification picker over the synced entities: what each list shows, what its search matches, what a tap returns. */
@RunWith(RobolectricTestRunner.class)
public class ClassificationTest {

    /**
     * Shared by all four callbacks. Each appends a prefix and the name with no separator, giving
     * e.g. "group GRP-2055opportunity ...".
     */
    private final StringBuilder picked = new StringBuilder();

    private final ClassificationInterface form = new ClassificationInterface() {
        @Override public void updateGroupNumber(String name) { picked.append("group ").append(name); }
        @Override public void updateMarketingEffort(String name) { picked.append("effort ").append(name); }
        @Override public void updateOpportunity(String name) { picked.append("opportunity ").append(name); }
        @Override public void updateVendorCoop(String name) { picked.append("coop ").append(name); }
    };

    /** Opens the list, checks what it shows for each search (the rows' two lines), then taps the first row shown. */
    private void check(String list, String[][] searches) {
        DataManager.selectedClassification = list;
        ClassificationActivity.classificationInterface = form;
        // A fresh screen for each list. Every search is typed into the same EditText, and the rows
        // are re-read after each change.
        ClassificationActivity screen = Host.start(ClassificationActivity.class, null);
        RecyclerView rv = screen.findViewById(R.id.mRecyclerView);
        for (String[] search : searches) {
            ((EditText) screen.findViewById(R.id.search)).setText(search[0]);
            // The assertion message names the list and the search, so a failure shows which case
            // broke.
            assertEquals(list + " '" + search[0] + "'", search[1], TaskDashboardTest.texts(rv, R.id.client_name, R.id.client_info));
        }
        // Only the first row left by the last search is tapped, and the tap must finish the
        // screen.
        TaskDashboardTest.row(rv, 0).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eachListShowsSearchesAndReturnsThePick() {
        // Only Host.boot runs, with no login or sync, so the lists shown come only from the
        // assignments below.
        Host.boot();
        DataManager.groups = new ArrayList<>(Arrays.asList(
                new Group("801", "Spring Break Cancun", "101", "Resort", "GRP-2041", "2027-02-15", "2027-02-22", "Cancun", "", "Apple Vacations"),
                new Group("802", "Alaska Family Reunion", "101", "Cruise", "GRP-2055", "2027-05-17", "2027-05-24", "Alaska", "Ovation", "Royal Caribbean")));
        DataManager.salesOpportunities = new ArrayList<>(Arrays.asList(
                new SalesOpportunity("821", "101", "5003", "Carla honeymoon", "2027-04-17", "2026-12-31", "Carla Diaz"),
                new SalesOpportunity("822", "101", "5001", "Family cruise", "2027-06-01", "2027-01-15", "Alice Morgan")));
        DataManager.marketingEfforts = new ArrayList<>(Arrays.asList(
                new MarketingEffort("831", "101", "Winter newsletter", "2026-11-18", "2027-01-17"),
                new MarketingEffort("832", "101", "Spring mailer", "2027-03-01", "2027-03-31")));
        DataManager.vendorCoops = new ArrayList<>(Arrays.asList(
                new VendorCoop("841", "101", "77", "2026-10-19", "2027-10-14", "Sandals Resorts", 1500),
                new VendorCoop("842", "101", "78", "2027-01-05", "2027-12-31", "Viking River", 250)));
        // A group row shows its number on the first line and "name - vendor" on the second.
        String allGroups = "GRP-2041=Spring Break Cancun - Apple Vacations;GRP-2055=Alaska Family Reunion - Royal Caribbean;";

        // An empty or all-space search shows every row. Matching covers group number, name and
        // vendor, and ignores case.
        check("Groups", new String[][]{{"", allGroups}, {"grp-2055", "GRP-2055=Alaska Family Reunion - Royal Caribbean;"},
                {"apple", "GRP-2041=Spring Break Cancun - Apple Vacations;"}, {"  ", allGroups}, {"reunion", "GRP-2055=Alaska Family Reunion - Royal Caribbean;"}});
        check("Sales Opportunities", new String[][]{{"alice", "Alice Morgan=Family cruise;"}, {"HONEY", "Carla Diaz=Carla honeymoon;"},
                {"  ", "Carla Diaz=Carla honeymoon;Alice Morgan=Family cruise;"}});
        // Dates show as "MMM d, yyyy", and the search matches that shown text: "jan 17, 2027"
        // finds the end date 2027-01-17.
        check("Marketing Efforts", new String[][]{{"jan 17, 2027", "Winter newsletter=Nov 18, 2026 - Jan 17, 2027;"},
                {"mailer", "Spring mailer=Mar 1, 2027 - Mar 31, 2027;"}});
        // "$25" finds "$250" as a substring of the shown amount, and "oct 19" matches Sandals'
        // start date, so Sandals is the co-op tapped.
        check("Vendor Co-Ops", new String[][]{{"$25", "Viking River=Amount: $250 - Jan 5, 2027;"},
                {"oct 19", "Sandals Resorts=Amount: $1500 - Oct 19, 2026;"}});
        // One pick per list, in check order. The last search of each list decides which row was
        // tapped.
        assertEquals("group GRP-2055opportunity Carla honeymooneffort Spring mailercoop Sandals Resorts", picked.toString());
    }
}
