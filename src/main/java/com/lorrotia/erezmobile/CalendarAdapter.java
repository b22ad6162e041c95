package com.lorrotia.erezmobile;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Binds each Calendars entry to one calender_item row: title, event type and a formatted date,
 * with type and date tinted by the entry's colour.
 */
public class CalendarAdapter extends ArrayAdapter<Calendars> {

    Context context;

    public CalendarAdapter(Context context, ArrayList<Calendars> calendars){
        super(context, 0, calendars);
        this.context = context;
    }

    public class ViewHolder{
        TextView title;
        TextView title_detail;
        TextView event_date;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // A recycled row keeps its old views, but every text and colour below is set again, so
            // nothing from the earlier item carries over.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.calender_item,parent, false);
        }
        // Get the data item for this position
        Calendars calendars = getItem(position);
        // Lookup view for data population
        viewHolder.title = convertView.findViewById(R.id.calender_title);
        viewHolder.title_detail = convertView.findViewById(R.id.calender_info);
        viewHolder.event_date = convertView.findViewById(R.id.calender_date);
        // Populate the data into the template view using the data object
        viewHolder.title.setText(calendars.getTitle());
        viewHolder.title_detail.setText(calendars.getEvent_type());
        viewHolder.event_date.setText(convertDate(calendars.getEvent_date()));

        // Only a six-digit colour passes, with or without its '#': "#1A2B3C" and "1A2B3C" both
        // become "#1A2B3C". Eight-digit ARGB or three-digit values fall back to red.
        if(calendars.getCalender_color().replaceAll("#", "").length() == 6){
            viewHolder.event_date.setTextColor(Color.parseColor("#" + calendars.getCalender_color().replaceAll("#", "")));
            viewHolder.title_detail.setTextColor(Color.parseColor("#" + calendars.getCalender_color().replaceAll("#", "")));
        } else {
            viewHolder.event_date.setTextColor(context.getResources().getColor(R.color.red));
            viewHolder.title_detail.setTextColor(context.getResources().getColor(R.color.red));
        }

        // Return the completed view to render on screen
        return convertView;
    }
    /**
     * Turns "yyyy-MM-dd" into a full month name, an unpadded day and the year, so month 03 and day
     * 05 become "March 5,". The month name follows the default locale.
     */
    private String convertDate(String myDate){
        SimpleDateFormat dateFormatOld = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateFormatNew = new SimpleDateFormat("MMMM d, yyyy");
        String d = null;
        try {
            // parse ignores any text after the date part. If the start can't be parsed, d stays
            // null and the TextView shows empty text.
            d = dateFormatNew.format(dateFormatOld.parse(myDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        //Return the formatted date, or null if it could not be parsed
        return d;
    }
}
