/*
 * Receives Firebase push messages for the chat and task features and turns each one into a
 * launcher badge update, a status-bar notification, or an in-app refresh with a buzz and a sound.
 * onMessageReceived parses the nested "message" JSON into instance fields, stores the badge count
 * in the "userPrefs" preferences, and calls generateNotification unless the lead form is showing.
 * generateNotification takes the type as a parameter but reads chatId, name and message from those
 * fields, so it only sees correct values after the parse. It picks a path from the type and from
 * which chat screens UILApplication reports as visible. On Android 8.0 and later every posted
 * notification goes through showNotification; on older versions the locally built
 * NotificationCompat is posted directly under id 1000.
 */
package com.lorrotia.erezmobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import taskManager.activity.TaskActivity;

/**
 * Its fields are per-instance and are overwritten, not cleared, by each message. A value that a
 * payload fails to supply keeps whatever an earlier message left in the same instance, or null if
 * there was none.
 */
public class FireBaseMessagingService extends FirebaseMessagingService {
    /**
     * Resolved when the service object is constructed, so UILApplication.getAppContext() must
     * already return a context by then. prefs and editor refer to the same "userPrefs" file, so
     * after apply the value written through editor can be read back through prefs, as the badge
     * print below does.
     */
    SharedPreferences prefs = UILApplication.getAppContext().getSharedPreferences("userPrefs", MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    /**
     * Channel id given to the builders in generateNotification. showNotification shadows it with
     * its own local "channel-01", and only that method creates a channel.
     */
    String NOTIFICATION_CHANNEL_ID = "CP Channel";
    /**
     * Boxed, so a missing value stays null. chatId is compared with equals against
     * UILApplication's current chat id. badge is written to preferences through String.valueOf,
     * which turns null into the text "null".
     */
    Integer chatId, badge;
    /**
     * Filled from the payload's notificationType, alert and clientName. message becomes the
     * notification text, and for pastDueTasks it is parsed again as JSON.
     */
    String notification_type, name, message;

    public FireBaseMessagingService() {
    }

    /**
     * Only logs that a token arrived; the token itself is not logged, stored or sent anywhere
     * here.
     */
    @Override
    public void onNewToken(String token) {
        Log.e("NEW_TOKEN", "New token received");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The data payload is a flat string map. The useful content sits under its "message" key
        // as a JSON string, hence the two-step parse.
        Map<String, String> data = remoteMessage.getData();
        // JSONObject(Map) copies the string pairs, so every value, including the nested message,
        // arrives as a string.
        JSONObject object = new JSONObject(data);

        try {
            // Any failure here or in the reads below, such as a missing key or a non-numeric
            // chatId, jumps to the empty catch and leaves the later fields unchanged. For example,
            // a payload whose message lacks "chatId" updates the type, text and name, but badge
            // keeps its old value and the launcher badge is not touched.
            JSONObject messageObject = new JSONObject(object.getString("message"));
            System.out.println("JSON =" + object.toString());
            notification_type = messageObject.getString("notificationType");
            message = messageObject.getString("alert");
            name = messageObject.getString("clientName");
            // Android's org.json getInt also accepts a numeric string, so "42" and 42 both give
            // 42.
            chatId = messageObject.getInt("chatId");
            badge = messageObject.getInt("badge");

            // Sets the launcher icon badge to the server's count. It is reached only when all five
            // reads above succeed.
            ShortcutBadger.applyCount(getApplicationContext(), badge);

        } catch (Exception e) {
            // nothing
        }
        // Runs even after a failed parse. On a first message that never set badge, the string
        // "null" is stored under badge_count.
        editor.putString("badge_count", String.valueOf(badge));
        editor.apply();

        // Debug output of the parsed fields, the DND flag and whether an AuthToken key exists; the
        // token value is not printed.
        System.out.println("message = " + message);
        System.out.println("notificationType = " + notification_type);
        System.out.println("clientName = " + name);
        System.out.println("chatId = " + chatId);
        System.out.println("badgeCount = " + badge);
        System.out.println("BADGE COUNT = " + prefs.getString("badge_count", "null"));
        Log.d("DND = ", String.valueOf(prefs.getBoolean("Dnd", false)));
        Log.d("AUTH = ", String.valueOf(prefs.contains("AuthToken")));

        // Check to see if the lead form activity is in view
        // If that's the case, we don't want notifications to show
        if (!UILApplication.isLeadFormVisible()) {
            // Passes the application context, so the notification manager and strings come from
            // the app rather than this service.
            generateNotification(UILApplication.getAppContext(), notification_type);
        }
    }

    /**
     * Chooses between a silent in-screen refresh, a buzz with the default sound, and a tappable
     * notification. chatClientMessage is handled by the if-block and every other type goes through
     * the switch. Within each type the choice depends on UILApplication's visibility flags for
     * ClientChat and ChatActivity, which are checked in that order.
     */
    private void generateNotification(Context context, String notification_type) {

        // The cast holds only while the app's Application class is UILApplication, which supplies
        // the visibility getters used below.
        UILApplication uilApplication = (UILApplication) getApplication();
        // Becomes the notification time through setWhen on the pre-8.0 path.
        long timeId = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Truncating nanoTime to int gives a request code that changes between calls. Each
        // getActivity call therefore yields its own PendingIntent instead of matching an earlier
        // one with the same target.
        int requestID = (int) System.nanoTime();
        NotificationCompat.Builder builder;
        // Starts empty, so the msgArr extra is "[]" rather than missing if the single entry below
        // cannot be built.
        JSONArray msgArr = new JSONArray();
        // The app name is the title of every notification posted from this method.
        String appName = context.getString(R.string.app_name);

        // Intents
        Intent guiIntent;
        PendingIntent pendingIntent;

        // The null check must come first, because equals on a null type would throw. The else
        // branch turns null into the text "null", which matches no case.
        if (notification_type != null && notification_type.equals("chatClientMessage")) {
            // The message belongs to the conversation already open in ClientChat. That
            // conversation is reloaded and the device gives a short buzz and plays the default
            // sound; no notification is posted.
            if (uilApplication.getClientChatVisible() && uilApplication.getCurrentChatId().equals(chatId)) {
                // Reloads with the real chatId, whereas the join and leave paths pass 0 for the
                // open ClientChat.
                DataManager.agentChatLoad(ClientChat.getInstance(), chatId);

                // VibrationEffect exists from API 26. Older devices use the 150 ms vibrate(long)
                // overload instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(150,VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(150);
                }

                // Lookup and playback are wrapped, so a missing or unplayable default sound only
                // prints a stack trace and the handler still finishes.
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                try {
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    r.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (uilApplication.getChatActivityVisible()) {

                // ChatActivity is in front. If getVisitorsShowing is true, a notification that
                // opens ClientChat is posted. Otherwise ChatActivity's data is reloaded, and the
                // device buzzes and plays the default sound.
                if (uilApplication.getVisitorsShowing()) {

                    guiIntent = new Intent(context, ClientChat.class);
                    // CLEAR_TOP brings an existing ClientChat forward and drops anything above it.
                    // NEW_TASK allows the start from outside an activity context.
                    guiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Create Spoof message
                    try {
                        // Builds a one-entry message list of type "update" with the agent's first
                        // name, an all-zero timestamp and empty text. It is sent in the msgArr
                        // extra next to chatId and clientName.
                        JSONObject obj = new JSONObject();
                        // Reset before the puts, so a JSONException partway through leaves an
                        // empty array rather than a half-built entry.
                        msgArr = new JSONArray();
                        obj.put("type", "update");
                        obj.put("name", prefs.getString("agentFirstName", ""));
                        obj.put("created", "0000-00-00 00:00:00");
                        obj.put("message", "");
                        msgArr.put(obj);
                    } catch (Exception e) {
                        // nothing
                    }

                    // fromPushNotification marks the launch as coming from a notification. chatId
                    // goes in as a boxed Integer.
                    guiIntent.putExtra("fromPushNotification", true);
                    guiIntent.putExtra("chatId", chatId);
                    guiIntent.putExtra("clientName", name);
                    // msgArr travels as a JSON string, so the receiving screen has to parse it
                    // back into an array.
                    guiIntent.putExtra("msgArr", msgArr.toString());

                    // This PendingIntent is attached to the builder that is posted on the pre-8.0
                    // path.
                    pendingIntent = PendingIntent.getActivity(context, requestID, guiIntent, 0);

                    // The channel id only matters from 8.0 on. Before 8.0 the priority, sound and
                    // vibrate settings on this builder decide how the notification behaves.
                    builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

                    builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    builder.setAutoCancel(true);
                    builder.setContentTitle(appName);
                    builder.setContentText(message);
                    builder.setSmallIcon(R.mipmap.notification_icon);
                    builder.setChannelId(NOTIFICATION_CHANNEL_ID);
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    // The pattern is in milliseconds: wait 1000, buzz 1000, pause 1000, buzz 1000,
                    // pause 1000.
                    builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                    builder.setContentIntent(pendingIntent);
                    builder.setOngoing(false);
                    builder.setWhen(timeId);

                    // From 8.0 on, showNotification posts its own notification under id 1 on its
                    // own channel, using the raw guiIntent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        showNotification(appName, message, guiIntent);
                    } else {
                        // Every pre-8.0 post in this method uses id 1000. Two chat messages in a
                        // row therefore leave only the newer text showing.
                        notificationManager.notify(1000, builder.build());
                    }
                } else {
                    // ChatActivity is in front with its visitors list hidden. Its data is reloaded
                    // with id 0, then the device buzzes and plays the default sound instead of
                    // posting a notification.
                    DataManager.agentChatLoad(ChatActivity.getInstance(), 0);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(150,VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(150);
                    }

                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    try {
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                        r.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Start Chat Activity
                guiIntent = new Intent(context, ClientChat.class);
                // No chat screen is visible. The same ClientChat intent, single update entry and
                // notification are built as in the visitors-showing case.
                guiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Create Spoof message
                try {
                    JSONObject obj = new JSONObject();
                    msgArr = new JSONArray();
                    obj.put("type", "update");
                    obj.put("name", prefs.getString("agentFirstName", ""));
                    obj.put("created", "0000-00-00 00:00:00");
                    obj.put("message", "");
                    msgArr.put(obj);
                } catch (Exception e) {
                    // nothing
                }

                guiIntent.putExtra("fromPushNotification", true);
                guiIntent.putExtra("chatId", chatId);
                guiIntent.putExtra("clientName", name);
                guiIntent.putExtra("msgArr", msgArr.toString());

                pendingIntent = PendingIntent.getActivity(context, requestID, guiIntent, 0);

                builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

                builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setAutoCancel(true);
                builder.setContentTitle(appName);
                builder.setContentText(message);
                builder.setSmallIcon(R.mipmap.notification_icon);
                builder.setChannelId(NOTIFICATION_CHANNEL_ID);
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                builder.setContentIntent(pendingIntent);
                builder.setOngoing(false);
                builder.setWhen(timeId);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    showNotification(appName, message, guiIntent);
                } else {
                    notificationManager.notify(1000, builder.build());
                }

            }
        } else {

            // Types not listed, and a payload without one, hit default and produce nothing.
            switch (String.valueOf(notification_type)) {
                // A new chat request. If neither chat screen is showing, the notification opens
                // ChatActivity and carries chatId and clientName.
                case "chatRequest":

                    // Both visibility flags must be false for the targeted notification. If either
                    // chat screen is showing, the else path runs.
                    if (!uilApplication.getClientChatVisible() && !uilApplication.getChatActivityVisible()) {

                        guiIntent = new Intent(context, ChatActivity.class);
                        // NO_HISTORY keeps the ChatActivity opened from this notification out of
                        // the back stack once the user leaves it.
                        guiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);

                        guiIntent.putExtra("fromPushNotification", true);
                        guiIntent.putExtra("chatId", chatId);
                        guiIntent.putExtra("clientName", name);

                        pendingIntent = PendingIntent.getActivity(context, requestID, guiIntent, 0);

                        builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

                        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                        builder.setAutoCancel(true); // When the user taps on this notification (launches the intent)
                        builder.setContentTitle(appName);
                        builder.setContentText(message);
                        builder.setSmallIcon(R.mipmap.notification_icon);
                        builder.setChannelId(NOTIFICATION_CHANNEL_ID);
                        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                        builder.setContentIntent(pendingIntent);
                        builder.setOngoing(false); // Makes the notification swipeable
                        builder.setWhen(timeId);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            showNotification(appName, message, guiIntent);
                        } else {
                            notificationManager.notify(1000, builder.build());
                        }

                    } else {
                        // A chat screen is in view. The chat is reloaded with id 0 on the screen in
                        // front and a notification is still posted, but its intent names no
                        // activity and carries only the extras.
                        DataManager.agentChatLoad(UILApplication.getCurrentActivity(), 0);

                        guiIntent = new Intent();

                        guiIntent.putExtra("fromPushNotification", true);
                        guiIntent.putExtra("chatId", chatId);
                        guiIntent.putExtra("clientName", name);

                        // Uses immutableFlag(), whereas the intents in this method that name an
                        // activity pass 0.
                        pendingIntent = PendingIntent.getActivity(context, requestID, guiIntent, immutableFlag());

                        builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

                        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                        builder.setAutoCancel(true);
                        builder.setContentTitle(appName);
                        builder.setContentText(message);
                        builder.setSmallIcon(R.mipmap.notification_icon);
                        builder.setChannelId(NOTIFICATION_CHANNEL_ID);
                        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                        builder.setContentIntent(pendingIntent);
                        builder.setOngoing(false);
                        builder.setWhen(timeId);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            showNotification(appName, message, guiIntent);
                        } else {
                            notificationManager.notify(1000, builder.build());
                        }

                    }
                    break;
                // Same screen test and layout as chatRequest, but the ChatActivity intent carries
                // no extras, so the opened screen gets no chatId or clientName.
                case "chatRequestFailure":

                    if (!uilApplication.getClientChatVisible() && !uilApplication.getChatActivityVisible()) {
                        guiIntent = new Intent(context, ChatActivity.class);
                        guiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);

                        pendingIntent = PendingIntent.getActivity(context, requestID, guiIntent, 0);

                        builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

                        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                        builder.setAutoCancel(true); // When the user taps on this notification (launches the intent)
                        builder.setContentTitle(appName);
                        builder.setContentText(message);
                        builder.setSmallIcon(R.mipmap.notification_icon);
                        builder.setChannelId(NOTIFICATION_CHANNEL_ID);
                        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                        builder.setContentIntent(pendingIntent);
                        builder.setOngoing(false); // Makes the notification swipeable
                        builder.setWhen(timeId);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            showNotification(appName, message, guiIntent);
                        } else {
                            notificationManager.notify(1000, builder.build());
                        }
                    } else {
                        // Whichever activity UILApplication reports as current is reloaded with id
                        // 0 before the notification is posted.
                        DataManager.agentChatLoad(UILApplication.getCurrentActivity(), 0);

                        guiIntent = new Intent();

                        pendingIntent = PendingIntent.getActivity(context, requestID, guiIntent, immutableFlag());

                        builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

                        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                        builder.setAutoCancel(true);
                        builder.setContentTitle(appName);
                        builder.setContentText(message);
                        builder.setSmallIcon(R.mipmap.notification_icon);
                        builder.setChannelId(NOTIFICATION_CHANNEL_ID);
                        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                        builder.setContentIntent(pendingIntent);
                        builder.setOngoing(false);
                        builder.setWhen(timeId);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            showNotification(appName, message, guiIntent);
                        } else {
                            notificationManager.notify(1000, builder.build());
                        }

                    }
                    break;
                // Handled exactly like chatRequestFailure; only the text taken from the payload
                // differs.
                case "chatRequestAcceptFailure":

                    if (!uilApplication.getClientChatVisible() && !uilApplication.getChatActivityVisible()) {
                        guiIntent = new Intent(context, ChatActivity.class);
                        guiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);

                        pendingIntent = PendingIntent.getActivity(context, requestID, guiIntent, 0);

                        builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

                        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                        builder.setAutoCancel(true); // when the user taps on this notification (launches the intent)
                        builder.setContentTitle(appName);
                        builder.setContentText(message);
                        builder.setSmallIcon(R.mipmap.notification_icon);
                        builder.setChannelId(NOTIFICATION_CHANNEL_ID);
                        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                        builder.setContentIntent(pendingIntent);
                        builder.setOngoing(false); // makes the notification swipeable
                        builder.setWhen(timeId);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            showNotification(appName, message, guiIntent);
                        } else {
                            notificationManager.notify(1000, builder.build());
                        }

                    } else {
                        DataManager.agentChatLoad(UILApplication.getCurrentActivity(), 0);

                        guiIntent = new Intent();

                        pendingIntent = PendingIntent.getActivity(context, requestID, guiIntent, immutableFlag());

                        builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

                        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                        builder.setAutoCancel(true); // When the user taps on this notification (launches the intent)
                        builder.setContentTitle(appName);
                        builder.setContentText(message);
                        builder.setSmallIcon(R.mipmap.notification_icon);
                        builder.setChannelId(NOTIFICATION_CHANNEL_ID);
                        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                        builder.setContentIntent(pendingIntent);
                        builder.setOngoing(false); // Makes the notification swipeable
                        builder.setWhen(timeId);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            showNotification(appName, message, guiIntent);
                        } else {
                            notificationManager.notify(1000, builder.build());
                        }

                    }
                    break;
                // A client joined. The checks run in this order: the same conversation open in
                // ClientChat, then ChatActivity in front (split on the visitors list), then no
                // chat screen.
                case "chatClientJoin":
                    if (uilApplication.getClientChatVisible() && uilApplication.getCurrentChatId().equals(chatId)) {
                        // This branch reloads the open conversation and enables its input through
                        // enableEditText; it posts no notification.
                        DataManager.agentChatLoad(ClientChat.getInstance(), 0);

                        guiIntent = new Intent();

                        guiIntent.putExtra("fromPushNotification", true);
                        guiIntent.putExtra("chatId", chatId);
                        guiIntent.putExtra("message", message);

                        pendingIntent = PendingIntent.getActivity(context, requestID, guiIntent, immutableFlag());

                        builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

                        builder.setContentIntent(pendingIntent);

                        // Only the join and leave types send these broadcasts, and only when the
                        // matching conversation is the one open in ClientChat.
                        enableEditText();

                    } else if (uilApplication.getChatActivityVisible()) {

                        if (uilApplication.getVisitorsShowing()) {

                            // With the visitors list showing, the notification opens ClientChat
                            // for the joining client. It uses NO_HISTORY rather than the CLEAR_TOP
                            // used for chat messages.
                            guiIntent = new Intent(context, ClientChat.class);
                            guiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);

                            guiIntent.putExtra("fromPushNotification", true);
                            guiIntent.putExtra("chatId", chatId);
                            guiIntent.putExtra("clientName", name);

                            pendingIntent = PendingIntent.getActivity(context, requestID, guiIntent, 0);

                            builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

                            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                            builder.setAutoCancel(true);
                            builder.setContentTitle(appName);
                            builder.setContentText(message);
                            builder.setSmallIcon(R.mipmap.notification_icon);
                            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
                            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                            builder.setContentIntent(pendingIntent);
                            builder.setOngoing(false);
                            builder.setWhen(timeId);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                showNotification(appName, message, guiIntent);
                            } else {
                                notificationManager.notify(1000, builder.build());
                            }
                        } else {
                            // With the visitors list hidden, ChatActivity's data is reloaded with
                            // id 0 and a notification is posted whose intent names no activity.
                            DataManager.agentChatLoad(ChatActivity.getInstance(), 0);

                            guiIntent = new Intent();

                            pendingIntent = PendingIntent.getActivity(context, requestID, guiIntent, immutableFlag());

                            builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

                            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                            builder.setAutoCancel(true);
                            builder.setContentTitle(appName);
                            builder.setContentText(message);
                            builder.setSmallIcon(R.mipmap.notification_icon);
                            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
                            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                            builder.setContentIntent(pendingIntent);
                            builder.setOngoing(false);
                            builder.setWhen(timeId);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                showNotification(appName, message, guiIntent);
                            } else {
                                notificationManager.notify(1000, builder.build());
                            }
                        }
                    } else {
                        // Start Chat Activity
                        guiIntent = new Intent(context, ClientChat.class);
                        guiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);

                        guiIntent.putExtra("fromPushNotification", true);
                        guiIntent.putExtra("chatId", chatId);
                        guiIntent.putExtra("clientName", name);

                        pendingIntent = PendingIntent.getActivity(context, requestID, guiIntent, 0);

                        builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

                        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                        builder.setAutoCancel(true); // When the user taps on this notification (launches the intent)
                        builder.setContentTitle(appName);
                        builder.setContentText(message);
                        builder.setSmallIcon(R.mipmap.notification_icon);
                        builder.setChannelId(NOTIFICATION_CHANNEL_ID);
                        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                        builder.setContentIntent(pendingIntent);
                        builder.setOngoing(false); // Makes the notification swipeable
                        builder.setWhen(timeId);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            showNotification(appName, message, guiIntent);
                        } else {
                            notificationManager.notify(1000, builder.build());
                        }
                    }
                    break;
                // A client left. Same three-way order as chatClientJoin, but the intents that name
                // an activity here open ChatActivity, not ClientChat, and carry no clientName.
                case "chatClientLeave":

                    if (uilApplication.getClientChatVisible() && uilApplication.getCurrentChatId().equals(chatId)) {
                        DataManager.agentChatLoad(ClientChat.getInstance(), 0);

                        guiIntent = new Intent();

                        guiIntent.putExtra("fromPushNotification", true);
                        guiIntent.putExtra("chatId", chatId);

                        pendingIntent = PendingIntent.getActivity(context, requestID, guiIntent, immutableFlag());

                        builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

                        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                        builder.setAutoCancel(true);
                        builder.setContentTitle(appName);
                        builder.setContentText(message);
                        builder.setSmallIcon(R.mipmap.notification_icon);
                        builder.setChannelId(NOTIFICATION_CHANNEL_ID);
                        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                        builder.setContentIntent(pendingIntent);
                        builder.setOngoing(false);
                        builder.setWhen(timeId);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            showNotification(appName, message, guiIntent);
                        } else {
                            notificationManager.notify(1000, builder.build());
                        }
                        // Sent after the notification is posted, and only when the departing
                        // client's conversation is open, so ClientChat can disable its input.
                        disableEditText();

                    } else if (uilApplication.getChatActivityVisible()) {

                        if (uilApplication.getVisitorsShowing()) {
                            guiIntent = new Intent(context, ChatActivity.class);
                            guiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);

                            pendingIntent = PendingIntent.getActivity(context, requestID, guiIntent, 0);

                            builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

                            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                            builder.setAutoCancel(true);
                            builder.setContentTitle(appName);
                            builder.setContentText(message);
                            builder.setSmallIcon(R.mipmap.notification_icon);
                            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
                            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                            builder.setContentIntent(pendingIntent);
                            builder.setOngoing(false);
                            builder.setWhen(timeId);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                showNotification(appName, message, guiIntent);
                            } else {
                                notificationManager.notify(1000, builder.build());
                            }
                        } else {
                            // With the visitors list hidden, ChatActivity is reloaded with id 0.
                            // The posted intent names no activity but carries fromPushNotification
                            // and chatId.
                            DataManager.agentChatLoad(ChatActivity.getInstance(), 0);

                            guiIntent = new Intent();

                            guiIntent.putExtra("fromPushNotification", true);
                            guiIntent.putExtra("chatId", chatId);

                            pendingIntent = PendingIntent.getActivity(context, requestID, guiIntent, immutableFlag());

                            builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

                            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                            builder.setAutoCancel(true);
                            builder.setContentTitle(appName);
                            builder.setContentText(message);
                            builder.setSmallIcon(R.mipmap.notification_icon);
                            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
                            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                            builder.setContentIntent(pendingIntent);
                            builder.setOngoing(false);
                            builder.setWhen(timeId);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                showNotification(appName, message, guiIntent);
                            } else {
                                notificationManager.notify(1000, builder.build());
                            }
                        }
                    } else {
                        guiIntent = new Intent(context, ChatActivity.class);
                        guiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);

                        pendingIntent = PendingIntent.getActivity(context, requestID, guiIntent, 0);

                        builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

                        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                        builder.setAutoCancel(true); // When the user taps on this notification (launches the intent)
                        builder.setContentTitle(appName);
                        builder.setContentText(message);
                        builder.setSmallIcon(R.mipmap.notification_icon);
                        builder.setChannelId(NOTIFICATION_CHANNEL_ID);
                        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                        builder.setContentIntent(pendingIntent);
                        builder.setOngoing(false); // Makes the notification swipeable
                        builder.setWhen(timeId);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            showNotification(appName, message, guiIntent);
                        } else {
                            notificationManager.notify(1000, builder.build());
                        }
                    }
                    break;
                // Posted only while UILApplication.isInForeground is false. In the foreground this
                // type is dropped, with no reload or sound.
                case "pastDueTasks":
                    //ONLY DO "pastDueTasks" NOTIFICATION IF APP IS BACKGROUNDED.
                    if(!UILApplication.isInForeground) {
                        // Let's get our intent
                        String body = null;
                        // For this type the "alert" value is itself JSON holding a "body" field.
                        // If it is missing or does not parse, body stays null and the notification
                        // shows only the title.
                        try { if (message != null) body = new JSONObject(message).getString("body"); } catch (JSONException e1) { e1.printStackTrace(); }
                        // getPastDueIntent also sets DataManager flags, so they are already set
                        // when the notification is built, before any tap.
                        guiIntent = getPastDueIntent(context);

                        pendingIntent = PendingIntent.getActivity(context, requestID, guiIntent, 0);

                        builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

                        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                        builder.setAutoCancel(true); // When the user taps on this notification (launches the intent)
                        builder.setContentTitle(appName);
                        builder.setContentText(body);
                        builder.setSmallIcon(R.mipmap.notification_icon);
                        builder.setChannelId(NOTIFICATION_CHANNEL_ID);
                        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                        builder.setContentIntent(pendingIntent);
                        builder.setOngoing(false); // Makes the notification swipeable
                        builder.setWhen(timeId);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // showNotification receives body, not message, so the 8.0+ text
                            // matches the pre-8.0 text.
                            showNotification(appName, body, guiIntent);
                        } else {
                            notificationManager.notify(1000, builder.build());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Picks where a past-due tap goes: TaskActivity when BaseActivity reports a live instance,
     * otherwise Splash. Both routes carry the pastDueNotification extra and set
     * DataManager.pushToPastDueTasks; only the TaskActivity route sets goToTaskActivity.
     */
    private Intent getPastDueIntent(Context context) {
        Intent pastDueIntent;
        if(BaseActivity.getInstance() != null) {
            //IF an activity instance exists, jump to Task Activity
            pastDueIntent = new Intent (context, TaskActivity.class);
            DataManager.goToTaskActivity = true;
        } else {
            //ELSE go to the Splash (main) screen.
            pastDueIntent = new Intent (context, Splash.class);
        }
        // SINGLE_TOP reuses the target when it is already at the top of its task, instead of
        // stacking a second copy.
        pastDueIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The extra's key and value are the same string, so a reader only needs to test whether it
        // is present.
        pastDueIntent.putExtra ("pastDueNotification", "pastDueNotification");
        DataManager.pushToPastDueTasks = true;
        return pastDueIntent;
    }

    /**
     * Used for every notification on 8.0 and later. It ignores the builder the caller prepared,
     * builds its own on the "channel-01" channel, and wraps the caller's intent in a
     * TaskStackBuilder.
     */
    public void showNotification(String title, String text, Intent intent) {
        // Shadows the class field, so notifications from here land on "channel-01", not "CP
        // Channel".
        String NOTIFICATION_CHANNEL_ID = "channel-01";
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The following is for Android 8.0 and above only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Our "priority," going by Google's docs, is mapped to Importance. Therefore we use HIGH
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Channel Name", NotificationManager.IMPORTANCE_HIGH);
            // Runs on every post. Registering an id that already exists does not add a second
            // channel.
            notificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.notification_icon)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE).setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentTitle(title).setAutoCancel(true).setOngoing(false)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setContentText(text);
        // With only the one intent added, the tap starts just that activity, with no parent
        // screens built beneath it.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(intent);
        // The request code is always 0 and FLAG_UPDATE_CURRENT is set, so intents to the same
        // target share one PendingIntent whose extras are replaced by the newest call.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
        mBuilder.setContentIntent(resultPendingIntent);
        // Id 1 is fixed, so each post here replaces the previous one from this method and leaves
        // the pre-8.0 id 1000 alone.
        notificationManager.notify(1, mBuilder.build());
    }

    /**
     * FLAG_IMMUTABLE exists from API 23 (M). Below that, 0 is returned so the combined flags stay
     * valid on older devices.
     */
    private static int immutableFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }


    /*
        This function is used to send a broadcast to the LocalBroadcastManager that will allow the EditText in ClientChat to become enabled
    */
    private static void enableEditText() {
        // A receiver must register for this exact action string. LocalBroadcastManager delivers it
        // only inside this app's process.
        Intent intent = new Intent("enableEditText");
        LocalBroadcastManager.getInstance(UILApplication.getAppContext()).sendBroadcast(intent);
    }

    /*
        This function is used to send a broadcast to the LocalBroadcastManager that will allow the EditText in ClientChat to become disabled
    */
    private static void disableEditText() {
        // Delivered the same way as enableEditText, under the action "disableEditText".
        Intent intent = new Intent("disableEditText");
        LocalBroadcastManager.getInstance(UILApplication.getAppContext()).sendBroadcast(intent);
    }


}
