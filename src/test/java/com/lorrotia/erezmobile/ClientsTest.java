/*
 * Tests the client list screen in two ways. The first is a real login and sync; the second writes
 * a clients file where a sync would leave it and starts the screen on that. Rows are flattened to
 * text by texts(), so assertions compare what the user sees. The network is switched by replacing
 * the active network info. Bottom sheets are checked for their title and items before one item is
 * tapped. The static helpers at the end are also imported by the calendar and chat tests. tearDown
 * resets the pick-mode flag and the network because tests change both.
 */
package com.lorrotia.erezmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.Flows;
import testsupport.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Clients: the synced list, its search, taps online and offline, long press, add-client and pick mode. */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

    // In the stand-in server's shape, with the JSON nulls a real server sends for missing fields.
    static final String CLIENTS = "[{id:'1',first_name:'Ann',last_name:'Both',email:'ann@x.example',phone_number:'555-0101'},"
            + "{id:'2',first_name:'Ben',last_name:'Mail',email:'ben@x.example',phone_number:null},"
            + "{id:'3',first_name:'Cat',last_name:'Phone',email:null,phone_number:'555-0103'},"
            + "{id:'4',first_name:'Dan',last_name:'None',email:null,phone_number:null}]";

    @After
    public void tearDown() {
        // A static flag, so a pick-mode test would otherwise leave every later test in pick mode.
        DataManager.isClientLoadedFromTask = false;
        online(true);
    }

    @Test
    public void syncedClientsAreListedSearchedAndActedOn() throws Exception {
        Home home = Flows.loginAndSync(Flows.JOHN);
        // Side menu row 1 is expected to open the client list.
        Clients clients = openFromSideMenu(home, 1, Clients.class);
        // A row shows email and phone as "email (phone)" when both exist, or whichever one the
        // client has.
        assertEquals(List.of("Alice Morgan | alice.morgan@mail.example (555-201-3344)", "Brian Chen | 555-201-7781",
                "Carla Diaz | carla.diaz@mail.example"), rows(clients.listView));

        // Online a tap opens the client's portal page.
        clients.editSearch.setText("chen");
        // Search is case-insensitive: the lower-case query still finds the capitalised last name.
        assertEquals(List.of("Brian Chen | 555-201-7781"), rows(clients.listView));
        // Online, a tap opens the details page, with the client's id passed as the ID extra.
        clients.listView.performItemClick(null, 0, 0);
        ClientDetails details = Host.runUntilFront(ClientDetails.class, 5000);
        assertEquals("5002", details.getIntent().getStringExtra("ID"));
        assertTrue(portalPage(details).contains("<h1>Brian Chen</h1>"));
        details.finish();
        // Finishing the details screen must bring the list back to the front before the long
        // press.
        Host.runUntilFront(Clients.class, 2000);

        // A long press offers what the client has: phone only here.
        clients.listView.getOnItemLongClickListener().onItemLongClick(clients.listView, null, 0, 0);
        // The sheet lists only the actions this client's data supports: with a phone and no email,
        // there is no Email item.
        BottomSheet sheet = sheet("Client Options for Brian Chen", "Call", "Text Message");
        choose(sheet, R.id.call);
        // Call hands the phone number to the dialer rather than placing the call.
        Intent dial = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-201-7781", dial.getDataString());

        // Offline a tap gives the sheet instead, for the row the search shows.
        online(false);
        clients.editSearch.setText("carla");
        // Offline, a tap opens the sheet for row 0 of the filtered list, not of the full list.
        clients.listView.performItemClick(null, 0, 0);
        choose(sheet("Offline Client Options for Carla Diaz", "Email"), R.id.email);
        // Email starts a chooser, and the send intent is carried inside it as EXTRA_INTENT.
        Intent mail = shadowOf(Host.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"carla.diaz@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        online(true);
        // The add-client menu item opens its own portal page.
        shadowOf(clients).clickMenuItem(R.id.add_client);
        assertTrue(portalPage(Host.runUntilFront(AddClient.class, 5000)).contains("<h1>Add Client</h1>"));
    }

    @Test
    public void searchMatchesFirstLastAndFullNamePhoneAndEmail() throws Exception {
        Clients clients = open(Clients.class, "clients.txt", CLIENTS);
        // Each pair is a query and the single name it should find, or null for none. The cases
        // cover any case, last name, full name, part of a phone number, part of an email,
        // surrounding spaces, and no match.
        String[][] cases = {{"ANN", "Ann Both"}, {"phone", "Cat Phone"}, {"ben mail", "Ben Mail"}, {"0103", "Cat Phone"},
                {"ann@", "Ann Both"}, {" dan ", "Dan None"}, {"zzz", null}};
        for (String[] c : cases) {
            clients.editSearch.setText(c[0]);
            // The query is the failure message, so a failing case names itself.
            assertEquals(c[0], c[1] == null ? List.of() : List.of(c[1]), names(clients.listView));
        }
        clients.editSearch.setText("");
        // Clearing the search restores all four clients in file order.
        assertEquals(List.of("Ann Both", "Ben Mail", "Cat Phone", "Dan None"), names(clients.listView));
    }

    @Test
    public void sheetsOfferOnlyTheFieldsThatExist() throws Exception {
        Clients clients = open(Clients.class, "clients.txt", CLIENTS);
        // A JSON null shows as nothing, not "null".
        assertEquals(List.of("Ann Both | ann@x.example (555-0101)", "Ben Mail | ben@x.example", "Cat Phone | 555-0103", "Dan None"),
                rows(clients.listView));
        online(false);
        // First entry is the search word, the rest are the expected sheet items. A client with
        // neither phone nor email gets a single "No contact information" item.
        String[][] cases = {{"both", "Call", "Email", "Text Message"}, {"mail", "Email"}, {"phone", "Call", "Text Message"},
                {"none", "No contact information"}};
        for (String[] c : cases) {
            clients.editSearch.setText(c[0]);
            clients.listView.performItemClick(null, 0, 0);
            String name = names(clients.listView).get(0);
            // Dismissing each sheet means the next getLatestDialog sees only the new one.
            sheet("Offline Client Options for " + name, Arrays.copyOfRange(c, 1, c.length)).dismiss();
        }
        clients.editSearch.setText("phone");
        clients.listView.performItemClick(null, 0, 0);
        choose(sheet("Offline Client Options for Cat Phone", "Call", "Text Message"), R.id.textmessage);
        // Text Message opens an sms: URI with the stored number.
        assertEquals("sms:555-0103", shadowOf(Host.app()).getNextStartedActivity().getDataString());

        // Offline a long press does nothing.
        clients.listView.getOnItemLongClickListener().onItemLongClick(clients.listView, null, 0, 0);
        // The latest dialog is still the sheet already used, so it not showing means no new sheet
        // opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSearchTypedWhileTheListLoadsIsAppliedToIt() throws Exception {
        List<Runnable> loads = new ArrayList<>();
        // Queues AsyncTask work instead of running it, which holds the list load back; open's wait
        // times out quietly because its result is not checked.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Clients clients = open(Clients.class, "clients.txt", CLIENTS);
        // The search is typed before any rows exist.
        clients.editSearch.setText("phone");
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Runs the held load after the executor is restored, so the typed filter must be applied
        // to the rows as they arrive.
        loads.forEach(Runnable::run);
        waitForRows(clients);
        assertEquals(List.of("Cat Phone"), names(clients.listView));
        clients.listView.performItemClick(null, 0, 0);
        // Id 3 proves the tap hit the filtered row; position 0 of the unfiltered list would give
        // id 1.
        assertEquals("3", shadowOf(Host.app()).getNextStartedActivity().getStringExtra("ID"));
    }

    @Test
    public void pickModeStoresTheTappedClientAndReturns() throws Exception {
        DataManager.isClientLoadedFromTask = true;
        Clients clients = open(Clients.class, "clients.txt", CLIENTS);
        Menu menu = new RoboMenu(clients);
        clients.onCreateOptionsMenu(menu);
        // In pick mode the add-client item is left out of the menu.
        assertNull(menu.findItem(R.id.add_client));
        // "mail" matches only the client whose last name is Mail, since no stored email contains
        // it.
        clients.editSearch.setText("mail");
        clients.listView.performItemClick(null, 0, 0);
        SharedPreferences prefs = prefs();
        assertEquals("Ben Mail", prefs.getString("selectedClientName", null));
        assertEquals("2", prefs.getString("selectedClientId", null));
        // The pick ends the screen, returning to whatever opened it.
        assertTrue(clients.isFinishing());
    }

    // ---------------------------------------------------------------- shared with the other tests of issue #6

    static SharedPreferences prefs() {
        return Host.app().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
    }

    /** Connects or disconnects the active network, as Connectivity.amOnline() reads it. */
    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The last argument sets isConnected, so offline still leaves a network entry that reports
        // disconnected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on));
    }

    /** Writes a file as the last sync would have left it, boots and starts the screen, and waits for its list. */
    static <T extends Activity> T open(Class<T> cls, String file, String json) throws Exception {
        // The clients file is read from this folder under external storage, the same place the
        // tests' file-fed screens expect it.
        File f = new File(Environment.getExternalStorageDirectory(), "Android/data/com.lorrotia.erezmobile/hardFiles/" + file);
        // mkdirs makes the missing folders, so Files.write does not fail on a fresh storage root.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // Booting after writing ensures the file is already in place when the app starts and the
        // screen loads it.
        Host.boot();
        T a = Host.start(cls, null);
        waitForRows(a);
        return a;
    }

    static void waitForRows(Activity a) {
        ListView list = a.findViewById(R.id.listView);
        // Waits up to 5000 ms for a non-empty adapter; the result is not checked, so an empty list
        // simply returns after the timeout.
        Host.runUntil(() -> list.getAdapter() != null && !list.getAdapter().isEmpty(), 5000);
    }

    /** Taps a row of the side menu and waits for the screen it opens. */
    static <T extends Activity> T openFromSideMenu(Activity from, int row, Class<T> cls) {
        ((ListView) from.findViewById(R.id.widgetlist)).performItemClick(null, row, row);
        T a = Host.runUntilFront(cls, 5000);
        waitForRows(a);
        return a;
    }

    /** Each row as the user sees it: its texts joined by " | ". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A missing adapter yields an empty list instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) rows.add(texts(adapter.getView(i, null, list)));
        return rows;
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // The name is the text before the first " | ", matched as a regex with the pipe escaped.
        for (String row : rows(list)) names.add(row.split(" \\| ")[0]);
        return names;
    }

    static String texts(View v) {
        // A TextView ends the recursion with its own text, even when that text is empty.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        List<String> parts = new ArrayList<>();
        // Only visible children are read, so gone or invisible fields leave no trace.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View child = ((ViewGroup) v).getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) parts.add(texts(child));
        }
        // Empty parts are dropped: a row with a name and an empty detail text flattens to just the
        // name.
        parts.removeIf(String::isEmpty);
        return String.join(" | ", parts);
    }

    /** The bottom sheet showing now, checked for its title and items. */
    static BottomSheet sheet(String title, String... items) {
        // Runs the pending main-thread work so the sheet a tap asked for is actually showing.
        Host.step(0);
        BottomSheet sheet = (BottomSheet) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals(title, ((TextView) sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_title)).getText().toString());
        List<String> shown = new ArrayList<>();
        // The sheet's menu holds the items in display order, and the list must match exactly.
        for (int i = 0; i < sheet.getMenu().size(); i++) shown.add(sheet.getMenu().getItem(i).getTitle().toString());
        assertEquals(Arrays.asList(items), shown);
        return sheet;
    }

    /** Taps the sheet's item with that id. */
    static void choose(BottomSheet sheet, int id) {
        GridView grid = sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each grid entry is the sheet's MenuItem, so items are matched by id rather than by
            // position.
            if (((MenuItem) grid.getAdapter().getItem(i)).getItemId() == id) {
                grid.performItemClick(null, i, id);
                return;
            }
        }
        // Reached only when no item has the id.
        throw new AssertionError("no item " + id);
    }

    static void clickText(Activity a, String text) {
        List<View> found = new ArrayList<>();
        // findViewsWithText needs an ArrayList, hence the cast through List<?>; the
        // FIND_VIEWS_WITH_TEXT match ignores case and accepts any view whose text contains the
        // string.
        a.getWindow().getDecorView().findViewsWithText((ArrayList<View>) (List<?>) found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only the first Button found is clicked, so labels that are not buttons are skipped.
        for (View v : found) if (v instanceof Button) { v.performClick(); return; }
        throw new AssertionError("no button " + text);
    }

    /** The page the stand-in portal serves for the URL the screen's web view loaded, following its sign-in redirect. */
    static String portalPage(PortalActivity screen) throws Exception {
        HttpURLConnection login = (HttpURLConnection) new URL(shadowOf(screen.webView).getLastLoadedUrl()).openConnection();
        // The redirect is followed by hand so that the session cookie it sets can be sent with the
        // next request.
        login.setInstanceFollowRedirects(false);
        // The loaded URL is expected to be the sign-in step, answered with a redirect.
        assertEquals(302, login.getResponseCode());
        HttpURLConnection page = (HttpURLConnection) new URL(login.getHeaderField("Location")).openConnection();
        // Only the name=value part before the first ';' of Set-Cookie is sent back.
        page.setRequestProperty("Cookie", login.getHeaderField("Set-Cookie").split(";")[0]);
        assertEquals(200, page.getResponseCode());
        // The page body is decoded as UTF-8 so the caller can search it for headings.
        return new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
