package com.lorrotia.erezmobile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One line of a conversation. type is "agent", "client" or "update" (a status line, also used for
 * the pending placeholder row ClientChat adds itself).
 */
public class ChatMessage {

    private String type;
    private String message;
    private String created;

    /**
     * type, created and message are required; a missing key makes this return null.
     */
    private static ChatMessage fromJson(JSONObject jsonObject) {
        ChatMessage m = new ChatMessage();
        try {
            m.type = jsonObject.getString("type");
            m.created = jsonObject.getString("created");
            m.message = jsonObject.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return m;
    }

    /**
     * Entries that are not objects or fail to parse are skipped, so the list can be shorter than
     * the array.
     */
    public static ArrayList<ChatMessage> fromJson(JSONArray jsonObjects) {
        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>(jsonObjects.length());
        for (int i = 0; i < jsonObjects.length(); i++) {
            JSONObject messageJson = null;
            try {
                messageJson = jsonObjects.getJSONObject(i);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            ChatMessage m = ChatMessage.fromJson(messageJson);
            if (m != null) {
                messages.add(m);
            }
        }
        return messages;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public String getCreated() {
        return created;
    }
}
