/*
 * Robolectric tests of the lead form list, plus helpers that the other lead-form tests import.
 * hardFile and read reach the app's files in external storage; openList and openForm drive the
 * side menu and the PIN dialog; names and row read the RecyclerView; dialog and click wait for and
 * press alert dialogs. The tests sync as an agent, then check the downloaded pages and shared
 * assets, the re-sync offered when a page is missing, the offline copy made when the PIN dialog
 * opens, and that the sync reports done only after every page is saved.
 */
package leadForm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrotia.erezmobile.DataManager;
import com.lorrotia.erezmobile.Home;
import com.lorrotia.erezmobile.LoadingSplash;
import com.lorrotia.erezmobile.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.Flows;
import testsupport.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The agent's lead forms: downloaded at sync, listed, and opened from the list (LeadFormList, FormAdapter). */
@RunWith(RobolectricTestRunner.class)
public class LeadFormListTest {

    /** A fresh process: DataManager's form and asset lists (statics) from an earlier test are not this one's. */
    @Before
    public void freshLists() {
        // The lists are cleared before each test, so a sync does not add to entries left by an
        // earlier test.
        DataManager.forms.clear();
        DataManager.cssArray.clear();
        DataManager.jsArray.clear();
    }

    @Test
    public void formsAreDownloadedListedAndOpened() throws Exception {
        Home home = Flows.loginAndSync(Flows.JOHN);
        // Both shared assets must be present and non-empty.
        assertTrue(Host.runUntil(() -> hardFile("leadform.css").length() > 0 && hardFile("leadform.js").length() > 0, 10000));
        assertTrue(read("index_21.html").contains("clientlead-first_name"));

        // A page that did not arrive: its row offers a sync, which fetches it again.
        assertTrue(hardFile("index_22.html").delete());
        // The modification time is recorded so the re-sync can be seen rewriting the stylesheet.
        long cssWritten = hardFile("leadform.css").lastModified();
        LeadFormList list = openList(home);
        assertEquals(Arrays.asList("Cruise Interest", "Travel Wish List"), names(list));
        // The row whose page is missing shows "Lead Form Error". Its positive button re-syncs
        // through LoadingSplash back to Home.
        row(list, "Travel Wish List").performClick();
        click(dialog("Lead Form Error"), DialogInterface.BUTTON_POSITIVE);
        Host.runUntilFront(LoadingSplash.class, 5000);
        home = Host.runUntilFront(Home.class, 60000);
        assertTrue(Host.runUntil(() -> hardFile("index_22.html").exists()
                && hardFile("leadform.css").lastModified() != cssWritten && hardFile("leadform.css").length() > 0, 15000));
        Host.settle(500);
        // The second sync leaves one copy of each asset and each form.
        String css = read("leadform.css");
        // Equal first and last positions mean the selector appears at most once, so the assets
        // were not appended twice.
        assertEquals(css.indexOf(".form-control"), css.lastIndexOf(".form-control"));
        // The re-sync replaces the form list rather than adding to it.
        assertEquals(2, DataManager.forms.size());

        list = openList(home);
        row(list, "Cruise Interest").performClick();
        AlertDialog pin = dialog("Client Lead Form");
        // The PIN dialog's message ends with the agent's PIN.
        assertTrue(shadowOf(pin).getMessage().toString().endsWith("Your personal CP Maxx Mobile Lead Form PIN is: 1234"));
        // The offline copy: no remote links, the local clf.css / clf.js next to it, no site header.
        Document offline = Jsoup.parse(read("offline_form_21.html"));
        // The offline copy links the local copies of the assets.
        assertEquals("clf.css", offline.selectFirst("link").attr("href"));
        assertEquals("clf.js", offline.selectFirst("script[src]").attr("src"));
        assertTrue(offline.select("[src^=//], [href^=//], [src^=http], [href^=http]").isEmpty());
        // The base href is the files folder with a trailing slash, so relative links resolve next
        // to the page.
        assertEquals(hardFile("").getAbsolutePath() + "/", offline.selectFirst("base").attr("href"));
        assertNull(offline.selectFirst("div.col-sm-12"));
        // An empty action keeps the form from posting anywhere itself; submission goes through
        // appInterface.
        assertTrue(offline.selectFirst("form").attr("action").isEmpty());
        assertNotNull(offline.getElementById("clientlead-email"));
        // clf.css and clf.js are byte-for-byte copies of the synced assets.
        assertEquals(read("leadform.css"), read("clf.css"));
        assertEquals(read("leadform.js"), read("clf.js"));

        click(pin, DialogInterface.BUTTON_POSITIVE);
        ClientLeadForms form = Host.runUntilFront(ClientLeadForms.class, 5000);
        assertEquals("Cruise Interest", ((TextView) form.findViewById(R.id.toolbarTitle)).getText().toString());
        ShadowWebView web = shadowOf((WebView) form.findViewById(R.id.webView));
        // Online, the form loads index_21.html rather than the offline copy.
        assertEquals("file://" + hardFile("index_21.html").getAbsolutePath(), web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("appInterface") instanceof ClientLeadForms.WebAppInterface);
        // Opening a form switches the app into lead-form mode through this preference.
        assertTrue(Host.app().getSharedPreferences("userPrefs", 0).getBoolean("leadFormMode", false));
    }

    @Test
    public void homeWaitsForTheFormPagesAndAPageWithoutHeaderOrStylesheetOpens() throws Exception {
        // When the sync reports it is done, every form page is saved.
        List<Boolean> saved = new ArrayList<>();
        // Records, on each change of dataSynced, whether both pages already exist. Expecting
        // exactly [true] means one change, made only after both pages were saved.
        SharedPreferences.OnSharedPreferenceChangeListener synced = (p, key) -> {
            if ("dataSynced".equals(key)) saved.add(hardFile("index_21.html").exists() && hardFile("index_22.html").exists());
        };
        Host.app().getSharedPreferences("userPrefs", 0).registerOnSharedPreferenceChangeListener(synced);
        Home home = Flows.loginAndSync(Flows.JOHN);
        assertEquals(Arrays.asList(true), saved);
        Host.app().getSharedPreferences("userPrefs", 0).unregisterOnSharedPreferenceChangeListener(synced);

        // A form page with no site header and no stylesheet link opens too.
        Document page = Jsoup.parse(read("index_21.html"));
        // Removes the header div and every link element, stylesheet included.
        page.select("div.col-sm-12, link").remove();
        Files.write(hardFile("index_21.html").toPath(), page.html().getBytes("UTF-8"));
        // Waits for the stylesheet, because opening the PIN dialog builds clf.css from it.
        assertTrue(Host.runUntil(() -> hardFile("leadform.css").length() > 0, 10000));
        LeadFormList list = openList(home);
        // Viewed twice (Cancel, then Load Form): the joined stylesheet holds one copy.
        row(list, "Cruise Interest").performClick();
        click(dialog("Client Lead Form"), DialogInterface.BUTTON_NEGATIVE);
        ClientLeadForms form = openForm(list, "Cruise Interest");
        assertEquals("Cruise Interest", ((TextView) form.findViewById(R.id.toolbarTitle)).getText().toString());
        // After the two views, clf.css still equals the stylesheet, without a second copy
        // appended.
        assertEquals(read("leadform.css"), read("clf.css"));
    }

    // ---- shared with ClientLeadFormsTest and PinLockTest

    static File hardFile(String name) {
        // The app's files folder under external storage. An empty name gives the folder itself.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lorrotia.erezmobile/hardFiles/" + name);
    }

    static String read(String name) throws IOException {
        return new String(Files.readAllBytes(hardFile(name).toPath()), "UTF-8");
    }

    /** The side menu's "Client Lead Forms" row, as the agent taps it. */
    static LeadFormList openList(Activity from) {
        ListView rows = from.findViewById(R.id.widgetlist);
        // Row 4 of the side menu is "Client Lead Forms". Its view is built through the adapter
        // because performItemClick needs a view.
        rows.performItemClick(rows.getAdapter().getView(4, null, rows), 4, 4);
        return Host.runUntilFront(LeadFormList.class, 5000);
    }

    /** A form's row, then "Load Form" in the PIN dialog. */
    static ClientLeadForms openForm(LeadFormList list, String name) {
        // Taps the form's row, then "Load Form" in the PIN dialog.
        row(list, name).performClick();
        click(dialog("Client Lead Form"), DialogInterface.BUTTON_POSITIVE);
        return Host.runUntilFront(ClientLeadForms.class, 5000);
    }

    static List<String> names(LeadFormList list) {
        RecyclerView rv = list.findViewById(R.id.mRecyclerView);
        List<String> names = new ArrayList<>();
        // Only rows that are laid out are read, which covers the two forms here.
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.filenameTextView)).getText().toString());
        }
        return names;
    }

    static View row(LeadFormList list, String name) {
        RecyclerView rv = list.findViewById(R.id.mRecyclerView);
        // An unknown name gives index -1, and getChildAt returns null for it.
        return rv.getChildAt(names(list).indexOf(name));
    }

    /** Waits for a dialog with this title to show and returns it. */
    static AlertDialog dialog(String title) {
        // Polls for up to 30 s, checking only the latest dialog and matching its title by
        // substring.
        Host.runUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getTitle()).contains(title);
        }, 30000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // runUntil's result is ignored, so this check fails the test with the missing title.
        assertTrue("no dialog " + title, d != null && d.isShowing() && String.valueOf(shadowOf(d).getTitle()).contains(title));
        return d;
    }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // The settle lets the work the click posts run before the test continues.
        Host.settle(100);
    }
}
