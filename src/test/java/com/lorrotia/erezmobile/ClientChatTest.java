/*
 * Drives a single conversation screen against the chat server. A chat is opened either through the
 * hub's Active Chats list or directly, with the extras that list would pass. The tests type and
 * send messages, then compare what the screen shows with what serverChat reports. Static chat and
 * screen state is cleared before and after each test, so lists and instances from one test cannot
 * leak into the next. canType is the test of whether the agent may type: it requires both the
 * message field and the send button to be enabled.
 */
package com.lorrotia.erezmobile;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.pedant.SweetAlert.SweetAlertDialog;
import testsupport.Host;

import static com.lorrotia.erezmobile.ChatHubTest.row;
import static com.lorrotia.erezmobile.ChatHubTest.serverChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The conversation: messages, marked seen, sending, ending, and when the agent may type. */
@RunWith(RobolectricTestRunner.class)
public class ClientChatTest {

    /**
     * Runs on both sides of every test, so no static chat list or open screen from an earlier test
     * is seen.
     */
    @Before
    @After
    public void clearProcessState() throws Exception {
        ChatHubTest.freshProcess();
    }

    /**
     * Renders the row afresh and reads its message text; position 0 is the first message in the
     * list.
     */
    static String text(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.text)).getText().toString();
    }

    static String lastMessage(int chatId) throws Exception {
        // serverChat returns null for a chat id the server lacks, so an unknown id fails here.
        JSONArray m = serverChat(chatId).getJSONArray("messages");
        // The last element of the server's messages array is the newest message.
        return m.getJSONObject(m.length() - 1).getString("message");
    }

    /** Opens a chat as the Active Chats list does, with the messages the server holds. */
    static ClientChat open(int chatId, String status) throws Exception {
        JSONObject c = serverChat(chatId);
        // The extras copy what the list passes, but the status is the caller's choice, so it can
        // differ from what the server holds.
        Intent i = new Intent(Host.app(), ClientChat.class).putExtra("chatId", chatId).putExtra("clientName", c.getString("clientName"))
                .putExtra("chatStatus", status).putExtra("msgArr", c.getJSONArray("messages").toString());
        ClientChat chat = Host.start(ClientChat.class, i);
        // Gives the new screen time to build its message list before the caller reads it.
        Host.settle(300);
        return chat;
    }

    static void send(ClientChat chat, String message) {
        ((EditText) chat.findViewById(R.id.et_message)).setText(message);
        chat.findViewById(R.id.btn_send).performClick();
    }

    static boolean canType(ClientChat chat) {
        // If either the field or the button is disabled, the chat counts as read-only.
        return chat.findViewById(R.id.et_message).isEnabled() && chat.findViewById(R.id.btn_send).isEnabled();
    }

    @Test
    public void conversationShowsMessagesMarksThemSeenSendsAndEnds() throws Exception {
        ChatActivity hub = ChatHubTest.openHub();
        ListView chats = hub.findViewById(R.id.activeChatListView);
        // Row 0 of Active Chats is expected to be chat 301, the chat the later server checks read.
        chats.performItemClick(row(chats, 0), 0, 0);
        ClientChat chat = Host.runUntilFront(ClientChat.class, 5000);
        ListView messages = chat.findViewById(R.id.listView);
        // The join notice plus two exchanged lines, in the order the server holds them.
        assertEquals(3, messages.getCount());
        assertEquals("John joined the chat.", text(messages, 0));
        assertEquals("Hi Grace, how can I help you?", text(messages, 1));
        assertEquals("Do you have Alaska cruises in June?", text(messages, 2));
        assertTrue(canType(chat));
        // Opening the conversation is expected to clear the chat's unseen count on the server;
        // checked exceptions from the lookup are turned into assertion failures.
        assertTrue(Host.runUntil(() -> {
            try { return serverChat(301).getInt("unseenCount") == 0; } catch (Exception e) { throw new AssertionError(e); }
        }, 5000));

        send(chat, "Yes, from Seattle & Vancouver.");
        assertEquals("Updating…", text(messages, 3));     // the pending row, until the reload
        // Send stays disabled while the message is pending, so it cannot be pressed again before
        // the reload.
        assertFalse(chat.findViewById(R.id.btn_send).isEnabled());
        // After the reload, the pending row holds the sent text.
        assertTrue(Host.runUntil(() -> text(messages, 3).equals("Yes, from Seattle & Vancouver."), 10000));
        assertEquals("", ((EditText) chat.findViewById(R.id.et_message)).getText().toString());
        // The server stores the ampersand HTML-escaped, while the screen shows it plain.
        assertEquals("Yes, from Seattle &amp; Vancouver.", lastMessage(301));

        // This menu item ends the chat: the screen returns to the hub, and the server marks the
        // chat ended, with an end notice as its last message.
        shadowOf(chat).clickMenuItem(R.id.action_settings);
        Host.runUntilFront(ChatActivity.class, 10000);
        assertEquals("ended", serverChat(301).getString("chatStatus"));
        assertEquals("John ended the chat.", lastMessage(301));
    }

    @Test
    public void aSendThatFailsOffersRetry() throws Exception {
        ChatHubTest.session();
        ClientChat chat = open(301, "active");
        // setOnline(false) removes the active network entirely, and the server is expected to
        // receive nothing.
        ChatHubTest.setOnline(false);
        send(chat, "Are you there?");
        SweetAlertDialog failed = ChatHubTest.awaitAlert("Message Send Failure");
        assertEquals("Retry", failed.getConfirmText());
        // A failed send keeps the typed text in the field for the retry.
        assertEquals("Are you there?", ((EditText) chat.findViewById(R.id.et_message)).getText().toString());
        assertEquals("Do you have Alaska cruises in June?", lastMessage(301));

        ChatHubTest.setOnline(true);
        // With the network back, Retry sends the kept text, which lands as row 3, after the three
        // loaded messages.
        ChatHubTest.press(failed, R.id.confirm_button);
        ListView messages = chat.findViewById(R.id.listView);
        assertTrue(Host.runUntil(() -> text(messages, 3).equals("Are you there?"), 10000));
        assertEquals("Are you there?", lastMessage(301));
    }

    @Test
    public void theAgentTypesOnlyInAnActiveChat() throws Exception {
        ChatHubTest.session();
        // Active, before any list is loaded: the status it was opened with decides.
        ClientChat grace = open(301, "active");
        // Opened as active: typing is allowed and the close option stays available.
        assertTrue(canType(grace));
        assertFalse(grace.disableCloseChatOption);

        // The visitor leaves; the reload (as a push brings it) shows the chat ended.
        ChatHubTest.visitor("leave", "sessionId=v1a2b3c4d5");
        // Passing this chat's id reloads just this chat, as a push would; the visitor's departure
        // disables typing and the close option and adds a leave notice as row 3.
        DataManager.agentChatLoad(grace, 301);
        assertTrue(Host.runUntil(() -> !canType(grace), 5000));
        assertTrue(grace.disableCloseChatOption);
        assertEquals("Grace Miller has left the chat.", text(grace.findViewById(R.id.listView), 3));

        // An ended chat opens read-only.
        assertFalse(canType(open(302, "ended")));

        // A visitor's request: read-only until accepted here, when the local status wins over the list's.
        int id = ChatHubTest.visitor("requestChat", "sessionId=" + ChatHubTest.arrive("Kate Lee")).getInt("chatId");
        // Id 0 reloads the whole list; the wait polls the static chatItems until the new visitor's
        // request appears in it.
        DataManager.agentChatLoad(grace, 0);
        assertTrue(Host.runUntil(() -> DataManager.chatItems != null && DataManager.chatItems.toString().contains("Kate Lee"), 5000));
        // Only the status passed in the intent differs between these two opens of the same chat.
        assertFalse(canType(open(id, "request")));
        assertTrue(canType(open(id, "active")));
    }
}
