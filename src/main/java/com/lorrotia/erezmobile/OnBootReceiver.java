package com.lorrotia.erezmobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Restores the periodic sync alarm after a reboot, since alarms registered with AlarmManager do
 * not survive one.
 */
public class OnBootReceiver extends BroadcastReceiver {

    String TAG = "ALARMS";
    String CLASS = this.getClass().getSimpleName() + ": ";
    Context alarmContext;

    public OnBootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, CLASS +  "[START] onReceive()... ");
        alarmContext = context;
        // Other actions are only logged.
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            Log.d(TAG, CLASS +  "BOOT_COMPLETED action has been received.");
            setAlarmOnBoot();
        }
        Log.d(TAG, CLASS + "[END] onReceive()... ");
    }

    public void setAlarmOnBoot(){

        SharedPreferences prefs = UILApplication.getAppContext().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);


        AlarmManager manager = (AlarmManager) UILApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(UILApplication.getAppContext(), SyncReceiver.class);
        // The request code and intent are the same each time, so registering again replaces an
        // earlier SyncReceiver alarm instead of adding a second one.
        PendingIntent pIntent = PendingIntent.getBroadcast(UILApplication.getAppContext(), 1001, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
        Calendar calendar = Calendar.getInstance();
        // A missing "syncTime" makes equals throw, and the catch below then leaves no alarm set.
        // Unrecognised values set none either.
        String syncIntervalValue = prefs.getString("syncTime", null);
        try{
            if (syncIntervalValue.equals("daily")) {
                // Add 1 day to today's time
                calendar.add(Calendar.DAY_OF_YEAR, 1);

                manager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                        calendar.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, pIntent);

            } else if (syncIntervalValue.equals("weekly")) {
                // Both fields are set to their current values; the first trigger is one week from
                // now, as when the reminder is chosen. 7 × INTERVAL_DAY is 604,800,000 ms.
                calendar.set(Calendar.DAY_OF_WEEK, calendar.get(Calendar.DAY_OF_WEEK));
                calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));

                manager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                        calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY * 7,
                        AlarmManager.INTERVAL_DAY * 7, pIntent);

            } else if (syncIntervalValue.equals("monthly")) {
                // Calendar.MONTH is zero-based (0 = January, 11 = December). The interval is fixed
                // at registration from the current month's length, e.g. 31 × 86,400,000 =
                // 2,678,400,000 ms, while 28 days gives 2,419,200,000 ms. The first trigger is one
                // interval from now.
                Integer month = calendar.get(Calendar.MONTH);
                if (month == Calendar.JANUARY || month == Calendar.MARCH || month == Calendar.MAY || month == Calendar.JULY || month == Calendar.AUGUST || month == Calendar.OCTOBER || month == Calendar.DECEMBER) {
                    manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, // Should return to same date if MONTH has 31 days
                            calendar.getTimeInMillis() + 2678400000L,
                            2678400000L, pIntent);
                }

                if (month == Calendar.APRIL || month == Calendar.JUNE || month == Calendar.SEPTEMBER || month == Calendar.NOVEMBER ) {
                    manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, // Should return to same date if MONTH has 30 days
                            calendar.getTimeInMillis() + 2592000000L,
                            2592000000L, pIntent);
                }

                if (month == Calendar.FEBRUARY) {
                    if (((GregorianCalendar) GregorianCalendar.getInstance()).isLeapYear(calendar.get(Calendar.YEAR))) {
                        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, // 29-day interval for February in a LEAP YEAR
                                calendar.getTimeInMillis() + 2505600000L,
                                2505600000L, pIntent);
                    } else {
                        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, // 28-day interval for February
                                calendar.getTimeInMillis() + 2419200000L,
                                2419200000L, pIntent);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }
}
