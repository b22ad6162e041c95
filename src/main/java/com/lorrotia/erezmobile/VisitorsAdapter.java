/*
 * Binds each Visitor to a recycled or newly inflated visitor_chat_item row showing its name,
 * location and the clock time it came online. The row's progress bar is hidden on every bind, so a
 * data refresh from Visitors clears any pending-request indicator.
 */
package com.lorrotia.erezmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class VisitorsAdapter extends ArrayAdapter<Visitor> {
    SharedPreferences pref;
    Integer pos;

    public VisitorsAdapter(Context context, ArrayList<Visitor> visitors) {
        super(context, 0, visitors);
        pref = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Visitor v = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // A null convertView means no row is free for reuse, so a new one is inflated;
            // otherwise the recycled row is refilled below.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.visitor_chat_item, null);
        }

        ProgressBar pb = convertView.findViewById(R.id.chat_progress);
        TextView clientName = convertView.findViewById(R.id.visitorName);
        TextView location = convertView.findViewById(R.id.location);
        TextView onlineSince = convertView.findViewById(R.id.onlineSince);

        pb.setVisibility(View.INVISIBLE);
        clientName.setText(v.getClientName());
        location.setText(v.getLocation());
        // getOnlineSince is parsed as a whole number of seconds since the epoch; text that is not
        // a number throws NumberFormatException out of getView.
        onlineSince.setText("Online Since: "+ getDateCurrentTimeZone(Long.valueOf(v.getOnlineSince())));

        return convertView;
    }

    /**
     * Multiplies seconds by 1000 to get milliseconds and formats them as 12-hour clock time in the
     * default time zone; for example 90 seconds becomes 90000 ms, shown as 12:01 AM in UTC.
     */
    private String getDateCurrentTimeZone(long timestamp) {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(timestamp * 1000);
        return DateFormat.format("h:mm a", calendar).toString();
    }
}
