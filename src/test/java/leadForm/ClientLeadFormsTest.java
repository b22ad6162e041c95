/*
 * Robolectric tests of the lead form screen. Page shadows WebView so that the app's
 * evaluateJavascript reads return values from a field map the test sets. submit sets that map,
 * posts to the appInterface bridge the way the page's script would, and dismisses the "Form
 * Submitted" dialog; online switches the shadow network; rows and tableExists inspect the app's
 * database. Online submits go to the server and are checked through a downloaded client list.
 * Offline submits go into per-form lead_form_<id> tables, which are uploaded and dropped after
 * leaving lead-form mode with the PIN. deviceDatabaseFolder links the relative path the app uses
 * for its databases to Robolectric's real folder, and the @After hook removes that link.
 */
package leadForm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lorrotia.erezmobile.DLManager;
import com.lorrotia.erezmobile.DataManager;
import com.lorrotia.erezmobile.Home;
import com.lorrotia.erezmobile.LoadingSplash;
import com.lorrotia.erezmobile.OfflineActivity;
import com.lorrotia.erezmobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import testsupport.Flows;
import testsupport.Host;
import util.DatabaseHelper;

import static leadForm.LeadFormListTest.click;
import static leadForm.LeadFormListTest.dialog;
import static leadForm.LeadFormListTest.hardFile;
import static leadForm.LeadFormListTest.openForm;
import static leadForm.LeadFormListTest.openList;
import static leadForm.LeadFormListTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lead-form mode: the form page filled in and submitted online, or stored offline and uploaded later. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClientLeadFormsTest.Page.class)
public class ClientLeadFormsTest {

    /**
     * An online submit turns the lead into a client on the server. A batch sent straight to
     * submitLeadForm shows how refused leads are reported.
     */
    @Test
    public void onlineLeadBecomesClient() {
        Home home = Flows.loginAndSync(Flows.JOHN);
        ClientLeadForms form = openForm(openList(home), "Cruise Interest");
        // Extra arguments to lead alternate key and value. A List value is answered as a jQuery
        // val() array.
        submit(form, lead("Ann", "Lee", "ann.lee@example.com", "phone", "555-0101", "travel_interests", Arrays.asList("Alaska")));
        String clients = clientsOnServer();
        assertTrue(clients, clients.contains("\"email\":\"ann.lee@example.com\"") && clients.contains("555-0101"));

        // A batch the server partly refuses: each refused lead is listed for the result dialog.
        ArrayList<Map<String, Object>> batch = new ArrayList<>();
        for (String name : new String[]{"Cy", "Di"}) {
            Map<String, Object> row = new HashMap<>();
            // Keys and values are stored with their JSON quotes already included.
            row.put("\"id\"", "\"XX\"");
            row.put("\"form_id\"", "\"21\"");
            row.put("\"first_name\"", "\"" + name + "\"");
            row.put("\"last_name\"", "\"Ng\"");
            batch.add(row);
        }
        // The one-element array lets the lambda record the callback's result. It stays null until
        // the callback runs.
        Boolean[] answer = new Boolean[1];
        DataManager.submitLeadForm("101", batch, ok -> answer[0] = ok);
        assertTrue(Host.runUntil(() -> answer[0] != null, 20000));
        // The callback reports true even though leads were refused; leadFormErrors carries the
        // refusal.
        assertTrue(answer[0] && DataManager.leadFormErrors);
        // Both leads are refused, and each gets its own line, in batch order.
        assertEquals("Cy Ng-\nDi Ng-\n", DataManager.alertErrorMessage);
    }

    @Test
    public void offlineLeadsOfTwoFormsAreUploadedLater() throws Exception {
        Home home = Flows.loginAndSync(Flows.JOHN);
        // Must run before any offline lead is stored, because the stored leads are read through
        // the relative database path that this links.
        deviceDatabaseFolder();
        LeadFormList list = openList(home);
        online(false);
        ClientLeadForms form = openForm(list, "Cruise Interest");
        // While offline, the form opens from its offline copy instead of index_21.html.
        assertEquals("file://" + hardFile("offline_form_21.html").getAbsolutePath(), webView(form).getLastLoadedUrl());
        submit(form, lead("Ann", "Lee", "ann.lee@example.com"));
        assertEquals("Ann", rows("lead_form_21").get(0).get("first_name"));

        // Still offline, the PIN leads to the offline screen, and from there to a second form.
        OfflineActivity offline = PinLockTest.leave(form, "1234", OfflineActivity.class);
        ArrayList<View> button = new ArrayList<>();
        offline.getWindow().getDecorView().findViewsWithText(button, "Client Lead Forms", View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        list = Host.runUntilFront(LeadFormList.class, 5000);
        form = openForm(list, "Travel Wish List");
        submit(form, lead("Bob", "Ray", "bob.ray@example.com", "travel_types", Arrays.asList("Cruise", "Tour")));
        // A multi-select field is stored as a JSON array string.
        assertEquals("[\"Cruise\",\"Tour\"]", rows("lead_form_22").get(0).get("travel_types"));

        // Back online, leaving lead-form mode logs in again and Home offers the upload.
        online(true);
        PinLockTest.leave(form, "1234", Home.class);
        AlertDialog prompt = dialog("Client Lead Forms");
        // The count of 2 spans both tables, one lead in each.
        assertEquals("You have 2 client forms that need to be synced with CP Maxx. Would you like to upload them now?",
                shadowOf(prompt).getMessage().toString());
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        Host.runUntilFront(LoadingSplash.class, 5000);
        Host.runUntilFront(Home.class, 60000);
        AlertDialog synced = dialog("Lead Forms Synced");
        assertEquals("Your client lead forms have been synced with CP Maxx.", shadowOf(synced).getMessage().toString());
        click(synced, DialogInterface.BUTTON_POSITIVE);
        // After a successful upload, both per-form tables are dropped.
        assertFalse(tableExists("lead_form_21") || tableExists("lead_form_22"));
        String clients = clientsOnServer();
        assertTrue(clients, clients.contains("ann.lee@example.com") && clients.contains("bob.ray@example.com"));
    }

    @Test
    public void anUploadAfterARefusedLeadClearsTheStoredLeads() throws Exception {
        Home home = Flows.loginAndSync(Flows.JOHN);
        deviceDatabaseFolder();
        ClientLeadForms form = openForm(openList(home), "Cruise Interest");
        // Online, a lead without a last name: the server refuses it.
        submit(form, lead("Al", "", "al@example.com"));
        assertTrue(DataManager.leadFormErrors);
        // Then one stored offline: its upload, with no failures, deletes it and drops the table.
        online(false);
        submit(form, lead("Ann", "Lee", "ann.lee@example.com"));
        online(true);
        PinLockTest.leave(form, "1234", Home.class);
        click(dialog("Client Lead Forms"), DialogInterface.BUTTON_POSITIVE);
        Host.runUntilFront(LoadingSplash.class, 5000);
        Host.runUntilFront(Home.class, 60000);
        click(dialog("Lead Forms Synced"), DialogInterface.BUTTON_POSITIVE);
        // The clean upload resets the flag that the earlier refusal left set.
        assertFalse(DataManager.leadFormErrors);
        assertFalse(tableExists("lead_form_21"));
        assertTrue(clientsOnServer().contains("ann.lee@example.com"));
    }

    @Test
    public void fieldsAreReadAsTheFormRulesSayAndEachFormHasItsTable() throws Exception {
        // No login here. The two pages are downloaded directly, agentId is put in prefs, and the
        // form is started offline with DataManager.formId chosen by hand.
        Host.boot();
        savePage("21");
        savePage("22");
        // The app copies this agentId into each stored row, as the first row's check shows.
        Host.app().getSharedPreferences("userPrefs", 0).edit().putString("agentId", "101").apply();
        online(false);
        DataManager.formId = "21";
        ClientLeadForms form = Host.start(ClientLeadForms.class, null);
        // Expected in storage: the date 12/25/2021 becomes 2021-12-25, the newline in comments
        // becomes a space, the checked newsletter becomes "1", and the list becomes a JSON array.
        submit(form, lead("Ann", "Lee", "a@x.example", "travel_date", "12/25/2021", "comments", "Two\nlines",
                "newsletter", true, "travel_interests", Arrays.asList("Alaska", "River")));
        // Exit, then Cancel: the form goes on collecting into the same table.
        form.findViewById(R.id.exitButton).performClick();
        // Cancel on the exit dialog keeps the same screen, so the next submits land in the same
        // table.
        click(dialog("AGENTS ONLY"), DialogInterface.BUTTON_NEGATIVE);
        submit(form, lead("Cy", "Ng", "c@x.example", "travel_date", "05/2021"));
        submit(form, lead("Di", "Ho", "d@x.example", "travel_date", "13/2021"));

        List<Map<String, String>> rows = rows("lead_form_21");
        assertEquals(3, rows.size());
        assertEquals(Arrays.asList("101", "21", "2021-12-25", "Two lines", "1", "[\"Alaska\",\"River\"]"),
                Arrays.asList(rows.get(0).get("agentId"), rows.get(0).get("form_id"), rows.get(0).get("travel_date"),
                        rows.get(0).get("comments"), rows.get(0).get("newsletter"), rows.get(0).get("travel_interests")));
        // This lead has no newsletter key, so Page answers "false" to .checked and the row holds
        // "0".
        assertEquals("2021-05", rows.get(1).get("travel_date"));   // month/year
        assertEquals("0", rows.get(1).get("newsletter"));
        // "13/2021" has no valid month, so it is stored unchanged.
        assertEquals("13/2021", rows.get(2).get("travel_date"));   // not a month: kept as typed

        // A second form in the same process: its own table, with its own fields.
        DataManager.formId = "22";
        ClientLeadForms second = Host.start(ClientLeadForms.class, null);
        submit(second, lead("Ed", "Yu", "e@x.example", "travel_types", Arrays.asList("Air")));
        assertEquals("[\"Air\"]", rows("lead_form_22").get(0).get("travel_types"));
        // Submitting on the second form leaves the first table at three rows.
        assertEquals(3, rows("lead_form_21").size());
    }

    @Test
    public void aSlowPageIsReadInFullAndARefusedSubmitKeepsTheForm() throws Exception {
        Host.boot();
        savePage("21");
        Host.app().getSharedPreferences("userPrefs", 0).edit().putString("agentId", "101").apply();
        online(false);
        DataManager.formId = "21";
        ClientLeadForms form = Host.start(ClientLeadForms.class, null);
        // The page answers each field after 300 ms: the lead is stored with all its fields.
        Page.delay = 300;
        submit(form, lead("Ann", "Lee", "a@x.example", "comments", "Hi"));
        // Reset here so the later steps get their answers at once.
        Page.delay = 0;
        assertEquals(Arrays.asList("Ann", "Lee", "Hi"), Arrays.asList(rows("lead_form_21").get(0).get("first_name"),
                rows("lead_form_21").get(0).get("last_name"), rows("lead_form_21").get(0).get("comments")));

        // Online with no session the server takes: the visitor is told, and the page is not cleared.
        online(true);
        // The fields are set directly, because submit would wait for a "Form Submitted" dialog
        // that never comes here.
        Page.fields = lead("Bo", "Ng", "b@x.example");
        ((ClientLeadForms.WebAppInterface) webView(form).getJavascriptInterface("appInterface")).postMessage("{}");
        click(dialog("Form Not Submitted"), DialogInterface.BUTTON_POSITIVE);
        // The URL still ends with the offline copy, which shows the page was not reloaded.
        assertTrue(webView(form).getLastLoadedUrl().endsWith("offline_form_21.html")); // not reloaded
    }

    /** A fresh process: the database helper of an earlier test (a static singleton) is not this one's. */
    @Before
    public void freshDatabaseHelper() throws Exception {
        // delay is static, so a value left by an earlier test would slow every answer.
        Page.delay = 0;
        // Clearing mInstance by reflection makes the next getInstance build a helper for this
        // test's application.
        Field helper = DatabaseHelper.class.getDeclaredField("mInstance");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    @After
    public void dropDeviceDatabaseFolder() throws Exception {
        // deleteIfExists removes the symbolic link itself, not the real folder it points to.
        Path link = Paths.get("data/data/com.lorrotia.erezmobile/databases");
        Files.deleteIfExists(link);
        try {
            // Walks up, deleting each parent while it is empty. The first non-empty directory
            // throws, which ends the walk.
            for (Path dir = link.getParent(); dir != null; dir = dir.getParent()) Files.deleteIfExists(dir);
        } catch (DirectoryNotEmptyException ignored) {
        }
    }

    // ---- the page, the network, the device

    /**
     * The form page's script as the web view runs it: answers the app's evaluateJavascript calls
     * (value, checked, jQuery val()) from the fields the visitor filled in, as JSON like Chrome's.
     */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Keyed by the part of the element id after "clientlead-". A Boolean answers .checked, a
         * List answers .val(), and anything else answers a plain value read.
         */
        static Map<String, Object> fields = new HashMap<>();
        /** How long the page takes to answer each call (a slow page), in ms. */
        static long delay;

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // For example, a script naming clientlead-first_name reads key first_name. A script
            // with no such id, or an unknown key, gives null.
            Matcher id = Pattern.compile("clientlead-(\\w+)").matcher(script);
            Object v = id.find() ? fields.get(id.group(1)) : null;
            String answer;
            // The answer is "true" only for Boolean.TRUE, so a missing or non-boolean field
            // answers "false", unquoted.
            if (script.endsWith(".checked")) {
                answer = String.valueOf(Boolean.TRUE.equals(v));
            } else if (script.endsWith(".val()")) {
                StringBuilder b = new StringBuilder("[");
                // Builds a JSON array of quoted strings, for example ["Cruise","Tour"]. A missing
                // field answers [].
                for (Object o : v == null ? new ArrayList<>() : (List<?>) v) b.append(b.length() > 1 ? "," : "").append(json(o));
                answer = b.append("]").toString();
            } else {
                // Any other read answers a quoted JSON string; a missing field answers "".
                answer = json(v == null ? "" : v);
            }
            // With a delay of 0 the callback runs synchronously. Otherwise it is posted to the
            // main looper, as a real web view answers asynchronously.
            if (delay == 0) callback.onReceiveValue(answer);
            else new Handler(Looper.getMainLooper()).postDelayed(() -> callback.onReceiveValue(answer), delay);
        }

        /**
         * Backslashes are escaped first, so the backslashes added for quotes and newlines are not
         * doubled. For example, Two<newline>lines becomes "Two\nlines". Only these three
         * characters are escaped.
         */
        static String json(Object s) {
            return "\"" + s.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
        }
    }

    /**
     * LinkedHashMap keeps insertion order. more must hold key and value pairs, with each key a
     * String.
     */
    static Map<String, Object> lead(String first, String last, String email, Object... more) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("first_name", first);
        m.put("last_name", last);
        m.put("email", email);
        for (int i = 0; i < more.length; i += 2) m.put((String) more[i], more[i + 1]);
        return m;
    }

    /** The visitor taps Submit: the page's script posts its data to appInterface; the app reads the fields back. */
    static void submit(ClientLeadForms form, Map<String, Object> fields) {
        // Set before posting, because the app reads the fields back through evaluateJavascript
        // after the post arrives.
        Page.fields = fields;
        ((ClientLeadForms.WebAppInterface) webView(form).getJavascriptInterface("appInterface")).postMessage(fields.toString());
        // dialog waits up to 30 s for the confirmation.
        click(dialog("Form Submitted"), DialogInterface.BUTTON_POSITIVE);
    }

    static ShadowWebView webView(ClientLeadForms form) {
        return shadowOf((WebView) form.findViewById(R.id.webView));
    }

    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the detailed state, the network type, the subtype, whether it is
        // available, and whether it is connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on));
    }

    /**
     * The device's file layout: the app runs with "/" as its working directory, so the path
     * data/data/com.lorrotia.erezmobile/databases (DataManager.checkLeadFormData) is its database
     * folder. Under Robolectric the working directory is the project's, and the folder elsewhere.
     */
    static void deviceDatabaseFolder() throws Exception {
        // Robolectric's actual database folder is created if missing, so the link has a real
        // target.
        File dir = Host.app().getDatabasePath(DatabaseHelper.DATABASE_NAME).getParentFile();
        dir.mkdirs();
        Path link = Paths.get("data/data/com.lorrotia.erezmobile/databases");
        Files.createDirectories(link.getParent());
        // Removes a link that an earlier test may have left, because createSymbolicLink fails if
        // the path exists.
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, dir.toPath());
    }

    static void savePage(String formId) {
        boolean[] saved = new boolean[1];
        // Saves the page as index_<id>.html in the app's files. The callback receives whether the
        // download succeeded.
        new DLManager().downloadForms("https://forms.demo-travel.example/ClientLeadForms/offline/" + formId,
                "index_" + formId + ".html", ok -> saved[0] = ok);
        // A failed download never sets the flag, so the wait runs its full 10 s and then the
        // assertion fails.
        assertTrue(Host.runUntil(() -> saved[0], 10000));
    }

    static List<Map<String, String>> rows(String table) {
        SQLiteDatabase db = DatabaseHelper.getInstance(Host.app()).getReadableDatabase();
        List<Map<String, String>> rows = new ArrayList<>();
        // The table name is concatenated because SQL cannot bind identifiers. getString turns
        // every column into text, which is why booleans read as "1" or "0".
        try (Cursor c = db.rawQuery("SELECT * FROM " + table, null)) {
            while (c.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) row.put(c.getColumnName(i), c.getString(i));
                rows.add(row);
            }
        }
        return rows;
    }

    static boolean tableExists(String table) {
        SQLiteDatabase db = DatabaseHelper.getInstance(Host.app()).getReadableDatabase();
        // moveToFirst is true only when sqlite_master lists a table with that exact name.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table})) {
            return c.moveToFirst();
        }
    }

    /** The agent's clients as the app's sync reads them from the server. */
    static String clientsOnServer() {
        File file = hardFile("clients.txt");
        // The old copy is deleted first, so a non-zero length proves a fresh download.
        file.delete();
        new DLManager().downloadFiles("https://api.example//clients/getClientList/", "clients.txt");
        assertTrue(Host.runUntil(() -> file.length() > 0, 10000));
        // The extra settle lets the write finish after the first bytes appear.
        Host.settle(200);
        try {
            return read("clients.txt");
        } catch (Exception e) {
            // Wrapping the IOException lets callers avoid declaring a checked exception.
            throw new AssertionError(e);
        }
    }
}
