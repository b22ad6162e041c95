/*
 * Shows the agent's active chats in a list and keeps it in step with local broadcasts. While the
 * fragment is resumed, three receivers are registered: refreshListView parses the chat JSON into
 * the activechats field and the adapter, updateEndChat empties the list and calls
 * DataManager.agentChatLoad, and refreshListViewFailed only hides the spinner. A tap opens
 * ClientChat with the tapped chat's messages, and a long press offers a delete that goes through
 * DataManager.agentChatEnd. Both click handlers read activechats by position, so it must hold the
 * same items, in the same order, as the adapter shows.
 */
package com.lorrotia.erezmobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cocosw.bottomsheet.BottomSheet;

import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;

public class ActiveChats extends Fragment{
	public ListView lvActiveChats;
	/**
	 * The list the adapter was built on; updateEndChat clears it directly.
	 */
	private ArrayList<ActiveChat> aActiveChats;
	private ActiveChatsAdapter mAdapter;
	
	/**
	 * Last list parsed by refreshListView; the click handlers index into it, not into the adapter.
	 */
	ArrayList<ActiveChat> activechats;
	ProgressBar progBar;
	
	/**
	 * Set in onCreateView and returned by getInstance; null before the first view is created.
	 */
	static ActiveChats instance;
	
	Connectivity connectivity;

	private BroadcastReceiver refreshListView=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				SharedPreferences prefs = getActivity().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);

				String chats = intent.getStringExtra("chatData");
				Boolean showDnd = intent.getBooleanExtra("Dnd", false);
				// The Dnd preference is written and changeDNDMode sent only when the broadcast
				// value differs from the stored one, so repeated refreshes with the same flag send
				// nothing.
				if(showDnd != prefs.getBoolean("Dnd", false)) {
					if(showDnd)
						prefs.edit().putBoolean("Dnd", true).apply();
					else
						prefs.edit().putBoolean("Dnd", false).apply();

					changeDNDMode(getActivity());
				}


				// A missing or malformed chatData string throws here, which skips the list update
				// and leaves the progress bar as it was; the empty catch hides the error.
				JSONArray arr = new JSONArray(chats);
				activechats = ActiveChat.fromJson(arr);


				// Clearing before addAll replaces the contents rather than appending, so a chat
				// absent from the new data disappears from the list.
				mAdapter.clear();
				// Add all
				mAdapter.addAll(activechats);
				// Invalidate the views
				lvActiveChats.invalidateViews();
				// Notify that the dataset has changed
				mAdapter.notifyDataSetChanged();
				
				progBar.setVisibility(View.INVISIBLE);
			}catch (Exception E ){
			}
			// Unregistering before registering again leaves this receiver registered once for the
			// same action, whether or not the update above succeeded.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshListView);
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshListView, new IntentFilter("refreshListView"));
			// The launcher badge count is cleared after every refresh broadcast, including ones
			// whose parse failed.
			ShortcutBadger.removeCount(UILApplication.getAppContext());
		}
		
	};

	private BroadcastReceiver updateEndChat=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// The shown list is emptied before the reload call so an ended chat does not stay
			// visible.
			aActiveChats.clear();
			mAdapter.notifyDataSetChanged();
			DataManager.agentChatLoad(getActivity(), 0);
			LocalBroadcastManager.getInstance(context).unregisterReceiver(updateEndChat);
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateEndChat, new IntentFilter("updateEndChat"));
		}
	};

	private BroadcastReceiver refreshListViewFailed=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			progBar.setVisibility(View.INVISIBLE);
			
			LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshListViewFailed);
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshListViewFailed, new IntentFilter("refreshListViewFailed"));
		}
	};
	
	public static ActiveChats getInstance() {
		return instance;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		connectivity=new Connectivity(getActivity());
		 	
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.active_chat, container, false);
		lvActiveChats = v
				.findViewById(R.id.activeChatListView);
		progBar = v
				.findViewById(R.id.chat_progress);
		
        
        // Construct the data source
        aActiveChats = new ArrayList<ActiveChat>();
        // Create the adapter to convert the array to views
        mAdapter = new ActiveChatsAdapter(getActivity(), aActiveChats);
        // Attach the adapter to a ListView
        
      
        lvActiveChats.setAdapter(mAdapter);
        
        instance = this;

		setupChatSelectedListener();

		lvActiveChats.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
				final Integer chatId = activechats.get(position).getChatId();
				BottomSheet dialog =
						new BottomSheet.Builder(getActivity(), R.style.BottomSheet_StyleDialog)
								.title("Delete this chat?")
								.sheet(R.menu.chat_menu)
								.listener(new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										if (which == R.id.delete) {
                                                // The chat pressed is taken at the long press, so a
                                                // refresh while the sheet is open cannot change it.
                                                DataManager.agentChatEnd(getActivity(), chatId, "true", false);
										}
									}
								})
								.show();

				return true;
			}
		});

        return v;
    }
	
	
	private void setupChatSelectedListener() {
	lvActiveChats.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterview, View component, int position, long id) {
			Intent i =  new Intent(getActivity(), ClientChat.class);
			// Chats in the "request" status get a one-entry array built from the preview text
			// instead of the full messages array, so ClientChat receives a JSON array string under
			// msgArr in both cases.
			if(activechats.get(position).getChatStatus().equals("request")) {
				i.putExtra("msgArr", activechats.get(position).getInitialVisitorMessage());
			}
			else {
				i.putExtra("msgArr", activechats.get(position).getMessages().toString());
			}
			i.putExtra("clientName", activechats.get(position).getClientName());
			i.putExtra("chatId", activechats.get(position).getChatId());
			i.putExtra("chatStatus", activechats.get(position).getChatStatus());
			getActivity().startActivity(i);
			// The hosting activity is closed after starting ClientChat, so this list's activity is
			// not left under the chat screen.
			getActivity().finish();
		}
      });
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Receivers are registered here and removed in onPause, so broadcasts sent while the
		// fragment is paused are not delivered to it.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshListView, new IntentFilter("refreshListView"));

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateEndChat, new IntentFilter("updateEndChat"));
		
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshListViewFailed, new IntentFilter("refreshListViewFailed"));

	}
	
	@Override
	public void onPause() {
		super.onPause();
				
				
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshListView);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateEndChat);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshListViewFailed);

	}

	/**
	 * Sends a changeDNDMode action with no extras; its receivers must read the Dnd preference,
	 * which refreshListView has already updated.
	 */
	private static void changeDNDMode(Activity aActivity) {
		LocalBroadcastManager.getInstance(aActivity).sendBroadcast(new Intent("changeDNDMode"));
	}

}
