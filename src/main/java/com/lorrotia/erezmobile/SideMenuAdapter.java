/*
 * Builds the side menu rows from a list of SideMenu items and highlights the row whose position
 * equals the index kept in UILApplication; setSelectedIndex writes that index and getView reads
 * it. It also handles the app's logout broadcast. On logUserOut the receiver first deletes the
 * app's calendars, then opens the login screen as a new task. It then wipes stored preferences,
 * the app's external data folder, cookies, notifications, the sync alarm and the task lists kept
 * in DataManager.
 */
package com.lorrotia.erezmobile;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.celites.androidexternalfilewriter.AppExternalFileWriter;

import java.io.File;
import java.util.List;

/**
 * Adapter for the side menu rows. It also holds the logout receiver, which is registered when the
 * adapter is built and unregistered by SideMenuFragment when its view is destroyed.
 */
public class SideMenuAdapter extends BaseAdapter
{
    private SideMenuFragment sideFrag;
    Context context;
    List<SideMenu> rowItems;
    /**
     * Light grey background for the selected row; every other row gets black.
     */
    private int selectedColor = Color.parseColor("#d3d3d3");
    /**
     * Drawables indexed by row position, from selected_widget_pics for the selected row and
     * widget_pics for the rest; each array needs an entry for every row position.
     */
    TypedArray selectedImages;
    TypedArray images;
    private static final Uri CAL_URI = CalendarContract.Calendars.CONTENT_URI;
    private long calendarID;

    /**
     * Editor on userPrefs through the application context, the same file Reservations writes to;
     * the logout path clears every key in it.
     */
    SharedPreferences.Editor editor;
    SharedPreferences prefs;

    BroadcastReceiver logUserOut = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Calendars are deleted before the action check, so this runs for every intent
            // delivered here, though the receiver is only registered for logUserOut.
            deleteAppCalendars();

            if(action!= null && action.equals("logUserOut"))
            {
                Intent intentLogin = new Intent(context, LoginActivity.class);
                // NEW_TASK allows starting an activity from the receiver's context, and with
                // CLEAR_TASK the login screen replaces all activities in the task, so back cannot
                // return to the screens that were open.
                intentLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intentLogin);

                // Clears all userPrefs keys, including whichActivity and the selected reservation
                // entries.
                editor.clear();
                editor.apply();

                File path = Environment.getExternalStorageDirectory();
                // Removes the app's whole folder under Android/data on external storage, including
                // the hardFiles folder Reservations reads from.
                File dirToDelete = new File(path.getAbsolutePath() + "/Android/data/com.lorrotia.erezmobile");
                AppExternalFileWriter appCacheClearer = new AppExternalFileWriter(UILApplication.getAppContext());
                appCacheClearer.deleteDirectory(dirToDelete);
                // With a null callback the cookies are removed without waiting for a result.
                CookieManager.getInstance().removeAllCookies(null);

                NotificationManager nMgr = (NotificationManager) UILApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                nMgr.cancelAll();

                Intent intent1 = new Intent(UILApplication.getAppContext(), SyncReceiver.class);
                // AlarmManager.cancel removes alarms whose intent matches this one, meaning the
                // same SyncReceiver target and request code 1001; the PendingIntent itself is then
                // cancelled too.
                PendingIntent sender = PendingIntent.getBroadcast(UILApplication.getAppContext(), 1001, intent1, PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManager = (AlarmManager) UILApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);

                alarmManager.cancel(sender);
                sender.cancel();

                // Each DataManager list is cleared in turn; an exception from any clear stops the
                // remaining clears and is only printed.
                try
                {
                    DataManager.pinnedTasks.clear();
                    DataManager.todayTasks.clear();
                    DataManager.upcomingTasks.clear();
                    DataManager.pastDueTasks.clear();
                    DataManager.thisWeekTasks.clear();
                    DataManager.thisMonthTasks.clear();
                    DataManager.completedTasks.clear();

                    DataManager.taskFilters.clear();
                    DataManager.selectedFilterTasks.clear();
                    DataManager.selectedTasks.clear();
                    DataManager.priorities.clear();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    SideMenuAdapter(Context context, List<SideMenu> rowItems, SideMenuFragment sideFrag)
    {
        this.sideFrag = sideFrag;
        this.context = context;
        this.rowItems = rowItems;
        prefs= UILApplication.getAppContext().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        editor = prefs.edit();

        selectedImages =  context.getResources().obtainTypedArray(R.array.selected_widget_pics);
        images =  context.getResources().obtainTypedArray(R.array.widget_pics);

        // Registered with LocalBroadcastManager, so only broadcasts sent through that manager
        // inside this app's process reach it.
        LocalBroadcastManager.getInstance(context).registerReceiver(logUserOut, new IntentFilter("logUserOut"));
    }

    public void setSelectedIndex(int position)
    {
      // The selection lives in UILApplication rather than in the adapter, so it outlasts this
      // adapter and is what getView compares positions against.
      UILApplication.setSelectedIndex(position);
    }

    /* private view holder class */
    private class ViewHolder
    {
        TextView widget_title;
        TextView widget_version;
        ImageView widget_image;
        RelativeLayout container_view;
     }

    @Override
    public int getCount()
    {
        return rowItems.size();
    }

    @Override
    public Object getItem(int position)
    {
        return rowItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // indexOf returns the first equal item, and SideMenu does not override equals. So this is
        // the position unless the same object appears twice; one object at 0 and 3 gives 0 for
        // both.
        return rowItems.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
     {
        ViewHolder holder = null;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Rows are inflated only when no recycled convertView is given; every row, new or
        // recycled, is then bound to its position and the current selection.
        if (convertView == null)
        {
            // Inflated without a parent, so layout params set on the row's root in XML are not
            // applied.
            convertView = mInflater.inflate(R.layout.widget_item, null);

            holder = new ViewHolder();
            holder.container_view =  convertView.findViewById(R.id.container_view);
            holder.widget_title =  convertView.findViewById(R.id.widget_title);
            holder.widget_image =  convertView.findViewById(R.id.widget_pic);
            holder.widget_version =  convertView.findViewById(R.id.widget_version);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        SideMenu rowItem = (SideMenu) getItem(position);
        // Only the last row shows the version label; others hide it, which matters when a recycled
        // row had shown it.
        int lastPosition = rowItems.size() -1;

        // This image is replaced below by the drawable at the same position in images or
        // selectedImages, so those arrays decide what the row shows.
        holder.widget_image.setImageResource(rowItem.getWidgetImageId());
        holder.widget_title.setText(rowItem.getWidgetTitle());

        if(position == lastPosition)
        {
            holder.widget_version.setVisibility(View.VISIBLE);
            holder.widget_version.setText("ver. 3.3");
        }
        else
        {
            holder.widget_version.setVisibility(View.GONE);
        }

        // With a selected index of 2, only the third row gets the selected drawable, grey
        // background and black text.
        if(position == UILApplication.getSelectedIndex())
        {
            holder.widget_image.setImageDrawable(selectedImages.getDrawable(position));
            holder.container_view.setBackgroundColor(selectedColor);
            holder.widget_title.setTextColor(Color.BLACK);
        }
        else
        {
            holder.widget_image.setImageDrawable(images.getDrawable(position));
            holder.container_view.setBackgroundColor(Color.BLACK);
            holder.widget_title.setTextColor(Color.WHITE);
        }

        return convertView;
    }

    /**
     * Uses the calendarID last found by deleteAppCalendars; it is 0 until a match has been found.
     */
    public void deleteCalendar(Context ctx)
    {
        // To delete a given Calendar
        ContentResolver cr = ctx.getContentResolver();
        Uri taggedUri = ContentUris.withAppendedId(CAL_URI, calendarID);
        cr.delete(taggedUri, null, null);
    }

    /**
     * Scans every calendar the provider returns and deletes each one whose display name equals the
     * fixed name below. Before each delete, calendarID is set to that row's id, so a later match
     * overwrites an earlier one.
     */
    private void deleteAppCalendars()
    {
        ContentResolver cr = UILApplication.getAppContext().getContentResolver();
        Cursor cursor;

        try
        {
            // Any exception, such as a null cursor, a denied calendar permission or a null display
            // name, is printed and skips the remaining rows and the close call.
            cursor = cr.query(Uri.parse("content://com.android.calendar/calendars"),
                    new String[]{"_id", "calendar_displayName"}, null, null, null);

            while (cursor.moveToNext())
            {
                Long id;
                String displayName;

                // _id is read as a string and parsed, so a non-numeric value throws into the
                // catch.
                id = Long.valueOf(cursor.getString(0));
                displayName = cursor.getString(1);

                System.out.println("Id: " + id + " Display Name: " + displayName);

                if(displayName.equals("CP Maxx Mobile"))
                {
                    calendarID = id.longValue();
                    Log.d("Cal # = ", String.valueOf(calendarID));
                    deleteCalendar(UILApplication.getAppContext());
                }
            }

            cursor.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
