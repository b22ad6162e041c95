/*
 * Hosts the chat screen: an active-chats tab and a visitors tab in a ViewPager bound to a
 * TabLayout, with a centered "Chat" title and an options menu for Do Not Disturb and the sliding
 * menu. As pages scroll, it records on the application whether visitors are showing and switches
 * the sliding menu's swipe mode. While resumed, it listens for a local "changeDNDMode" broadcast
 * that updates the DND icon. Pressing back after opening from a push notification, when this is
 * the only activity in the task, auto-logs in or opens the offline screen instead of just
 * finishing.
 */
package com.lorrotia.erezmobile;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class ChatActivity extends BaseActivity {

	Menu optionsMenu;
	UILApplication app;
	public ChatViewPagerAdapter adapter;
	private ViewPager viewPager;
	private TabLayout allTabs;
	private ActiveChats activeChats;
	private Visitors visitors;
	Connectivity connectivity;
	Boolean fromPushNotification;
	SharedPreferences prefs;
	SweetAlertDialog dndAlert;
	/**
	 * Set in onCreate, so getInstance returns the last ChatActivity created, or null if none has
	 * been created yet.
	 */
	public static ChatActivity instance = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		UILApplication.setSelectedIndex(9);
		overridePendingTransition(0,0);

		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mCustomView = mInflater.inflate(R.layout.actionbar_logo , null);

		ImageView myImage = mCustomView.findViewById(R.id.actionBarLogo);

		myImage.setVisibility(View.GONE);

		mCustomView.invalidate();

		prefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
		// Opening the chat screen resets the badge counter in userPrefs, which is stored as a
		// string.
		prefs.edit().putString("badge_count", "0").apply();
		connectivity = new Connectivity(getApplicationContext());

		// Read by onBackPressed, which only takes its relogin or offline path when this flag is
		// true.
		fromPushNotification = getIntent().getBooleanExtra("fromPushNotification", false);
		app = (UILApplication) getApplication();
		app.setVisitorsShowing(false);


		final TextView title = mCustomView.findViewById(R.id.action_bar_title); //id of your textview in toolbar layout
		title.setText("Chat");

		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);

		// The shared action bar layout is reused with its logo image hidden, so only the title
		// text shows.
		actionBar.setCustomView(mCustomView, params);

		instance = this;

		findAllWidgets();
		setupViewPager();
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Position is the leftmost visible page. While swiping from the first tab to the
				// second it stays 0, so the flag and the touch mode only switch once page 1 fills
				// the screen, and any position other than 0 counts as visitors.
				app = (UILApplication) getApplication();
				// Sliding menu touch mode: no swipe on the first tab, fullscreen swipe on the second
				switch(position) {
					case 0:
						app.setVisitorsShowing(false);
						menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
						break;
					default:
						app.setVisitorsShowing(true);
						menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
						break;
				}
			}

			@Override
			public void onPageSelected(int position) {
				// Notifying the pager adapter on each page change makes the ViewPager query it
				// again for its pages.
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		allTabs.setupWithViewPager(viewPager);
		// This second call builds a fresh adapter with new fragment instances and installs it. The
		// adapter field read by the listeners now points to this one, and another tab-selected
		// listener is added next to the first.
		setupViewPager();
	}

	public static ChatActivity getInstance(){
		return instance;
	}

	private void findAllWidgets(){
		viewPager = findViewById(R.id.viewpager);
		allTabs = findViewById(R.id.tabs);
	}

	private void setupViewPager(){
		adapter = new ChatViewPagerAdapter(getSupportFragmentManager());
		activeChats = new ActiveChats();
		visitors = new Visitors();
		// The order fixes tab 0 as active chats and tab 1 as visitors, the split the page listener
		// depends on.
		adapter.addFragment(activeChats, "Active Chats");
		adapter.addFragment(visitors, "Visitors");
		setViewPageAdapter();
	}

	private void setViewPageAdapter(){
		viewPager.setAdapter(adapter);
		allTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Selecting a tab moves the pager; reselecting the current tab only refreshes the
				// adapter.
				viewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				adapter.notifyDataSetChanged();
			}
		});
	}

	private BroadcastReceiver changeDNDMode = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Relies on onCreateOptionsMenu having run, because optionsMenu is only set there.
			MenuItem dndItem = optionsMenu.findItem(R.id.dnd);
			if(prefs.getBoolean("Dnd", false)){
				dndItem.setIcon(R.mipmap.dnd_off);
			} else {
				dndItem.setIcon(R.mipmap.dnd_on);
			}
			// Unregistering and registering again leaves the receiver listening for the same
			// action until onPause removes it.
			LocalBroadcastManager.getInstance(context).unregisterReceiver(changeDNDMode);
			LocalBroadcastManager.getInstance(context).registerReceiver(changeDNDMode,
					new IntentFilter("changeDNDMode"));
			// This rebuilds the menu through onCreateOptionsMenu, which sets the DND icon again
			// from the same preference.
			invalidateOptionsMenu();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.menu_dnd, menu);
		// Both resources inflate into one menu: the DND item comes from menu_dnd and the toggle
		// item from toggle_slide.
		getMenuInflater().inflate(R.menu.toggle_slide, menu);
		MenuItem dndItem = optionsMenu.findItem(R.id.dnd);
		if(prefs.getBoolean("Dnd", false)){
			dndItem.setIcon(R.mipmap.dnd_on);
		} else {
			dndItem.setIcon(R.mipmap.dnd_off);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == R.id.toggle_item) {
			// The soft keyboard is hidden before the sliding menu opens or closes, but only when
			// some view holds focus.
			if (getCurrentFocus() != null) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(), 0);
			}
			menu.toggle();
			return true;
		}
		if(id == R.id.dnd){
			// Both branches confirm and then call the same DataManager method. The current
			// preference only picks the dialog wording; the actual switch is left to that call.
			if(prefs.getBoolean("Dnd", false)){
				dndAlert = new SweetAlertDialog(ChatActivity.this, SweetAlertDialog.NORMAL_TYPE);
				dndAlert.setTitleText("Do Not Disturb");
				dndAlert.setContentText("You are currently in Do Not Disturb mode. Do " +
						"you wish to disable this?");
				dndAlert.setCancelable(false);
				dndAlert.setCancelText("Cancel").setConfirmText("Yes").showCancelButton(true)
						.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog){
								sDialog.dismiss();
								DataManager.agentChatSetMobileDnd(ChatActivity.this);
							}
						})
						.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								sDialog.dismiss();
							}
						})
						.show();
			} else {
				dndAlert = new SweetAlertDialog(ChatActivity.this, SweetAlertDialog.NORMAL_TYPE);
				dndAlert.setTitleText("Do Not Disturb");
				dndAlert.setContentText("You are about to enable Do Not Disturb mode. You will " +
						"not receive chat requests while this is enabled.");
				dndAlert.setCancelable(false);
				dndAlert.setCancelText("Cancel").setConfirmText("OK").showCancelButton(true)
						.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog){
								sDialog.dismiss();
								DataManager.agentChatSetMobileDnd(ChatActivity.this);
							}
						})
						.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								sDialog.dismiss();
							}
						})
						.show();
			}
		}

		// The DND choice also reaches here after its dialog is shown, instead of returning true as
		// the toggle does.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// isTaskRoot means nothing sits below this activity, so a plain finish would leave the
		// app. Instead, when online it auto-logs in with the saved token (or "" if none is saved),
		// and when offline it opens OfflineActivity with whichActivity set to "home".
		if (this.fromPushNotification && isTaskRoot()) {
			if (connectivity.amOnline()){
				AutoLogin autoLogin = new AutoLogin();
				autoLogin.fromSplashScreen = true;
				autoLogin.autoLogin(prefs.getString("AuthToken", ""));
			} else {
				Intent intent = new Intent(ChatActivity.this, OfflineActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				editor.putString("whichActivity", "home");
				editor.apply();
				startActivity(intent);
				finish();
			}
		} else {
			finish();
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// Pairs with the registration in onResume, so DND broadcasts sent while the screen is
		// paused are not received.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(changeDNDMode);
	}

	@Override
	public void onResume(){
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(changeDNDMode,
				new IntentFilter("changeDNDMode"));

		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification the app has posted, not only chat ones, each time the screen
		// resumes.
		mNotificationManager.cancelAll();
	}
}
