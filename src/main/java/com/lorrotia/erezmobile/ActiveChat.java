/*
 * Builds chat summaries from server JSON: the array overload turns each element into an ActiveChat
 * through the single-object overload. That overload copies the fields and derives the preview text
 * and its clock time from the last entry of the messages array. Two helpers convert times to
 * device-local "h:mm a" strings. The getters feed list rows and the chat screen, and
 * getInitialVisitorMessage rebuilds a one-entry message array from the stored preview.
 */
package com.lorrotia.erezmobile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveChat {
	private Integer chatId;
	private String chatStatus;
	private Integer unseenCount;
	private String lastMessage;
	private String clientName;
	private String lastActivity;
	private String lastMessageTime;
	private JSONArray messages;
	
	//Regenerate the active chat object from json
	public static ActiveChat fromJson(JSONObject jsonObject) {
        ActiveChat chat = new ActiveChat();
        // Any missing or mistyped key makes a getter throw JSONException, so the whole chat is
        // dropped as null instead of being returned half filled.
        try {
            
            chat.chatId = jsonObject.getInt("chatId");
            chat.chatStatus = jsonObject.getString("chatStatus");
            chat.clientName = jsonObject.getString("clientName");
            chat.unseenCount = jsonObject.getInt("unseenCount");
            chat.lastActivity = jsonObject.getString("lastActivity");
            chat.messages = jsonObject.getJSONArray("messages");
            
            // An empty messages array (length 0) means no message yet: the preview becomes a fixed
            // waiting note, which the adapter shows in bold italic by matching "to accept chat",
            // and the time is now.
            if((chat.messages.length()-1) < 0) {
            	chat.lastMessage = "Waiting for user to accept chat request.";
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date newestdate = new Date();
                // The current time is formatted and parsed back in the same default zone, so it
                // comes out as the device's local clock time.
                chat.lastMessageTime = convertInitalTime(format.format(newestdate));
            }
            else {
            	// Otherwise the last array element is taken as the newest message; for three
            	// messages that is index 2.
            	chat.lastMessage = chat.messages.getJSONObject(chat.messages.length()-1).getString("message");
                chat.lastMessageTime = convertTime(chat.messages.getJSONObject(chat.messages.length()-1).getString("created"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return chat;
    }

	 /**
	  * Elements that are not JSON objects are skipped, as are chats whose parse returned null, so
	  * the result can be shorter than the input while keeping the input order.
	  */
	 public static ArrayList<ActiveChat> fromJson(JSONArray jsonObjects) {
	        ArrayList<ActiveChat> chats = new ArrayList<ActiveChat>(jsonObjects.length());
	        for (int i = 0; i < jsonObjects.length(); i++) {
	            JSONObject activeChatJson = null;
				try {
					activeChatJson = jsonObjects.getJSONObject(i);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}

	            ActiveChat p = ActiveChat.fromJson(activeChatJson);
	            if (p != null) {
	            	chats.add(p);
	            }
	        }
	        return chats;
	    }
	 
	 public Integer getChatId() {
		return chatId;
	 }
	 
	 public String getChatStatus() {
		 return chatStatus;
	 }
	 
	 public String getClientName() {
		 return clientName;
	 }
	 
	 public Integer getUnseenCount() {
		 return unseenCount;
	 }
	 
	 public String getLastActivity() {
		 return lastActivity;
	 }
	 
	 public String getLastMessageTime(){
		 return lastMessageTime;
	 }
	 
	 public JSONArray getMessages() {
		 return messages;
	 }
	 
	 public String getInitialVisitorMessage() {
		 // The single entry is typed as a client message and stamped with the current time; on any
		 // exception the empty array is returned as "[]".
		 JSONArray msgs = new JSONArray();
		 try {
			 SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			 Date newdate = new Date();
			 String newdateStr= format.format(newdate);
			 
			 JSONObject obj = new JSONObject();
			 msgs = new JSONArray();
			 obj.put("type", "client");
			 obj.put("name", this.getClientName());
			 obj.put("created", newdateStr);
			 obj.put("message", this.getLastMessage());
			 msgs.put(obj);
		 }
		 catch(Exception e) {
		 }
		 return msgs.toString();
	 }
	 
	 public String getLastMessage() {
		 return lastMessage;
	 }
	 
	   /**
	    * The server time is read as US/Eastern and written in the device zone, so 14:05:00 becomes
	    * 2:05 PM on an Eastern device and 11:05 AM on a Pacific one.
	    */
	   private static String convertTime(String dateString) {
			SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		   inFormat.setTimeZone(TimeZone.getTimeZone("US/Eastern"));
	        Date convertedDate = null;
	        try {
	           convertedDate = inFormat.parse(dateString);
	        } catch (ParseException e) {
	            e.printStackTrace();
	        }
	        
	        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
	        sdf.setTimeZone(TimeZone.getDefault());
	        return sdf.format(convertedDate);
	   }

	private static String convertInitalTime(String dateString) {
		SimpleDateFormat dateFormatIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date convertedDate = null;
		try {
			convertedDate = dateFormatIn.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(convertedDate);
	}
}
