/*
 * Hands data messages straight to FireBaseMessagingService.onMessageReceived and checks what
 * follows. With no chat screen in front, a notification is posted with its text, the screen its
 * tap opens and that intent's extras. With the hub or a conversation in front, the screen reloads
 * in place, sometimes with no notification at all. The stored badge count, the vibration and
 * push-token registration with the stub server are checked too. push builds each message, and
 * shown, target and screenOf read the single notification back through Robolectric shadows. Chat
 * and visitor actions on the stub server go through ChatHubTest helpers.
 */
package com.lorrotia.erezmobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;
import leadForm.PinLockActivity;
import testsupport.Host;

import static com.lorrotia.erezmobile.ChatHubTest.arrive;
import static com.lorrotia.erezmobile.ChatHubTest.awaitAlert;
import static com.lorrotia.erezmobile.ChatHubTest.chatPhp;
import static com.lorrotia.erezmobile.ChatHubTest.press;
import static com.lorrotia.erezmobile.ChatHubTest.serverChat;
import static com.lorrotia.erezmobile.ChatHubTest.visitor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages as FireBaseMessagingService receives them, and the push-token registration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Created lazily by push and reused for later pushes in the same test; setting it to null
     * makes the next push set up a new service.
     */
    private FireBaseMessagingService service;

    /**
     * Carrying both annotations, freshProcess runs before and after each test, so no test inherits
     * process state from another.
     */
    @Before
    @After
    public void clearProcessState() throws Exception {
        ChatHubTest.freshProcess();
    }

    /** The push service's part: the data message the server sends, handed to the app's service. */
    void push(String type, String alert, String name, Object chatId, int badge) throws Exception {
        // chatId is an Object so tests can send it as a number or as a string; for example "301"
        // comes back as the int extra 301.
        JSONObject m = new JSONObject().put("alert", alert).put("clientName", name).put("chatId", chatId).put("badge", badge);
        // Leaving notificationType out when type is null lets a test send a message with no type.
        if (type != null) m.put("notificationType", type);
        Bundle data = new Bundle();
        data.putString("from", "1234567890");
        // System.nanoTime gives each message a distinct id.
        data.putString("google.message_id", "0:" + System.nanoTime());
        // The whole JSON payload travels as one string under the "message" key.
        data.putString("message", m.toString());
        if (service == null) service = Robolectric.setupService(FireBaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(data));
        // The 200 ms lets the notification, vibration or screen reload that the service started
        // take place before the test checks.
        Host.settle(200);
    }

    static NotificationManager notifications() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The one notification showing, or null. */
    static Notification shown() {
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        // Fails when more than one notification is showing, which is why tests call cancelAll
        // between cases.
        assertTrue(all.size() <= 1);
        return all.isEmpty() ? null : all.get(0);
    }

    static String textOf(Notification n) {
        // String.valueOf turns a missing text into "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Where a tap on the notification leads. */
    static Intent target(Notification n) {
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        // The last saved intent of the PendingIntent is taken as the screen a tap ends on.
        return intents[intents.length - 1];
    }

    static String screenOf(Notification n) {
        Intent i = target(n);
        // Returns the class name relative to the package, such as ".ChatActivity", or null when
        // the intent names no component.
        return i.getComponent() == null ? null : i.getComponent().getShortClassName();
    }

    static long vibrated() {
        // Reports the duration the shadow recorded for the vibration, in milliseconds.
        return shadowOf((Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    static boolean canType(ClientChat chat) {
        return ClientChatTest.canType(chat);
    }

    @Test
    public void chatRequestPushOpensTheHubWhereAcceptStartsTheConversation() throws Exception {
        Home home = testsupport.Flows.loginAndSync(testsupport.Flows.JOHN);
        // Without Play services the login gets no token; the app registers the one it is given.
        assertEquals("", ChatHubTest.stubAgent().getString("fcm_token"));
        DataManager.registerFCM("dK3x:APA91b-Fq_7");
        // Registration is asynchronous, so the test polls the stub agent for up to 5000 ms until
        // it holds the token.
        assertTrue(Host.runUntil(() -> ChatHubTest.stubAgent().optString("fcm_token").equals("dK3x:APA91b-Fq_7"), 5000));

        String kate = arrive("Kate Lee");
        int chatId = visitor("requestChat", "sessionId=" + kate).getInt("chatId");
        push("chatRequest", "Kate Lee would like to chat with you.", "Kate Lee", chatId, 1);
        Notification n = shown();
        assertEquals("Kate Lee would like to chat with you.", textOf(n));
        assertEquals(".ChatActivity", screenOf(n));
        assertEquals(chatId, target(n).getIntExtra("chatId", 0));
        // The badge 1 sent in the push is stored as the string "1".
        assertEquals("1", ChatHubTest.prefs().getString("badge_count", ""));

        // Sending the contentIntent stands in for tapping the notification.
        n.contentIntent.send();
        Host.runUntilFront(ChatActivity.class, 5000);
        SweetAlertDialog ask = awaitAlert("Chat Request");
        assertEquals("Kate Lee would like to chat with you.", ask.getContentText());
        assertEquals("Decline", ask.getCancelText());
        // Accepting opens ClientChat for that chat, lets the agent type, and leaves the chat
        // "active" on the server.
        press(ask, R.id.confirm_button);
        ClientChat chat = Host.runUntilFront(ClientChat.class, 10000);
        assertEquals(chatId, (int) chat.chatId);
        assertTrue(canType(chat));
        assertEquals("active", serverChat(chatId).getString("chatStatus"));

        // Kate writes; the push for the open chat reloads it in place, with a buzz and no notification.
        visitor("message", "sessionId=" + kate + "&message=Hi+John");
        push("chatClientMessage", "Kate Lee: Hi John", "Kate Lee", chatId, 2);
        ListView messages = chat.findViewById(R.id.listView);
        assertTrue(Host.runUntil(() -> messages.getCount() == 2
                && ClientChatTest.text(messages, 1).equals("Hi John"), 5000));
        assertNull(shown());
        // The reload in place is signalled only by a 150 ms vibration.
        assertEquals(150, vibrated());
    }

    @Test
    public void withNoChatScreenEachTypeNotifiesForItsScreen() throws Exception {
        ChatHubTest.session();
        // Each pair is a push type and the short class name of the screen its notification opens.
        String[][] cases = {   // type, screen a tap opens
                {"chatClientMessage", ".ClientChat"}, {"chatRequest", ".ChatActivity"}, {"chatRequestFailure", ".ChatActivity"},
                {"chatRequestAcceptFailure", ".ChatActivity"}, {"chatClientJoin", ".ClientChat"}, {"chatClientLeave", ".ChatActivity"}};
        for (String[] c : cases) {
            notifications().cancelAll();
            push(c[0], "About Grace", "Grace Miller", "301", 3);
            Notification n = shown();
            assertEquals(c[0], "About Grace", textOf(n));
            assertEquals(c[0], c[1], screenOf(n));
            // Only the ClientChat targets must carry the chat id and the fromPushNotification
            // flag.
            if (c[1].equals(".ClientChat")) {    // the conversation, loaded when it opens
                assertEquals(301, target(n).getIntExtra("chatId", 0));
                assertTrue(target(n).getBooleanExtra("fromPushNotification", false));
            }
        }

        // Past-due tasks, only while the app is in the background: the alert's body, opening the app at its start.
        notifications().cancelAll();
        UILApplication.isInForeground = true;
        // For this type the alert is itself JSON, and only its "body" becomes the notification
        // text.
        push("pastDueTasks", "{\"body\":\"2 tasks are past due\"}", "", 0, 0);
        // While the app is in the foreground, no notification is posted.
        assertNull(shown());
        UILApplication.isInForeground = false;
        DataManager.pushToPastDueTasks = false;
        push("pastDueTasks", "{\"body\":\"2 tasks are past due\"}", "", 0, 0);
        assertEquals("2 tasks are past due", textOf(shown()));
        assertEquals(".Splash", screenOf(shown()));
        // In the background, the notification opens Splash and pushToPastDueTasks is set to true.
        assertTrue(DataManager.pushToPastDueTasks);
        DataManager.pushToPastDueTasks = false;     // it would send the next start to the tasks

        // A message without a type, or of an unknown one, shows nothing; the badge comes only from a complete message.
        notifications().cancelAll();
        service = null;     // the service started afresh
        push(null, "x", "y", 1, 9);
        // A message with no type leaves the badge as the string "null" even though it carried 9.
        assertEquals("null", ChatHubTest.prefs().getString("badge_count", ""));
        push("somethingNew", "x", "y", 1, 7);
        assertNull(shown());
        // A message of an unknown type posts nothing yet stores its badge, here "7".
        assertEquals("7", ChatHubTest.prefs().getString("badge_count", ""));

        // A token is stored only for a live session.
        ChatHubTest.prefs().edit().putString("SessionId", "expired").commit();
        DataManager.registerFCM("token-for-nobody");
        // The 1000 ms gives the registration attempt time to finish before the test checks that no
        // token was stored.
        Host.settle(1000);
        assertEquals("", ChatHubTest.stubAgent().getString("fcm_token"));
    }

    @Test
    public void theLeadFormScreensHoldNotificationsOnlyWhileShown() throws Exception {
        Host.boot();
        // setup leaves PinLockActivity resumed; while it is, the chatRequest push posts nothing.
        ActivityController<PinLockActivity> pin = Robolectric.buildActivity(PinLockActivity.class).setup();
        push("chatRequest", "Kate Lee would like to chat with you.", "Kate Lee", 5, 1);
        assertNull(shown());
        pin.pause().stop();
        push("chatRequest", "Kate Lee would like to chat with you.", "Kate Lee", 5, 1);
        // Once the screen is paused and stopped, the same push is posted.
        assertEquals("Kate Lee would like to chat with you.", textOf(shown()));
    }

    @Test
    public void withTheHubInFrontPushesReloadIt() throws Exception {
        ChatActivity hub = ChatHubTest.startHub();
        ListView chats = hub.findViewById(R.id.activeChatListView);

        // Active Chats showing: a message reloads the list, with no notification.
        visitor("message", "sessionId=v1a2b3c4d5&message=Or+in+July%3F");
        push("chatClientMessage", "Grace Miller: Or in July?", "Grace Miller", 301, 1);
        // The reload shows the new last message in the first row and raises its unseen count to
        // "2".
        assertTrue(Host.runUntil(() -> ActiveChatsTest.text(ChatHubTest.row(chats, 0), R.id.lastMessage).equals("Or in July?"), 5000));
        assertEquals("2", ActiveChatsTest.text(ChatHubTest.row(chats, 0), R.id.unseenCount));
        assertNull(shown());

        // A chat request: the reload shows it for Accept or Decline, and a notification is posted too.
        int kate = visitor("requestChat", "sessionId=" + arrive("Kate Lee")).getInt("chatId");
        push("chatRequest", "Kate Lee would like to chat with you.", "Kate Lee", kate, 1);
        assertEquals("Kate Lee would like to chat with you.", textOf(shown()));
        // Pressing cancel declines the request, and the server must then mark that chat "ended".
        press(awaitAlert("Chat Request"), R.id.cancel_button);
        assertTrue(Host.runUntil(() -> {
            // The server call throws checked exceptions, so the condition rethrows them as
            // AssertionError.
            try { return "ended".equals(serverChat(kate).getString("chatStatus")); } catch (Exception e) { throw new AssertionError(e); }
        }, 5000));

        // An invitation the visitor left: the reload shows the failure with OK, and OK clears it.
        String henry = "v6e7f8a9b0";
        // The agent invites a visitor who then leaves, so the next push reports the failed
        // invitation.
        chatPhp("action=agentChatSendRequest&clientName=Henry Wu&sessionId=" + henry);
        visitor("leave", "sessionId=" + henry);
        push("chatRequestFailure", "Henry Wu left before accepting your chat request.", "Henry Wu", 0, 1);
        SweetAlertDialog failed = awaitAlert("Chat Request Failed");
        assertEquals("OK", failed.getConfirmText());
        press(failed, R.id.confirm_button);
        assertFalse(failed.isShowing());
        assertTrue(Host.runUntil(() -> {
            // Pressing OK must empty the alert object the server returns for chat id 0.
            try { return chatPhp("action=agentChatLoad&chatId=0").getJSONObject("alert").length() == 0; } catch (Exception e) { throw new AssertionError(e); }
        }, 5000));

        // Visitors showing: a message is a notification that opens its chat.
        notifications().cancelAll();
        // With the Visitors tab in front, a message push is no longer handled in place and becomes
        // a notification for its chat.
        ChatHubTest.swipeToVisitors(hub);
        push("chatClientMessage", "Grace Miller: Hello?", "Grace Miller", 301, 1);
        assertEquals(".ClientChat", screenOf(shown()));
        assertEquals(301, target(shown()).getIntExtra("chatId", 0));
    }

    @Test
    public void withVisitorsShowingEachReloadRefreshesTheVisitorsTab() throws Exception {
        ListView visitors = VisitorsTest.visitorsTab(ChatHubTest.startHub());
        int kate = visitor("requestChat", "sessionId=" + arrive("Kate Lee")).getInt("chatId");
        push("chatRequest", "Kate Lee would like to chat with you.", "Kate Lee", kate, 1);
        // The reload triggered by the request must bring the Visitors list to three entries.
        assertTrue(Host.runUntil(() -> visitors.getCount() == 3, 5000));
    }

    @Test
    public void withTheConversationInFrontPushesUpdateIt() throws Exception {
        ChatHubTest.session();
        String henry = "v6e7f8a9b0";
        int chatId = chatPhp("action=agentChatSendRequest&clientName=Henry Wu&sessionId=" + henry).getInt("chatId");
        // Opened in "request" state, the conversation does not let the agent type until the
        // visitor joins.
        ClientChat chat = ClientChatTest.open(chatId, "request");
        assertFalse(canType(chat));

        // Henry accepts the invitation: the agent may type, with no notification.
        visitor("accept", "sessionId=" + henry);
        push("chatClientJoin", "Henry Wu joined the chat.", "Henry Wu", chatId, 1);
        assertTrue(canType(chat));
        assertNull(shown());
        ListView messages = chat.findViewById(R.id.listView);
        assertTrue(Host.runUntil(() -> ClientChatTest.text(messages, messages.getCount() - 1).equals("Henry Wu joined the chat."), 5000));

        // Henry leaves: a notification, and the agent can no longer type or end the chat.
        visitor("leave", "sessionId=" + henry);
        push("chatClientLeave", "Henry Wu has left the chat.", "Henry Wu", chatId, 1);
        assertEquals("Henry Wu has left the chat.", textOf(shown()));
        assertFalse(canType(chat));
        // After the leave push, the option to close the chat is disabled.
        assertTrue(chat.disableCloseChatOption);

        // A request accepted after its visitor left: the reload shows the failure, and OK goes back to the hub.
        String kate = arrive("Kate Lee");
        int request = visitor("requestChat", "sessionId=" + kate).getInt("chatId");
        visitor("leave", "sessionId=" + kate);
        // The server refuses to accept a request whose visitor has gone, and the push then reports
        // that refusal.
        assertFalse(chatPhp("action=agentChatAcceptRequest&chatId=" + request + "&clientName=Kate Lee&chatAlertId=0").getBoolean("success"));
        push("chatRequestAcceptFailure", "Kate Lee is no longer waiting to chat.", "Kate Lee", request, 1);
        SweetAlertDialog failed = awaitAlert("Chat Unavailable");
        press(failed, R.id.confirm_button);
        Host.runUntilFront(ChatActivity.class, 5000);
        // Pressing OK must close the conversation, whether it is still finishing or already
        // destroyed.
        assertTrue(chat.isFinishing() || chat.isDestroyed());
        assertTrue(Host.runUntil(() -> {
            try { return chatPhp("action=agentChatLoad&chatId=0").getJSONObject("alert").length() == 0; } catch (Exception e) { throw new AssertionError(e); }
        }, 5000));
    }
}
