package com.lorrotia.erezmobile;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import cn.pedant.SweetAlert.SweetAlertDialog;
import testsupport.Flows;
import testsupport.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat hub: its two tabs and the do-not-disturb switch. Also holds the chat tests' shared steps. */
@RunWith(RobolectricTestRunner.class)
public class ChatHubTest {
    static final String PORTAL = "https://www.agencyportal.example/";

    /**
     * Each test starts, and leaves, as a fresh process would: the app's static screen state and the
     * process-wide broadcast manager (with the receivers of screens left open) are cleared.
     */
    static void freshProcess() throws Exception {
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        for (String f : new String[]{"clientChatVisible", "chatActivityVisible", "leadFormVisible", "visitorsShowing"}) setStatic(UILApplication.class, f, false);
        setStatic(UILApplication.class, "currentActivity", null);
        setStatic(BaseActivity.class, "instance", null);
        ClientChat.instance = null;
        ChatActivity.instance = null;
        DataManager.chatItems = null;
        DataManager.pushToPastDueTasks = false;
        DataManager.goToTaskActivity = false;
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static SharedPreferences prefs() {
        return Host.app().getSharedPreferences("userPrefs", 0);
    }

    /** The user's way in: log in, sync, then the side menu's Chat row. Returns the hub once its list is loaded. */
    static ChatActivity openHub() {
        Home home = Flows.loginAndSync(Flows.JOHN);
        ListView side = home.findViewById(R.id.widgetlist);
        side.performItemClick(side.getAdapter().getView(9, null, side), 9, 9);
        ChatActivity hub = Host.runUntilFront(ChatActivity.class, 5000);
        ListView chats = hub.findViewById(R.id.activeChatListView);
        assertTrue(Host.runUntil(() -> chats.getCount() > 0, 10000));
        return hub;
    }

    /** A signed-in agent without the sync, for tests of rules that need only a session. */
    static void session() throws Exception {
        freshProcess();
        Host.server("https://app.example/stub/reset", "");
        Host.boot();
        JSONObject info = new JSONObject(Host.server("https://api.travel-portal.example/main/login/" + Flows.JOHN + "/" + Flows.PASSWORD, ""))
                .getJSONObject("login_info");
        prefs().edit().putString("SessionId", info.getString("session_id")).putString("agentId", info.getString("agent_id"))
                .putString("agentFirstName", info.getString("agent_first_name")).putString("AuthToken", info.getString("auth_token")).commit();
    }

    /** The hub started directly in a signed-in session, once its lists are loaded. */
    static ChatActivity startHub() throws Exception {
        session();
        ChatActivity hub = Host.start(ChatActivity.class, null);
        ListView chats = hub.findViewById(R.id.activeChatListView);
        assertTrue(Host.runUntil(() -> chats.getCount() > 0, 10000));
        return hub;
    }

    /** chat.php as the app calls it, in the agent's session. */
    static JSONObject chatPhp(String form) throws Exception {
        return new JSONObject(Host.server(PORTAL + "scripts/chat.php", "phpSessId=" + prefs().getString("SessionId", "") + "&source=eREZMobile&" + form));
    }

    /** The chat as the server now holds it, or null. */
    static JSONObject serverChat(int chatId) throws Exception {
        JSONArray chats = chatPhp("action=agentChatLoad&chatId=0").getJSONArray("chats");
        for (int i = 0; i < chats.length(); i++) if (chats.getJSONObject(i).getInt("chatId") == chatId) return chats.getJSONObject(i);
        return null;
    }

    /** The visitor's side of chat (the stand-in server's hooks). */
    static JSONObject visitor(String action, String form) throws Exception {
        return new JSONObject(Host.server(PORTAL + "visitor/" + action, form));
    }

    static String arrive(String name) throws Exception {
        return visitor("arrive", "agent_id=101&name=" + name.replace(' ', '+') + "&location=Boston&source=Ads").getString("sessionId");
    }

    static JSONObject stubAgent() {
        try {
            return new JSONObject(Host.server(PORTAL + "stub/agent", "agent_id=101"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a SweetAlert with this title to show and returns it. */
    static SweetAlertDialog awaitAlert(String title) {
        assertTrue("no alert " + title, Host.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof SweetAlertDialog && d.isShowing() && title.equals(((SweetAlertDialog) d).getTitleText());
        }, 10000));
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(Dialog d, int button) {
        d.findViewById(button).performClick();
        Host.settle(300);
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** A list row as the adapter renders it. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The user's swipe from Active Chats to Visitors. */
    static void swipeToVisitors(ChatActivity hub) {
        ViewPager pager = hub.findViewById(R.id.viewpager);
        assertTrue(pager.beginFakeDrag());
        pager.fakeDragBy(-pager.getWidth());
        pager.endFakeDrag();
        Host.settle(300);
    }

    static int iconOf(ChatActivity hub) {
        return shadowOf(hub.optionsMenu.findItem(R.id.dnd).getIcon()).getCreatedFromResId();
    }

    @Before
    @After
    public void clearProcessState() throws Exception {
        freshProcess();
    }

    @Test
    public void hubShowsBothTabsAndTurnsDoNotDisturbOn() throws Exception {
        ChatActivity hub = openHub();
        TabLayout tabs = hub.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Active Chats", tabs.getTabAt(0).getText().toString());
        assertEquals("Visitors", tabs.getTabAt(1).getText().toString());
        assertFalse(((UILApplication) hub.getApplication()).getVisitorsShowing());

        ViewPager pager = hub.findViewById(R.id.viewpager);
        swipeToVisitors(hub);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, tabs.getSelectedTabPosition());
        assertTrue(((UILApplication) hub.getApplication()).getVisitorsShowing());
        assertEquals(2, ((ListView) hub.findViewById(R.id.visitorChatListView)).getCount());
        tabs.getTabAt(0).select();
        Host.settle(300);
        assertEquals(0, pager.getCurrentItem());

        assertEquals(R.mipmap.dnd_off, iconOf(hub));
        shadowOf(hub).clickMenuItem(R.id.dnd);
        SweetAlertDialog ask = awaitAlert("Do Not Disturb");
        assertTrue(ask.getContentText().startsWith("You are about to enable Do Not Disturb mode."));
        press(ask, R.id.confirm_button);
        assertTrue(Host.runUntil(() -> prefs().getBoolean("Dnd", false), 5000));
        assertTrue(stubAgent().getBoolean("dnd"));
        Host.settle(300);
        assertEquals(R.mipmap.dnd_on, iconOf(hub));
    }

    @Test
    public void doNotDisturbFollowsTheServerAndKeepsItsStateOnCancelOrFailure() throws Exception {
        ChatActivity hub = startHub();
        // Switched on elsewhere (the web portal): the next load brings the server's state.
        chatPhp("action=agentChatSetMobileDnd&mobileChatDnd=1");
        DataManager.agentChatLoad(hub, 0);
        assertTrue(Host.runUntil(() -> prefs().getBoolean("Dnd", false), 5000));
        Host.settle(300);
        assertEquals(R.mipmap.dnd_on, iconOf(hub));

        // Cancel leaves it on.
        shadowOf(hub).clickMenuItem(R.id.dnd);
        SweetAlertDialog ask = awaitAlert("Do Not Disturb");
        assertTrue(ask.getContentText().startsWith("You are currently in Do Not Disturb mode."));
        press(ask, R.id.cancel_button);
        assertFalse(ask.isShowing());
        assertTrue(stubAgent().getBoolean("dnd"));

        // The server refuses (the session ended): a Retry dialog, and nothing changes.
        String sid = prefs().getString("SessionId", "");
        prefs().edit().putString("SessionId", "expired").commit();
        shadowOf(hub).clickMenuItem(R.id.dnd);
        press(awaitAlert("Do Not Disturb"), R.id.confirm_button);
        SweetAlertDialog failed = awaitAlert("Connectivity Failure");
        assertEquals("Retry", failed.getConfirmText());
        assertTrue(prefs().getBoolean("Dnd", false));

        // Retry once the session is back turns it off.
        prefs().edit().putString("SessionId", sid).commit();
        press(failed, R.id.confirm_button);
        assertTrue(Host.runUntil(() -> !prefs().getBoolean("Dnd", true), 5000));
        assertFalse(stubAgent().getBoolean("dnd"));
    }
}
