/*
 * Turns visitor records from JSON into Visitor objects holding six string fields, which are read
 * back through getters. The single-object fromJson requires every field and returns null
 * otherwise. The array version calls it for each element and keeps only the results that succeed.
 */
package com.lorrotia.erezmobile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Visitor {

    private String sessionId;
    private String visitorChatId;
    private String clientName;
    private String location;
    private String source;
    private String onlineSince;



    /**
     * getString throws when any of sessionId, chatId, clientName, location, source or onlineSince
     * is missing, so one absent key discards the whole record.
     */
    public static Visitor fromJson(JSONObject jsonObject) {
        Visitor v = new Visitor();
        // Deserialize json into object fields
        try {
            v.sessionId = jsonObject.getString("sessionId");
            v.visitorChatId = jsonObject.getString("chatId");
            v.clientName = jsonObject.getString("clientName");
            v.location = jsonObject.getString("location");
            v.source = jsonObject.getString("source");
            v.onlineSince = jsonObject.getString("onlineSince");


        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        // Return new object
        return v;
    }

    ///Return an arraylist
    public static ArrayList<Visitor> fromJson(JSONArray jsonObjects) {
        // For example, an array holding a full record, the number 5 and a record without location
        // yields a list of one Visitor: 5 fails getJSONObject and is skipped, and the incomplete
        // record comes back null.
        ArrayList<Visitor> visitors = new ArrayList<Visitor>(jsonObjects.length());
        // Process each result in json array, decode and convert to Visitor
        // objects
        for (int i=0; i < jsonObjects.length(); i++) {
            JSONObject visitorJson = null;
            try {
                visitorJson = jsonObjects.getJSONObject(i);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            Visitor visitor = Visitor.fromJson(visitorJson);
            if (visitor != null) {
                visitors.add(visitor);
            }
        }
        return visitors;
    }





    public String getSessionId() { return sessionId; }

    public String getVisitorChatId() { return visitorChatId; }

    public String getClientName() { return clientName; }

    public String getLocation() { return location; }

    public String getSource() { return source; }

    public String getOnlineSince() { return onlineSince; }
}
