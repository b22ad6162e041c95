package com.lorrotia.erezmobile;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Renders chat messages with a layout chosen by type. "agent" and "client" each get their own
 * layout; any other type gets the update layout.
 */
public class ChatMessageAdapter extends ArrayAdapter<ChatMessage> {

    public ChatMessageAdapter(Context context, ArrayList<ChatMessage> messages) {
        super(context, 0, messages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        String type = getItem(position).getType();
        // Inflate the layout matching the message type
        if(type.equals("agent")){
            // A row is inflated fresh each time and convertView is ignored, since a recycled row
            // may carry another type's layout.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.chat_item_agent, parent, false);
        } else if(type.equals("client")) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.chat_item_client, parent, false);
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.chat_update, parent, false);
        }

        // Update rows get no message text or timestamp bound.
        if(!type.equals("update")) {
            // Lookup view for data population
            TextView textStamp = convertView.findViewById(R.id.timeStamp);
            TextView text = convertView.findViewById(R.id.text);
            // Lets links in the message respond to taps. The message is rendered as HTML, so its
            // tags are not shown literally.
            text.setMovementMethod(LinkMovementMethod.getInstance());
            // Populate the data into the template view using the data object
            text.setText(Html.fromHtml(getItem(position).getMessage()));
            textStamp.setText(getItem(position).getCreated());
        }

        // Return the completed view to render on screen
        return convertView;
    }

}
