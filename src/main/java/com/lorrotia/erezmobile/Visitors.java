/*
 * Shows a list of visitors and opens a chat screen for the one the agent taps. On creation it
 * binds an empty adapter to the list, stores itself in the static instance, wires the click
 * handler and asks DataManager for visitor data. Results arrive as local broadcasts, which the
 * four receivers handle only between onResume and onPause. A visitor with no chat id, or whose
 * matching chat in ActiveChats has ended, gets a chat request, and the later beginVisitorChat
 * broadcast opens ClientChat; any other matching chat opens ClientChat at once. The tapped row
 * index is kept in positionHolder so that broadcast and getInitialVisitorMessage can find the same
 * visitor in visitors.
 */
package com.lorrotia.erezmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Visitors extends Fragment {
    public ListView lvVisitorChats;
    Connectivity connectivity;
    /**
     * List handed to the adapter at creation; later refreshes go through mAdapter's clear and
     * addAll rather than through this field.
     */
    private ArrayList<Visitor> aVisitor;
    public VisitorsAdapter mAdapter;
    /**
     * Set in onCreateView to the fragment whose view was created most recently, giving other code
     * a static handle on it.
     */
    public static Visitors instance;
    ProgressBar progBar;
    /**
     * Last list parsed from a refreshListView broadcast; clicks and beginVisitorChat index it by
     * row position, so its order has to match the adapter's.
     */
    private ArrayList<Visitor> visitors;
    /**
     * Row index of the last tapped visitor, read later by getInitialVisitorMessage and by the
     * beginVisitorChat receiver.
     */
    Integer positionHolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.active_visitors, container, false);
        lvVisitorChats = v.findViewById(R.id.visitorChatListView);
        progBar = v.findViewById(R.id.chat_progress);
        connectivity = new Connectivity(getActivity());
        aVisitor = new ArrayList<>();
        mAdapter = new VisitorsAdapter(getActivity(), aVisitor);
        lvVisitorChats.setAdapter(mAdapter);
        instance = this;
        setupVisitorSelectedListener();
        // Requests the first load of visitor data; the list itself is filled only when a
        // refreshListView broadcast arrives.
        DataManager.agentChatLoad(getActivity(), 0);
        return v;
    }

    public void setupVisitorSelectedListener() {
        lvVisitorChats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's own progress bar, shown while a chat request for that visitor is
                // pending; VisitorsAdapter hides it again whenever the row is redrawn, for
                // instance after visitorChatFailed calls notifyDataSetChanged.
                ProgressBar pb = view.findViewById(R.id.chat_progress);
                positionHolder = position;

                final Intent chatView = new Intent(getActivity(), ClientChat.class);
                if(connectivity.amOnline()) {
                    // A visitor without a chat carries the text "null" as its chat id, so the id
                    // is compared as a string before any Integer.parseInt is tried on it.
                    if (visitors.get(position).getVisitorChatId().equals("null")) {
                        pb.setVisibility(View.VISIBLE);
                        DataManager.agentChatSendRequest(getActivity(), visitors.get(position).getClientName(), visitors.get(position).getSessionId());
                    } else {
                        // Scans every active chat for the one whose id equals the visitor's; an
                        // ended chat gets a fresh request, a chat still in request state opens
                        // with the placeholder message, and any other state opens with its stored
                        // messages.
                        for (int x = 0; x < ActiveChats.getInstance().activechats.size(); x++) {
                            if (Integer.parseInt(visitors.get(position).getVisitorChatId()) == ActiveChats.getInstance().activechats.get(x).getChatId() && ActiveChats.getInstance().activechats.get(x).getChatStatus().equals("ended")) {
                                pb.setVisibility(View.VISIBLE);
                                DataManager.agentChatSendRequest(getActivity(), visitors.get(position).getClientName(), visitors.get(position).getSessionId());
                            } else if (Integer.parseInt(visitors.get(position).getVisitorChatId()) == ActiveChats.getInstance().activechats.get(x).getChatId() && ActiveChats.getInstance().activechats.get(x).getChatStatus().equals("request")) {
                                // Show chat window
                                chatView.putExtra("msgArr", getInitialVisitorMessage());
                                chatView.putExtra("clientName", ActiveChats.getInstance().activechats.get(x).getClientName());
                                chatView.putExtra("chatId", ActiveChats.getInstance().activechats.get(x).getChatId());
                                chatView.putExtra("chatStatus", ActiveChats.getInstance().activechats.get(x).getChatStatus());
                                // finish removes the hosting activity, so leaving ClientChat does
                                // not come back to this list.
                                getActivity().startActivity(chatView);
                                getActivity().finish();
                            } else if (Integer.parseInt(visitors.get(position).getVisitorChatId()) == ActiveChats.getInstance().activechats.get(x).getChatId()) {
                                // Show chat window
                                chatView.putExtra("msgArr", ActiveChats.getInstance().activechats.get(x).getMessages().toString());
                                chatView.putExtra("clientName", ActiveChats.getInstance().activechats.get(x).getClientName());
                                chatView.putExtra("chatId", ActiveChats.getInstance().activechats.get(x).getChatId());
                                chatView.putExtra("chatStatus", ActiveChats.getInstance().activechats.get(x).getChatStatus());
                                getActivity().startActivity(chatView);
                                getActivity().finish();
                            }
                        }
                    }
                } else {
                    // Return error
                    SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    dialog.setTitleText("Connectivity Error");
                    dialog.setContentText("Check your internet connection and try again.");
                    dialog.setCancelable(true);
                    dialog.setConfirmText("OK");
                    dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Builds a one-item JSON array in the message shape passed as msgArr, naming the tapped
     * visitor, stamped with the current time and saying the request is waiting, so the chat screen
     * has something to show before the visitor accepts. If no row has been tapped, positionHolder
     * is null and unboxing it throws inside the try, so the result is the empty array "[]".
     */
    public String getInitialVisitorMessage() {
        JSONArray outputMessages = new JSONArray();
        try {
            JSONObject obj = new JSONObject();
            outputMessages = new JSONArray();
            obj.put("type", "client");
            obj.put("name", visitors.get(positionHolder).getClientName());
            obj.put("created", getDateCurrentDateTimeZone());
            obj.put("message", "Waiting for user to accept chat request.");
            outputMessages.put(obj);

        } catch (Exception e) {}
        return outputMessages.toString();
    }

    /**
     * Formats the current time in the device's default time zone and locale as yyyy-MM-dd
     * HH:mm:ss, used as the created value of the placeholder message.
     */
    private String getDateCurrentDateTimeZone() {
        long ts = System.currentTimeMillis();
        String sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ts);
        Log.d("TIME = ", sDate);
        return sDate;
    }

    /**
     * Replaces the rows with visitors parsed from the visitorData extra, a JSON array string, and
     * hides the spinner. If the extra is missing or not valid JSON, the exception is caught before
     * visitors is reassigned, so the old rows stay and only the spinner is hidden.
     */
    private BroadcastReceiver refreshListView = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String output = intent.getStringExtra("visitorData");
                JSONArray listData = new JSONArray(output);
                visitors = Visitor.fromJson(listData);
                mAdapter.clear();
                mAdapter.addAll(visitors);
                // invalidateViews redraws the rows already on screen, while notifyDataSetChanged
                // tells the list that the data behind it changed.
                lvVisitorChats.invalidateViews();
                mAdapter.notifyDataSetChanged();
                progBar.setVisibility(View.INVISIBLE);
            } catch(Exception e){
                progBar.setVisibility(View.INVISIBLE);
            }
            // Outside the try, so it runs even on bad data. Unregistering and then registering
            // again leaves this receiver active for later refreshes.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshListView);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshListView, new IntentFilter("refreshListView"));
        }
    };

    /**
     * Only hides the spinner when a load fails; rows already shown are kept.
     */
    private BroadcastReceiver refreshListViewFailed = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            progBar.setVisibility(View.INVISIBLE);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshListViewFailed);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshListViewFailed, new IntentFilter("refreshListViewFailed"));
        }
    };

    /**
     * Redraws the rows, which resets every row's progress bar to hidden in VisitorsAdapter.getView
     * and so ends the wait started by a click.
     */
    private BroadcastReceiver visitorChatFailed = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mAdapter.notifyDataSetChanged();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(visitorChatFailed);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(visitorChatFailed, new IntentFilter("visitorChatFailed"));
        }
    };

    /**
     * Opens ClientChat for a chat request, taking the name and the chat id from the broadcast,
     * with 0 if the id is absent, and always marking the status as request. msgArr comes from the
     * visitor at positionHolder: the placeholder when it has no chat id or its active chat has
     * ended, otherwise that chat's stored messages.
     */
    private BroadcastReceiver beginVisitorChat = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mAdapter.notifyDataSetChanged();

                final Intent chatView = new Intent(context, ClientChat.class);
                chatView.putExtra("clientName", intent.getStringExtra("clientName"));
                chatView.putExtra("chatId", intent.getIntExtra("chatId",0));
                chatView.putExtra("chatStatus", "request");
                chatView.putExtra("fromPushNotification", false);
                if (visitors.get(positionHolder).getVisitorChatId().equals("null")) {
                    chatView.putExtra("msgArr", getInitialVisitorMessage());
                } else {
                    // If no active chat has the visitor's id, no msgArr extra is added before the
                    // activity starts.
                    for (int x = 0; x < ActiveChats.getInstance().activechats.size(); x++) {
                        if (Integer.parseInt(visitors.get(positionHolder).getVisitorChatId()) == ActiveChats.getInstance().activechats.get(x).getChatId()) {
                            if (Integer.parseInt(visitors.get(positionHolder).getVisitorChatId()) == ActiveChats.getInstance().activechats.get(x).getChatId() && ActiveChats.getInstance().activechats.get(x).getChatStatus().equals("ended")) {
                                chatView.putExtra("msgArr", getInitialVisitorMessage());
                            } else if (Integer.parseInt(visitors.get(positionHolder).getVisitorChatId()) != ActiveChats.getInstance().activechats.get(x).getChatId()) {
                                chatView.putExtra("msgArr", getInitialVisitorMessage());
                            } else {
                                chatView.putExtra("msgArr", ActiveChats.getInstance().activechats.get(x).getMessages().toString());
                            }
                        }
                    }
                }
                getActivity().startActivity(chatView);
                // Unlike the other receivers this one does not register itself again, so further
                // beginVisitorChat broadcasts are ignored until onResume registers it.
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(beginVisitorChat);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(beginVisitorChat);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshListView);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshListViewFailed);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(visitorChatFailed);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshListView, new IntentFilter("refreshListView"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshListViewFailed, new IntentFilter("refreshListViewFailed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(beginVisitorChat, new IntentFilter("beginVisitorChat"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(visitorChatFailed, new IntentFilter("visitorChatFailed"));
    }
}
