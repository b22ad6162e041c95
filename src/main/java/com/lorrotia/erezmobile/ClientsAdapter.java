/*
 * Turns each Client into a client_item row with the name on the first line and contact details on
 * the second. getView reuses a recycled row view when the ListView passes one, looks up its two
 * text views and fills them from the client at that position. The rows shown are those of the list
 * passed to the constructor, which Clients also clears and refills through this adapter.
 */
package com.lorrotia.erezmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ClientsAdapter extends ArrayAdapter<Client> {
    List<Client> rowItems;
    Context context;
    SharedPreferences pref;


/**
 * Holds the row's two text views for one getView call; a new holder is made on every call.
 */
public class ViewHolder {

    TextView clientName;
    TextView clientInfo;



}

public ClientsAdapter(Context context, ArrayList<Client> clients) {
    // Resource id 0 is never inflated by the base class, because getView below builds every row
    // itself.
    super(context, 0, clients);
    pref = context.getSharedPreferences(
            "userPrefs", Context.MODE_PRIVATE);
    this.context = context;


}

@Override
public View getView(int position, View convertView, ViewGroup parent) {

    Client client = getItem(position);
    ViewHolder viewHolder = new ViewHolder();


    if (convertView == null) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        convertView = inflater.inflate(R.layout.client_item, parent, false);

    }

    viewHolder.clientName = convertView.findViewById(R.id.client_name);

    viewHolder.clientInfo = convertView.findViewById(R.id.client_info);



    // Name is first and last name joined by a space.
    viewHolder.clientName.setText(client.getFirstName() + " " + client.getLastName());

    if((client.getEmail().equals("null") || client.getEmail().equals( "")) && (client.getPhoneNumber().equals("null") || client.getPhoneNumber().equals(""))){
        viewHolder.clientInfo.setText("");
    } else if ((client.getEmail().equals("null") || client.getEmail().equals("")) && (!client.getPhoneNumber().equals("null") && !client.getPhoneNumber().equals(""))){
        viewHolder.clientInfo.setText(client.getPhoneNumber());
    } else if ((!client.getEmail().equals("null") && !client.getEmail().equals("")) && (client.getPhoneNumber().equals("null") || client.getPhoneNumber().equals(""))){
        viewHolder.clientInfo.setText(client.getEmail());
    } else if ((!client.getEmail().equals("null") && !client.getEmail().equals("")) && (!client.getPhoneNumber().equals("null") && !client.getPhoneNumber().equals(""))){
        viewHolder.clientInfo.setText(client.getEmail() + " " + "(" + client.getPhoneNumber() + ")");
    }




    return convertView;
}
}
