/*
 * Robolectric tests for the chat hub's visitors list. Each test starts from a fresh process state,
 * swipes to the visitors tab and waits for its two rows, then taps a row and checks both the
 * screen and the server's record through the chatPhp and serverChat queries shared with
 * ChatHubTest. Tapping an idle visitor shows a spinner, opens a ClientChat that waits for
 * acceptance, and leaves the server chat in "request" status. Offline taps, taps on a visitor who
 * has left and taps on a visitor already chatting are each checked for what they must not send or
 * open.
 */
package com.lorrotia.erezmobile;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import testsupport.Host;

import static com.lorrotia.erezmobile.ChatHubTest.chatPhp;
import static com.lorrotia.erezmobile.ChatHubTest.serverChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The Visitors tab: who is on the website, and a tap that invites them to chat. */
@RunWith(RobolectricTestRunner.class)
public class VisitorsTest {

    /**
     * Runs both before and after each test, so the process's static state neither leaks in from an
     * earlier test nor out into a later one.
     */
    @Before
    @After
    public void clearProcessState() throws Exception {
        ChatHubTest.freshProcess();
    }

    /**
     * The cast throws if the id names a view that is not a TextView.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Searches the agent load for chat 0 and returns the first visitor whose clientName matches
     * exactly. It returns null when there is no match, so a caller that chains a getter fails at
     * once on a missing visitor.
     */
    static JSONObject serverVisitor(String name) throws Exception {
        JSONArray all = chatPhp("action=agentChatLoad&chatId=0").getJSONArray("visitors");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("clientName").equals(name)) return all.getJSONObject(i);
        return null;
    }

    /**
     * The tests rely on exactly two rows: row 0 is the visitor already in a chat and row 1 is the
     * idle visitor. The wait gives up after 5 s.
     */
    static ListView visitorsTab(ChatActivity hub) {
        ChatHubTest.swipeToVisitors(hub);
        ListView list = hub.findViewById(R.id.visitorChatListView);
        assertTrue(Host.runUntil(() -> list.getChildCount() == 2, 5000));
        return list;
    }

    @Test
    public void tappingAVisitorInvitesThemAndOpensTheConversation() throws Exception {
        ListView list = visitorsTab(ChatHubTest.openHub());
        View henry = list.getChildAt(1);
        // onlineSince is in seconds, so it is multiplied by 1000 for Date. The expected text uses
        // the default locale and time zone, as the row does.
        long since = serverVisitor("Henry Wu").getLong("onlineSince");
        assertEquals("Henry Wu", text(henry, R.id.visitorName));
        assertEquals("Denver, CO", text(henry, R.id.location));
        assertEquals("Online Since: " + new SimpleDateFormat("h:mm a").format(new Date(since * 1000)), text(henry, R.id.onlineSince));

        list.performItemClick(henry, 1, 1);
        // Checked right after the click, before the chat screen reaches the front.
        assertEquals(View.VISIBLE, henry.findViewById(R.id.chat_progress).getVisibility());
        ClientChat chat = Host.runUntilFront(ClientChat.class, 10000);
        Host.settle(300);
        assertEquals("Henry Wu", ((TextView) chat.actionBar.getCustomView().findViewById(R.id.action_bar_title)).getText().toString());
        ListView messages = chat.findViewById(R.id.listView);
        // The only message is the pending-invitation notice, and input stays disabled until the
        // visitor accepts.
        assertEquals(1, messages.getCount());
        assertEquals("Waiting for user to accept chat request.", text(ChatHubTest.row(messages, 0), R.id.text));
        assertFalse(chat.findViewById(R.id.et_message).isEnabled());

        // The chat id is compared as a string because that is how getString reads the server's
        // field.
        assertEquals(String.valueOf(chat.chatId), serverVisitor("Henry Wu").getString("chatId"));
        assertEquals("request", serverChat(chat.chatId).getString("chatStatus"));
    }

    @Test
    public void tapsOfflineOnAVisitorWhoLeftAndOnAVisitorAlreadyChatting() throws Exception {
        ChatActivity hub = ChatHubTest.startHub();
        ListView list = visitorsTab(hub);
        // Counted before any tap, so the last step can prove that no new chat was created.
        int chatsBefore = chatPhp("action=agentChatLoad&chatId=0").getJSONArray("chats").length();

        // Offline: an error, and nothing is sent.
        ChatHubTest.setOnline(false);
        list.performItemClick(list.getChildAt(1), 1, 1);
        ChatHubTest.awaitAlert("Connectivity Error");
        ChatHubTest.setOnline(true);
        // getString on a JSON null gives the text "null", which shows that no chat was attached to
        // the visitor.
        assertEquals("null", serverVisitor("Henry Wu").getString("chatId"));

        // Henry left before the tap: the server refuses, the spinner goes and the hub stays.
        ChatHubTest.visitor("leave", "sessionId=" + serverVisitor("Henry Wu").getString("sessionId"));
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The row is fetched again on each poll. Its spinner returns to INVISIBLE once the server
        // refuses.
        assertTrue(Host.runUntil(() -> list.getChildAt(1).findViewById(R.id.chat_progress).getVisibility() == View.INVISIBLE, 5000));
        Host.settle(300);
        // Settling first lets any pending activity start happen before checking that the hub is
        // still in front.
        assertSame(hub, Host.front());

        // Grace is already chatting: her conversation opens as it stands, with no new request.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ClientChat chat = Host.runUntilFront(ClientChat.class, 5000);
        // Id 301 and three messages are the server's existing chat for this visitor, opened as it
        // stands.
        assertEquals(301, (int) chat.chatId);
        assertEquals(3, ((ListView) chat.findViewById(R.id.listView)).getCount());
        assertTrue(chat.findViewById(R.id.et_message).isEnabled());
        assertEquals(chatsBefore, chatPhp("action=agentChatLoad&chatId=0").getJSONArray("chats").length());
    }
}
