/*
 * Tests the Active Chats tab of the chat hub, using hub and server helpers shared with
 * ChatHubTest. Two tests drive a real hub against the server fixture: its rows, a long press that
 * deletes a chat, a refused load and a delete that follows a reload. One counts Volley dispatcher
 * threads across reloads. One feeds hand-built JSON straight to ActiveChat.fromJson and
 * ActiveChatsAdapter to pin the row display rules. Some tests change the process-wide default time
 * zone and must restore it.
 */
package com.lorrotia.erezmobile;

import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import testsupport.Host;

import static com.lorrotia.erezmobile.ChatHubTest.row;
import static com.lorrotia.erezmobile.ChatHubTest.serverChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Active Chats tab: rows from agentChatLoad, a tap opens the conversation, a long press deletes the chat. */
@RunWith(RobolectricTestRunner.class)
public class ActiveChatsTest {

    @Before
    @After
    public void clearProcessState() throws Exception {
        ChatHubTest.freshProcess();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A TextView with no typeface set returns null here, which counts as NORMAL so callers can
     * compare styles directly.
     */
    static int style(View row) {
        Typeface t = ((TextView) row.findViewById(R.id.lastMessage)).getTypeface();
        return t == null ? Typeface.NORMAL : t.getStyle();
    }

    /** A server time (US/Eastern) as the row shows it in the device's zone. */
    static String shown(String created) throws Exception {
        // Server times carry no zone and are read as US/Eastern; the output format has no zone
        // set, so it uses the device default, e.g. 13:30:00 becomes "10:30 AM" on a Pacific
        // device.
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        in.setTimeZone(TimeZone.getTimeZone("US/Eastern"));
        return new SimpleDateFormat("h:mm a").format(in.parse(created));
    }

    @Test
    public void rowsShowUnseenCountsAndLastMessagesAndLongPressDeletes() throws Exception {
        ChatActivity hub = ChatHubTest.openHub();
        ListView list = hub.findViewById(R.id.activeChatListView);
        // The fixture holds two active chats, Grace (301) and Olivia (302), in that order.
        assertEquals(2, list.getCount());

        View grace = row(list, 0);
        JSONArray graceMessages = serverChat(301).getJSONArray("messages");
        assertEquals("Grace Miller", text(grace, R.id.clientName));
        assertEquals("1", text(grace, R.id.unseenCount));
        assertEquals(View.VISIBLE, grace.findViewById(R.id.newMessageIV).getVisibility());
        assertEquals("Do you have Alaska cruises in June?", text(grace, R.id.lastMessage));
        // The expected time comes from the third message of chat 301 via shown, so the check holds
        // in any device zone.
        assertEquals(shown(graceMessages.getJSONObject(2).getString("created")), text(grace, R.id.lastMessageTime));

        View olivia = row(list, 1);
        assertEquals("Olivia Brooks", text(olivia, R.id.clientName));
        assertEquals(View.INVISIBLE, olivia.findViewById(R.id.unseenCount).getVisibility());
        assertEquals("Olivia Brooks has left the chat.", text(olivia, R.id.lastMessage));
        // Olivia's last message is a notice rather than client text, and notices are drawn bold
        // italic.
        assertEquals(Typeface.BOLD_ITALIC, style(olivia));

        // Long press on Olivia's row, then Delete Chat in the sheet.
        list.getOnItemLongClickListener().onItemLongClick(list, olivia, 1, 1);
        // The long press opens a bottom sheet dialog; its first grid entry must be Delete Chat
        // before it is clicked.
        Dialog sheet = ShadowDialog.getLatestDialog();
        GridView options = sheet.findViewById(R.id.bottom_sheet_gridview);
        assertEquals("Delete Chat", ((TextView) options.getAdapter().getView(0, null, options).findViewById(R.id.bs_list_title)).getText().toString());
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        // Deletion is asynchronous, so the test waits up to 10 s for the row to disappear, then
        // settles 500 ms before asking the server.
        assertTrue(Host.runUntil(() -> list.getCount() == 1, 10000));
        Host.settle(500);
        // A null from serverChat shows the chat is gone on the server too, not just from the list.
        assertNull(serverChat(302));
        assertEquals("Grace Miller", text(row(list, 0), R.id.clientName));

        // A tap opens the conversation.
        list.performItemClick(row(list, 0), 0, 0);
        ClientChat chat = Host.runUntilFront(ClientChat.class, 5000);
        // After the delete Grace's row is at position 0, so the tap must open chat 301 with its
        // three messages.
        assertEquals(301, (int) chat.chatId);
        assertEquals(3, ((ListView) chat.findViewById(R.id.listView)).getCount());
    }

    @Test
    public void aLoadTheServerRefusesKeepsTheRowsAndSaysSo() throws Exception {
        ChatActivity hub = ChatHubTest.startHub();
        ListView list = hub.findViewById(R.id.activeChatListView);
        // Replacing the session with "expired" makes the server refuse the next load, the path
        // this test covers.
        ChatHubTest.prefs().edit().putString("SessionId", "expired").commit();
        DataManager.agentChatLoad(hub, 0);
        assertTrue(Host.runUntil(() -> "Check your internet connection and try again.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(2, list.getCount());
        // On failure the old rows stay and the progress indicator is hidden again.
        assertEquals(View.INVISIBLE, hub.findViewById(R.id.chat_progress).getVisibility());
    }

    /** The web portal closes Grace's chat while the sheet for Olivia's is open: Delete still ends Olivia's. */
    @Test
    public void deleteAfterAReloadEndsThePressedChat() throws Exception {
        ChatActivity hub = ChatHubTest.startHub();
        ListView list = hub.findViewById(R.id.activeChatListView);
        // The sheet is opened for Olivia at position 1 before the reload.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
        GridView options = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
        // Ending chat 301 on the server and reloading moves Olivia to position 0, so a delete that
        // went by the pressed position would miss.
        ChatHubTest.chatPhp("action=agentChatEnd&chatId=301&close=true");
        DataManager.agentChatLoad(hub, 0);
        assertTrue(Host.runUntil(() -> list.getCount() == 1, 5000));
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        assertTrue(Host.runUntil(() -> list.getCount() == 0, 10000));
        assertNull(serverChat(302));
    }

    /** Reloads share the app's one request queue: they start no new network threads. */
    @Test
    public void reloadsStartNoThreads() throws Exception {
        ChatActivity hub = ChatHubTest.startHub();
        // Equal counts before and after three reloads show the loads reuse existing dispatcher
        // threads.
        long before = volleyThreads();
        for (int i = 0; i < 3; i++) DataManager.agentChatLoad(hub, 0);
        Host.settle(1000);
        assertEquals(before, volleyThreads());
    }

    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher || t instanceof CacheDispatcher).count();
    }

    @Test
    public void rowDisplayRules() throws Exception {
        // Switching to Los Angeles shifts every Eastern time by three hours on these March dates;
        // the finally block restores the zone for later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            // Three active chats with 0, 3 and 12 unseen messages, one pending request with no
            // messages, and one entry lacking most fields.
            JSONArray chats = new JSONArray()
                    .put(chat(1, 0, "2024-03-05 13:30:00", "Hello"))
                    .put(chat(2, 3, "2024-03-05 09:05:00", "<b>Three</b> new"))
                    .put(chat(3, 12, "2024-03-05 23:59:00", "Many"))
                    .put(new JSONObject().put("chatId", 4).put("chatStatus", "request").put("clientName", "New").put("unseenCount", 0)
                            .put("lastActivity", "2024-03-05 10:00:00").put("messages", new JSONArray()))
                    .put(new JSONObject().put("chatId", 5).put("clientName", "Broken"));
            // The clock is read before and after loading, so the request row's time matches even
            // if a minute boundary falls between.
            String before = new SimpleDateFormat("h:mm a").format(new Date());
            ArrayList<ActiveChat> rows = ActiveChat.fromJson(chats);
            assertEquals(4, rows.size());   // the broken entry is dropped
            ActiveChatsAdapter adapter = new ActiveChatsAdapter(Host.app(), rows);

            View none = adapter.getView(0, null, null);
            assertEquals("10:30 AM", text(none, R.id.lastMessageTime));    // 13:30 Eastern on a Pacific device
            // The row date is month/day/two-digit year.
            assertEquals("03/05/24", text(none, R.id.date));
            assertEquals(View.INVISIBLE, none.findViewById(R.id.unseenCount).getVisibility());
            assertEquals(View.INVISIBLE, none.findViewById(R.id.newMessageIV).getVisibility());
            assertEquals(Typeface.NORMAL, style(none));

            View three = adapter.getView(1, null, null);
            assertEquals("3", text(three, R.id.unseenCount));
            assertEquals(View.VISIBLE, three.findViewById(R.id.newMessageIV).getVisibility());
            assertEquals("Three new", text(three, R.id.lastMessage));     // the message is HTML
            // 09:05 Eastern minus three hours gives 6:05 AM.
            assertEquals("6:05 AM", text(three, R.id.lastMessageTime));

            View many = adapter.getView(2, null, null);
            assertEquals("12", text(many, R.id.unseenCount));
            // A count of 12 is still shown in full and visible.
            assertEquals(View.VISIBLE, many.findViewById(R.id.unseenCount).getVisibility());

            View waiting = adapter.getView(3, null, null);
            assertEquals("Waiting for user to accept chat request.", text(waiting, R.id.lastMessage));
            assertEquals(Typeface.BOLD_ITALIC, style(waiting));
            String now = text(waiting, R.id.lastMessageTime);   // the time it was loaded
            // The row's time is passed as the assertion message so a mismatch shows what was
            // drawn.
            assertTrue(now, now.equals(before) || now.equals(new SimpleDateFormat("h:mm a").format(new Date())));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Builds an active chat with one client message whose created time equals lastActivity, named
     * "Client " plus the id.
     */
    static JSONObject chat(int id, int unseen, String created, String last) throws Exception {
        return new JSONObject().put("chatId", id).put("chatStatus", "active").put("clientName", "Client " + id).put("unseenCount", unseen)
                .put("lastActivity", created).put("messages", new JSONArray().put(new JSONObject().put("type", "client")
                        .put("name", "Client " + id).put("created", created).put("message", last)));
    }
}
