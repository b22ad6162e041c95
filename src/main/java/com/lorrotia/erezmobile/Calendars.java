/*
 * Turns calendar event JSON into value objects that are read through getters. The array overload
 * walks each element, passes it to the single-object overload, and keeps only the successful
 * results. A malformed entry is therefore dropped, and the rest of the list still loads.
 */
package com.lorrotia.erezmobile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Calendars {
    private String title;
    private String event_date;
    private String event_type;
    private String start_time;
    private String end_time;
    private String calender_color;

    public static Calendars fromJson(JSONObject jsonObject){
        Calendars c = new Calendars();
        // Deserialize json into object fields
        try{
            c.title = jsonObject.getString("title");
            c.event_date = jsonObject.getString("event_date");
            c.event_type = jsonObject.getString("event_type");
            c.start_time = jsonObject.getString("event_start_time");
            c.end_time = jsonObject.getString("event_end_time");
            // If any of the six keys is missing, getString throws, and the object is thrown away
            // by returning null instead of being left half-filled. The JSON key calendar_color
            // fills the field spelled calender_color.
            c.calender_color = jsonObject.getString("calendar_color");
        } catch (JSONException e){
            e.printStackTrace();
            return null;
        }
        // Return the newly created calendar object
        return c;
    }

    public static ArrayList<Calendars> fromJson(JSONArray jsonArray){
        ArrayList<Calendars> calendars = new ArrayList<Calendars>(jsonArray.length());
        // Process each result in json array
        for(int i = 0; i < jsonArray.length(); i++){
            JSONObject calendarJson = null;
            try {
                calendarJson = jsonArray.getJSONObject(i);
            } catch (Exception e){
                e.printStackTrace();
                // An element that is not a JSON object is skipped, so the list can be shorter than
                // the input: three elements with a bare string in the middle give two entries.
                continue;
            }
            Calendars calendar = Calendars.fromJson(calendarJson);
            if(calendar != null) {
                calendars.add(calendar);
            }
        }
        return calendars;
    }

    // Getters
    public String getTitle(){
        return title;
    }
    public String getEvent_date(){
        return event_date;
    }
    public String getEvent_type(){
        return event_type;
    }
    public String getCalender_color() {
        return calender_color;
    }
    public String getStart_time(){
        return start_time;
    }
    public String getEnd_time(){
        return end_time;
    }

}
