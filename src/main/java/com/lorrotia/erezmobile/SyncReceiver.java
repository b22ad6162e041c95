/*
 * Posts a reminder notification to sync data each time the receiver gets a broadcast, and tapping
 * it opens Splash. onReceive stores itself in the static instance field, loads the shared
 * preferences and builds a notification, then chooses by API level. Below O it posts that
 * notification. From O on it calls showNotification, which registers a channel and builds its own
 * notification with a TaskStackBuilder pending intent. Every system service comes from
 * UILApplication's context, which is set in that class's onCreate.
 */
package com.lorrotia.erezmobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class SyncReceiver extends BroadcastReceiver {

    /**
     * Holds the most recent receiver that handled a broadcast, and is null until onReceive first
     * runs.
     */
    private static SyncReceiver instance;
    String NOTIFICATION_CHANNEL_ID = "CP Channel";
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    public static SyncReceiver getInstance() {
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager mNM = (NotificationManager) UILApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        instance = this;
        prefs = UILApplication.getAppContext().getSharedPreferences(
                "userPrefs", Context.MODE_PRIVATE);
        editor = prefs.edit();

        NotificationCompat.Builder mBuilder;
        Intent resultIntent = new Intent(UILApplication.getAppContext(),Splash.class);
        // NO_HISTORY keeps Splash out of the back stack once the user leaves it, and NEW_TASK lets
        // it be started from outside any activity.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);


        mBuilder = new NotificationCompat.Builder(UILApplication.getAppContext(),NOTIFICATION_CHANNEL_ID);
        mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle("CP Maxx Mobile");
        mBuilder.setGroup("CP Maxx Mobile");
        mBuilder.setContentText("It's time to sync your CP Maxx Mobile data.");
        mBuilder.setSmallIcon(R.mipmap.notification_icon);
        mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Android reads this pattern as alternating off and on times in milliseconds: wait 1 s,
        // vibrate 1 s, pause 1 s, vibrate 1 s, pause 1 s.
        long[] pattern = {1000, 1000, 1000, 1000, 1000};
        mBuilder.setVibrate(pattern);
        mBuilder.setOngoing(false);
        mBuilder.setWhen(System.currentTimeMillis());
        // Request code 0 with FLAG_UPDATE_CURRENT means each broadcast reuses the same pending
        // intent, updating it instead of adding another.
        mBuilder.setContentIntent(PendingIntent.getActivity(UILApplication.getAppContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));


        // From O on, a notification needs a registered channel, so this path goes through
        // showNotification, which creates one; the builder above is posted only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showNotification("CP Maxx Mobile", "It's time to sync your CP Maxx Mobile data.", resultIntent);
        }

        else {
            // Posting again under id 1000 replaces a reminder that is still showing rather than
            // stacking a second one.
            mNM.notify(1000, mBuilder.build());
        }

    }

    public void showNotification(String title, String message , Intent intent) {
        NotificationManager mNM = (NotificationManager) UILApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        String CHANNEL_ID = "channel-01";
        int NOTIFICATION_ID = 001;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            CharSequence CHANNEL_NAME = "Cruise Planners";

            //The importance of this channel when set to IMPORTANCE_HIGH,
            // notifications from this channel will pop up as heads up notifications
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);

            // Calling createNotificationChannel again with an existing id keeps a single channel,
            // so every broadcast can run this step.
            mNM.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(UILApplication.getAppContext(), CHANNEL_ID)
                        .setSmallIcon(R.mipmap.notification_icon)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentTitle(title)
                        .setGroup("CP Maxx Mobile")
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                        .setContentText(message);

        // Wraps the tapped intent in a TaskStackBuilder pending intent with request code 0, so
        // repeated reminders update one pending intent.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(UILApplication.getAppContext());
        stackBuilder.addNextIntent(intent);
        PendingIntent notificationPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(notificationPendingIntent);

        // Displays the notification
        mNM.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
