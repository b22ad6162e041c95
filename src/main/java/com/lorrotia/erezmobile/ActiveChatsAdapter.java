package com.lorrotia.erezmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Renders ActiveChat rows; views are recycled, so every branch must reset any property another
 * branch sets.
 */
public class ActiveChatsAdapter extends ArrayAdapter<ActiveChat> {
	
	SharedPreferences pref;

	  public ActiveChatsAdapter(Context context, ArrayList<ActiveChat> aActiveChat) {
	     super(context, 0, aActiveChat);
		 pref = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE);

	  }
	 
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	     // Get the data item for this position
		  ActiveChat activechat = getItem(position);
	     // Check if an existing view is being reused, otherwise inflate the view
		  
	     if (convertView == null) {
	        convertView = LayoutInflater.from(getContext()).inflate(R.layout.active_chat_item,null);
	     }
	     // Lookup view for data population
	     ImageView newMessageIV = convertView.findViewById(R.id.newMessageIV);
	     TextView clientName = convertView.findViewById(R.id.clientName);
	     TextView unseenCount = convertView.findViewById(R.id.unseenCount);
	     TextView lastMessage = convertView.findViewById(R.id.lastMessage);
	     TextView lastMessageTime = convertView.findViewById(R.id.lastMessageTime);
	     TextView date = convertView.findViewById(R.id.date);

	    // Populate the data into the template view using the data object
		  if(activechat.getLastMessage().contains("has left the chat") || activechat.getLastMessage().contains("to accept chat")) {
			  lastMessage.setTypeface(null, Typeface.BOLD_ITALIC);
		  }
		  else {
			  // Reset is needed because a recycled row may still carry the bold italic style.
			  lastMessage.setTypeface(null, Typeface.NORMAL);
		  }
			// Show the unseen badge depending on how many messages are unseen
	     if(activechat.getUnseenCount() > 0 && activechat.getUnseenCount() < 10 ) {
	    	 unseenCount.setText(String.valueOf(activechat.getUnseenCount()));
	    	 newMessageIV.setVisibility(View.VISIBLE);
	    	 unseenCount.setVisibility(View.VISIBLE);
	    	 clientName.setPadding(80, 5, 0, 0);
	    	 lastMessage.setPadding(80, 0, 0, 0);
	     }
	     else if (activechat.getUnseenCount() >= 10) {
	    	//we have more then 9 unread messages
	    	 unseenCount.setText(String.valueOf(activechat.getUnseenCount()));
	    	 newMessageIV.setVisibility(View.VISIBLE);
	    	 unseenCount.setVisibility(View.VISIBLE);
	    	 clientName.setPadding(80, 5, 0, 0);
	    	 lastMessage.setPadding(80, 0, 0, 0);
		 }
	     else {
	    	 clientName.setPadding(80, 5, 0, 0);
	    	 lastMessage.setPadding(80, 0, 0, 0);
	    	 newMessageIV.setVisibility(View.INVISIBLE);
	    	 unseenCount.setVisibility(View.INVISIBLE);
	     }
	     
	     clientName.setText(activechat.getClientName());
	     // Message text is rendered as HTML, so tags inside it are interpreted rather than shown.
	     lastMessage.setText(Html.fromHtml(activechat.getLastMessage()));

	     // The date column shows the chat's lastActivity day as MM/dd/yy, while lastMessageTime
	     // shows only the time.
	     date.setText(convertDate(activechat.getLastActivity()));
	     lastMessageTime.setText(activechat.getLastMessageTime());
	     // Return the completed view to render on screen
	 return convertView;
	}

	 /**
	  * Returns null when parsing fails, which setText shows as empty text.
	  */
	 private String convertDate(String dateString) {
	    String datestr = null;
	    try{     
	    	
	        //Need a SimpleDateFormat to tell JAVA what format to expect. 
	        //Watch out for case sensitive format elements. 
	        SimpleDateFormat dateFormatIn = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
	        SimpleDateFormat dateFormatOut = new SimpleDateFormat("MM/dd/yy");
	          
	        //Plug the date string into a Date object. 
	        Date convertedDate = dateFormatIn.parse(dateString);
	          
	        //Apply the SimpleDateFormat method to format the date. 
	        
	        datestr = dateFormatOut.format(convertedDate);
	          
	    } catch (ParseException e) {
	        e.printStackTrace();
	    }
	    return datestr;
	    }
}
