/*
 * Shows one chat's messages to an agent and lets them send replies, with most state changes
 * arriving as local broadcasts instead of return values. onCreate reads the chat id, status and
 * client name from the launching Intent and records the id on the application object. It then
 * either fills the list from the Intent's JSON message array or, when opened from a push
 * notification, asks DataManager to load the chat. Sending adds a placeholder "update" row, calls
 * DataManager and disables the send button until a refresh, failure or enable broadcast turns it
 * back on. checkChatStatus decides from DataManager.chatItems and the local chatStatus whether
 * input and the close-chat menu item are enabled, and the receivers are registered in onResume and
 * unregistered in onPause.
 */
package com.lorrotia.erezmobile;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses menu, actionBar, prefs and editor without declaring them, so they come from BaseActivity.
 */
public class ClientChat extends BaseActivity {
    /**
     * Handles "refreshListView". It re-enables send, parses the "chatData" extra as a JSON array
     * of chats, and for the entry whose chatId matches this screen replaces chatStatus and the
     * whole message list. Any parse error is swallowed, so a bad payload leaves the list unchanged
     * but still runs the status check below.
     */
    private BroadcastReceiver refreshListView = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            mButtonSend.setEnabled(true);
            try {
                JSONArray chatItems = new JSONArray(intent.getStringExtra("chatData"));

                for (int i = 0; i < chatItems.length(); i++) {
                    JSONObject chat = chatItems.getJSONObject(i);
                    // chatId is -1 when the launching Intent had no id, so then no entry matches
                    // and only the status check runs.
                    if (chat.getInt("chatId") == chatId) {
                        chatStatus = chat.getString("chatStatus");

                        // The "messages" value is read as a string and parsed again, then wrapped
                        // under a "messages" key because populateMessages reads that key.
                        messagesArr = new JSONArray(chat.getString("messages"));
                        messagesObj = new JSONObject();
                        messagesObj.put("messages", messagesArr);

                        // populateMessages clears the adapter first, so any placeholder row added
                        // by a pending send disappears here.
                        populateMessages(messagesObj);
                    }
                }
            } catch (Exception ignored) {
            }

            // Runs after the loop so the input state follows the newest chatStatus, including when
            // parsing failed part way.
            checkChatStatus();

            // Re-register so further refresh broadcasts keep being received
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(refreshListView);
            LocalBroadcastManager.getInstance(ctx).registerReceiver(refreshListView,
                    new IntentFilter("refreshListView"));
        }
    };
    /**
     * Handles "agentEndingChat". It hides the keyboard and leaves the screen by the same routes as
     * onBackPressed, then stops listening for end events until the next onResume registers it
     * again.
     */
    private BroadcastReceiver agentEndingChat = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            InputMethodManager iMm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            iMm.hideSoftInputFromWindow(mEditTextMessage.getWindowToken(), 0);
            overridePendingTransition(0, 0);

            // Opened from a notification as the first activity of its task, there is no earlier
            // screen to return to, so the app is restarted either by auto-login with the stored
            // AuthToken or, offline, by OfflineActivity with whichActivity set to "home".
            if (fromPushNotification && isTaskRoot()) {
                if (connectivity.amOnline()) {
                    AutoLogin autoLogin = new AutoLogin();
                    autoLogin.fromSplashScreen = true;
                    autoLogin.autoLogin(prefs.getString("AuthToken", ""));
                } else {
                    Intent offlineIntent = new Intent(ClientChat.this, OfflineActivity.class);
                    offlineIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    editor.putString("whichActivity", "home");
                    editor.apply();
                    startActivity(offlineIntent);
                    finish();
                }
            } else {
                // Otherwise start ChatActivity and close this screen.
                Intent intent1 = new Intent(ctx, ChatActivity.class);
                startActivity(intent1);
                finish();
            }

            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(agentEndingChat);
        }
    };
    /**
     * Handles "sendChatMessageFailed". It restores the composer with the text that was being sent,
     * removes the placeholder row and offers Retry or Cancel in a dialog.
     */
    private BroadcastReceiver sendChatMessageFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            mButtonSend.setEnabled(true);
            mEditTextMessage.setEnabled(true);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // currentMsg still holds the text from the last send click, so the user does not have
            // to retype it.
            mEditTextMessage.setText(currentMsg);
            // chatMessage refers to the most recent placeholder row added in sendBtnPressed.
            mAdapter.remove(chatMessage);

            // The dialog is built on the static instance, which onCreate set to the current
            // activity.
            final SweetAlertDialog dialog = new SweetAlertDialog(ClientChat.getInstance(), SweetAlertDialog.ERROR_TYPE);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialog.setTitleText("Message Send Failure");
            dialog.setContentText("Check your internet connection and try again.");
            dialog.setCancelable(true);
            dialog.setCancelText("Cancel");
            dialog.setConfirmText("Retry");
            dialog.showCancelButton(true);
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog SD) {
                    dialog.dismiss();
                    // Retry simulates a tap on send. That rereads the restored text and goes
                    // through sendBtnPressed again, which adds a new placeholder.
                    mButtonSend.performClick();
                }
            });

            // Cancel leaves the restored text in the box and unlocks input so it can be edited and
            // sent later.
            dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog SD) {
                    dialog.dismiss();
                    mAdapter.remove(chatMessage);
                    mButtonSend.setEnabled(true);
                    mEditTextMessage.setEnabled(true);
                }
            });

            dialog.show();

            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(sendChatMessageFailed);
            LocalBroadcastManager.getInstance(ctx).registerReceiver(sendChatMessageFailed,
                    new IntentFilter("sendChatMessageFailed"));
        }
    };
    /**
     * Handles "enableEditText". It unlocks and focuses the message box, asks for the keyboard and
     * re-enables the close-chat item. It unregisters itself, so it acts at most once per onResume
     * registration.
     */
    private BroadcastReceiver enableEditText = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            mEditTextMessage.setEnabled(true);
            mEditTextMessage.requestFocus();
            mButtonSend.setEnabled(true);
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(enableEditText);
            disableCloseChatOption = false;
            // invalidateOptionsMenu makes the menu be prepared again, where disableCloseChatOption
            // is read.
            invalidateOptionsMenu();
        }
    };
    /**
     * Handles "loadChatFailed". It drops the placeholder row, keeps send disabled and allows the
     * chat to be closed, then re-registers itself.
     */
    private BroadcastReceiver loadChatFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            mAdapter.remove(chatMessage);
            mButtonSend.setEnabled(false);
            disableCloseChatOption = false;
            invalidateOptionsMenu();

            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(loadChatFailed);
            LocalBroadcastManager.getInstance(ctx).registerReceiver(loadChatFailed,
                    new IntentFilter("loadChatFailed"));
        }
    };
    /**
     * Handles "disableEditText". It locks the message box and send button and disables the
     * close-chat item, then unregisters itself like enableEditText.
     */
    private BroadcastReceiver disableEditText = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            mEditTextMessage.setEnabled(false);
            mButtonSend.setEnabled(false);

            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(disableEditText);

            disableCloseChatOption = true;
            invalidateOptionsMenu();
        }
    };
    /**
     * Status string from the launching Intent or from a refresh broadcast. checkChatStatus
     * compares it with "active".
     */
    String chatStatus;
    /**
     * Chat id from the Intent extra, or -1 if absent. It is matched against the "chatId" field of
     * chat JSON objects.
     */
    Integer chatId;
    /**
     * disableCloseChatOption controls whether the close-chat menu item is enabled.
     * fromPushNotification selects both the load path in onCreate and the exit route.
     */
    Boolean disableCloseChatOption, fromPushNotification, beginVisitorChat;
    /**
     * The latest placeholder row shown while a send or load is pending. The failure receivers
     * remove it.
     */
    ChatMessage chatMessage;
    String mArr;
    private ArrayList<ChatMessage> messages;
    /**
     * Backing list handed to the adapter in onCreate.
     */
    private ArrayList<ChatMessage> aMessage;
    private ChatMessageAdapter mAdapter;
    private JSONArray messagesArr;
    private Button mButtonSend;
    private EditText mEditTextMessage;
    private ListView mListView;
    InputMethodManager imm;
    private JSONObject messagesObj;
    /**
     * Text of the last send attempt, kept so it can be put back after a failure.
     */
    private String currentMsg;
    Connectivity connectivity;
    /**
     * The last created ClientChat, returned by getInstance. onDestroy clears it only while it
     * still points at the activity being destroyed.
     */
    static ClientChat instance;

    public static ClientChat getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        overridePendingTransition(0, 0);
        UILApplication.setSelectedIndex(9);
        setContentView(R.layout.activity_client_chat);
        connectivity = new Connectivity(getApplicationContext());
        // Disable the sliding menu swipe gesture on this screen
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        Intent intent = getIntent();

        final LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mCustomView = mInflater.inflate(R.layout.actionbar_logo, null);

        ImageView logo = mCustomView.findViewById(R.id.actionBarLogo);
        logo.setVisibility(View.GONE);
        mCustomView.invalidate();

        TextView mTitleTextView = mCustomView.findViewById(R.id.action_bar_title);
        chatStatus = intent.getStringExtra("chatStatus");
        disableCloseChatOption = false;
        mTitleTextView.setText(intent.getStringExtra("clientName"));
        // -1 when the extra is missing.
        chatId = intent.getIntExtra("chatId", -1);


        UILApplication application = ((UILApplication) this.getApplication());
        // Records the open chat id on the application object.
        application.setCurrentChatId(chatId);

        System.out.println("CLIENT CHAT ID = " + application.getCurrentChatId());

        fromPushNotification = intent.getBooleanExtra("fromPushNotification", false);
        beginVisitorChat = intent.getBooleanExtra("beginVisitorChat", false);

        actionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        actionBar.setDisplayHomeAsUpEnabled(true);

        mListView = findViewById(R.id.listView);
        // TRANSCRIPT_MODE_ALWAYS_SCROLL keeps the list at the bottom whenever items are added.
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mButtonSend = findViewById(R.id.btn_send);
        mEditTextMessage = findViewById(R.id.et_message);
        // Input starts locked. checkChatStatus below or a later broadcast unlocks it.
        mEditTextMessage.setEnabled(false);
        mButtonSend.setEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only those for this chat.
        notificationManager.cancelAll();

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditTextMessage.getWindowToken(), 0);

        // Runs before the adapter exists. It touches only the input views and the menu flag, not
        // the adapter.
        checkChatStatus();

        aMessage = new ArrayList<>();
        mAdapter = new ChatMessageAdapter(this, aMessage);
        mListView.setAdapter(mAdapter);

        // Every data change moves the selection to the last row, so new messages and placeholders
        // stay in view.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                mListView.setSelection(mAdapter.getCount() - 1);
            }
        });

        // Placeholder row of type "update" shown until messages are loaded. populateMessages
        // clears it.
        chatMessage = new ChatMessage();
        chatMessage.setType("update");
        mAdapter.add(chatMessage);

        mButtonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentMsg = mEditTextMessage.getText().toString();
                // Empty text ends the click here, so blank messages are never sent.
                if (TextUtils.isEmpty(currentMsg)) {
                    return;
                }

                sendBtnPressed(currentMsg);

                // The box is cleared only when online. Offline, sendBtnPressed shows a retry
                // dialog and the text stays.
                if (connectivity.amOnline()) {
                    mEditTextMessage.setText("");
                }
            }
        });

        // Opened normally, the caller passes the messages as a JSON array string in "msgArr".
        // Opened from a notification, the chat is fetched through DataManager.agentChatLoad
        // instead.
        if (!fromPushNotification) {
            mArr = intent.getStringExtra("msgArr");

            try {
                messagesArr = new JSONArray(mArr);
                messagesObj = new JSONObject();
                messagesObj.put("messages", messagesArr);
                populateMessages(messagesObj);

                // The messages are marked seen only after the list was filled from the Intent. A
                // parse error skips this call.
                DataManager.agentChatMarkMessagesSeen(chatId);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            DataManager.agentChatLoad(this, chatId);
        }
    }

    /**
     * Replaces the whole list with ChatMessage.fromJson of resp's "messages" array. If that key is
     * missing or not an array, the current rows stay, including any placeholder.
     */
    private void populateMessages(JSONObject resp) {
        try {
            messages = ChatMessage.fromJson(resp.getJSONArray("messages"));
            mAdapter.clear();
            mAdapter.addAll(messages);
            // invalidateViews redraws the visible rows. notifyDataSetChanged also fires the
            // observer that scrolls to the end.
            mListView.invalidateViews();
            mAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Online, it adds a placeholder row, asks DataManager to send m, and disables send until a
     * broadcast re-enables it. Offline, it keeps the text and shows a Retry/Cancel dialog without
     * touching the list.
     */
    private void sendBtnPressed(String m) {
        if (connectivity.amOnline()) {
            chatMessage = new ChatMessage();
            chatMessage.setType("update");
            mAdapter.add(chatMessage);

            DataManager.agentChatSendMessage(this, chatId, m);
            mButtonSend.setEnabled(false);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // The caller clears the box only when online, so this puts back the same text before
            // the dialog opens.
            mEditTextMessage.setText(currentMsg);

            final SweetAlertDialog dialog = new SweetAlertDialog(ClientChat.getInstance(), SweetAlertDialog.ERROR_TYPE);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialog.setTitleText("Message Send Failure");
            dialog.setContentText("Check your internet connection and try again.");
            dialog.setCancelable(true);
            dialog.setCancelText("Cancel");
            dialog.setConfirmText("Retry");
            dialog.showCancelButton(true);
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog SD) {
                    dialog.dismiss();
                    // Retry goes through the send button's click handler again, which reads the
                    // box and rechecks connectivity.
                    mButtonSend.performClick();
                }
            });

            dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog SD) {
                    dialog.dismiss();
                    // Cancel just closes the dialog and leaves the unsent text in the box.
                    mEditTextMessage.setFocusable(true);
                }
            });

            dialog.show();
        }
    }

    /**
     * Applies disableCloseChatOption each time the menu is prepared, which invalidateOptionsMenu
     * triggers from the receivers and checkChatStatus.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (disableCloseChatOption) {
            MenuItem mCloseItem = menu.findItem(R.id.action_settings);
            mCloseItem.setEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The flag is also checked here because the menu may be created after a receiver or
        // checkChatStatus has already set it.
        getMenuInflater().inflate(R.menu.menu_chat, menu);

        if (disableCloseChatOption) {
            MenuItem mCloseItem = menu.findItem(R.id.action_settings);
            mCloseItem.setEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // action_settings is the close-chat item. It asks DataManager to end this chat and
        // consumes the selection.
        if (id == R.id.action_settings) {
            DataManager.agentChatEnd(this, chatId, "false", false);
            return true;
        } else if (id == android.R.id.home) {
            InputMethodManager iMm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            iMm.hideSoftInputFromWindow(mEditTextMessage.getWindowToken(), 0);
            overridePendingTransition(0, 0);

            if (fromPushNotification && isTaskRoot()) {
                if (connectivity.amOnline()) {
                    AutoLogin autoLogin = new AutoLogin();
                    autoLogin.fromSplashScreen = true;
                    autoLogin.autoLogin(prefs.getString("AuthToken", ""));
                } else {
                    Intent intent = new Intent(ClientChat.this, OfflineActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    editor.putString("whichActivity", "home");
                    editor.apply();
                    startActivity(intent);
                    finish();
                }
            } else {
                finish();
                overridePendingTransition(0, 0);
                Intent intent = new Intent(this, ChatActivity.class);
                startActivityForResult(intent, 1);
            }

        }

        // Also reached for the home item, after its navigation has already been started.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back does not use the default behaviour. It replaces this screen with ChatActivity, or, as
     * the task root from a notification, restarts through auto-login or OfflineActivity.
     */
    @Override
    public void onBackPressed() {
        InputMethodManager iMm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        iMm.hideSoftInputFromWindow(mEditTextMessage.getWindowToken(), 0);
        overridePendingTransition(0, 0);

        if (fromPushNotification && isTaskRoot()) {
            if (connectivity.amOnline()) {
                AutoLogin autoLogin = new AutoLogin();
                autoLogin.fromSplashScreen = true;
                autoLogin.autoLogin(prefs.getString("AuthToken", ""));
            } else {
                Intent intent = new Intent(ClientChat.this, OfflineActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                editor.putString("whichActivity", "home");
                editor.apply();
                startActivity(intent);
                finish();
            }
        } else {
            Intent intent = new Intent(this, ChatActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * When DataManager.chatItems has entries, it sets input and the close-chat flag from this
     * chat's entry there, otherwise from the local chatStatus. In the shared list, "active"
     * unlocks; "ended" or "request" unlock only if local chatStatus is "active" and otherwise lock
     * and hide the keyboard; any other status locks. For example, shared "ended" with local
     * "active" keeps input open. Any exception is swallowed, leaving the views as they were.
     */
    private void checkChatStatus() {
        try {
            if (DataManager.chatItems != null && DataManager.chatItems.length() > 0) {
                for (int i = 0; i < DataManager.chatItems.length(); i++) {
                    JSONObject obj = DataManager.chatItems.getJSONObject(i);
                    // chatId.equals boxes the int from JSON, so the ids compare by value.
                    if (chatId.equals(obj.getInt("chatId"))) {
                        if (obj.getString("chatStatus").equals("active")) {
                            mEditTextMessage.setEnabled(true);
                            mEditTextMessage.requestFocus();
                            mButtonSend.setEnabled(true);
                            disableCloseChatOption = false;
                        } else if (obj.getString("chatStatus").equals("ended") ||
                                obj.getString("chatStatus").equals("request")) {
                            // The local status wins over the shared list here, so a chat the
                            // screen still treats as "active" is not locked early.
                            if (chatStatus.equals("active")) {
                                mEditTextMessage.setEnabled(true);
                                mEditTextMessage.requestFocus();
                                mButtonSend.setEnabled(true);
                                disableCloseChatOption = false;
                            } else {
                                mEditTextMessage.setEnabled(false);
                                mButtonSend.setEnabled(false);
                                InputMethodManager iMm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                iMm.hideSoftInputFromWindow(mEditTextMessage.getWindowToken(), 0);
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                disableCloseChatOption = true;
                            }

                        } else {
                            mEditTextMessage.setEnabled(false);
                            mButtonSend.setEnabled(false);
                            disableCloseChatOption = true;
                        }
                    }
                }
            } else if (chatStatus.equals("active")) {
                mEditTextMessage.setEnabled(true);
                mEditTextMessage.requestFocus();
                mButtonSend.setEnabled(true);
                disableCloseChatOption = false;
            } else {
                InputMethodManager iMm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                iMm.hideSoftInputFromWindow(mEditTextMessage.getWindowToken(), 0);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }

            overridePendingTransition(0, 0);
        } catch (Exception e1) {

        }

        // Placed outside the try, so the menu is refreshed even after an exception.
        invalidateOptionsMenu();
    }

    /**
     * Registers all six receivers. Several unregister themselves after one delivery, so this is
     * also where they become active again when the screen returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(sendChatMessageFailed,
                new IntentFilter("sendChatMessageFailed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshListView,
                new IntentFilter("refreshListView"));
        LocalBroadcastManager.getInstance(this).registerReceiver(agentEndingChat,
                new IntentFilter("agentEndingChat"));
        LocalBroadcastManager.getInstance(this).registerReceiver(enableEditText,
                new IntentFilter("enableEditText"));
        LocalBroadcastManager.getInstance(this).registerReceiver(disableEditText,
                new IntentFilter("disableEditText"));
        LocalBroadcastManager.getInstance(this).registerReceiver(loadChatFailed,
                new IntentFilter("loadChatFailed"));
    }

    /**
     * Unregisters all six receivers, so broadcasts sent while paused are not handled by this
     * activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sendChatMessageFailed);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshListView);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(agentEndingChat);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disableEditText);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(enableEditText);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loadChatFailed);

        // Hides the keyboard only when the message box holds focus.
        if (mEditTextMessage.hasFocus()) {
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditTextMessage.getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A newer ClientChat may already have replaced this one.
        if (instance == this) instance = null;
    }
}
