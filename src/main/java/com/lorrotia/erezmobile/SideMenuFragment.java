/*
 * Builds the side navigation menu from two resource arrays, sends each row tap to an activity or
 * action, and schedules or cancels a repeating sync reminder alarm. onCreateView reads the user
 * preferences, fills the list with title and image pairs, and registers this fragment as the click
 * listener. onItemClick treats the row position as a fixed index into the menu order, checks
 * connectivity for some rows, and then asks the base activity's menu to show its content after 50
 * ms. The sync dialog on position 10 stores the choice and calls setSyncOptions, which uses the
 * alarm manager and pending intent built in onCreateView, so that method needs onCreateView to
 * have run first. onDestroyView unregisters the adapter's logout receiver.
 */
package com.lorrotia.erezmobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;

import leadForm.LeadFormList;

import taskManager.activity.TaskActivity;

public class SideMenuFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Root view inflated in onCreateView and returned as this fragment's view.
     */
    View widget;
    /**
     * One entry per title, in resource order, so an item's index equals the position handled by
     * onItemClick.
     */
    List<SideMenu> rowItems;
    ListView listView;
    SideMenuAdapter adapter;
    String[] titles;
    /**
     * Read only inside onCreateView and recycled there, so it can't be read after that method
     * returns.
     */
    TypedArray images;
    /**
     * Shared editor for all preference writes in this class; each write path ends with apply().
     */
    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    Connectivity connectivity;
    //CALENDAR
    AlarmManager alarmManager;
    Intent alarmIntent;
    /**
     * Broadcast to SyncReceiver under request code 1001; setSyncOptions reuses this same
     * PendingIntent both to schedule the alarm and to cancel it.
     */
    PendingIntent pendingIntent;
    /**
     * Points at the last fragment whose onCreateView ran, and stays null until one has run.
     */
    static SideMenuFragment instance;
    public static SideMenuFragment getInstance(){
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        Context con = UILApplication.getAppContext();
        // Preferences come from the application context, so they are the same "userPrefs" store
        // the other screens read.
        prefs = con.getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        editor = prefs.edit();

        //Inflating the view. Can't use setContentView() in Fragment
        widget = inflater.inflate(R.layout.fragment_widget, container, false);

        connectivity = new Connectivity(UILApplication.getAppContext());

        //CALENDAR
        alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        alarmIntent = new Intent(getActivity(), SyncReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(getActivity(), 1001, alarmIntent, PendingIntent.FLAG_IMMUTABLE);

        // agentName is looked up in the hosting activity, not in widget, so the activity's layout
        // must already be set; if either name is missing, the text is just the joining space.
        TextView textView = getActivity().findViewById(R.id.agentName);
        textView.setText(prefs.getString("agentFirstName", "") +" "+ prefs.getString("agentLastName", ""));

        //Keep a static reference for getInstance()
        instance = this;

        //initialize rowItems array
        rowItems = new ArrayList<>();
        titles = getResources().getStringArray(R.array.widget_title);
        // getResourceId(i, -1) gives -1 for any title that has no matching image entry.
        images = getResources().obtainTypedArray(R.array.widget_pics);

        //set-up rowItems array to the size of the titles array. Uses a titles title with an image.
        for (int i = 0; i < titles.length; i++) {
            SideMenu item = new SideMenu(titles[i],images.getResourceId(i, -1));
            rowItems.add(item);
        }
        //create listview and pass in images, titles, and fragment instance
        listView = getActivity().findViewById(R.id.widgetlist);
        adapter = new SideMenuAdapter(getActivity(), rowItems, this);
        listView.setAdapter(adapter);
        // The resource ids have already been copied into the SideMenu items, so the typed array
        // can be released here.
        images.recycle();
        listView.setOnItemClickListener(this);

        return widget;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter made with this view registered its logout receiver; it goes with the view,
        // so a closed screen's menu neither leaks nor logs out again.
        LocalBroadcastManager.getInstance(UILApplication.getAppContext()).unregisterReceiver(adapter.logUserOut);
    }

    /**
     * Handles a row tap: highlights the row, finds which activity is hosting the menu, acts on the
     * position, and then closes the menu.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.setSelectedIndex(position);
        FragmentActivity con = getActivity();
        Class currentClass = null;
        try {
            // Throws NullPointerException when the fragment is detached, which the
            // ClassNotFoundException catch below does not handle.
            Objects.requireNonNull(con);
            // Loading the host's own class by name gives back that class, whose toString() is
            // "class " plus the full name; the cases below compare against that text so they don't
            // reopen the current screen.
            currentClass = Class.forName(con.getClass().getName());
            System.out.println("CLASS NAME = " + currentClass.toString());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Each case number matches the order of the widget_title array, so reordering that array
        // changes what each row opens.
        switch(position){
            case 0:
                // Home is opened only when online; offline, noConnection sends the user to the
                // offline screen instead.
                if(connectivity.amOnline()) {
                    DataManager.fromAutoLogin = false;
                    Intent intent = new Intent(getActivity(), Home.class);
                    startActivity(intent);
                    // Tells Home, through a preference, to load tasks online.
                    editor.putBoolean("shouldLoadTaskOnline", true);
                    editor.apply();
                }else{ noConnection(); }
                break;

            case 1:
                Objects.requireNonNull(currentClass);
                // For example, tapping position 1 while on Clients starts nothing, and the menu
                // just closes below.
                if(!currentClass.toString().equals("class com.lorrotia.erezmobile.Clients")) {
                    DataManager.isClientLoadedFromTask = false;
                    Intent intent1 = new Intent(getActivity(), Clients.class);
                    startActivity(intent1);
                }
                break;

            case 2:
                Objects.requireNonNull(currentClass);
                if(!currentClass.toString().equals("class com.lorrotia.erezmobile.Reservations")) {
                    DataManager.isClientLoadedFromTask = false;
                    Intent intent = new Intent(getActivity(), com.lorrotia.erezmobile.Reservations.class);
                    startActivity(intent);
                }
                break;

            case 3:
                Objects.requireNonNull(currentClass);
                if(!currentClass.toString().equals("class com.lorrotia.erezmobile.CalendarActivity")) {
                    Intent intent = new Intent(getActivity(), com.lorrotia.erezmobile.CalendarActivity.class);
                    startActivity(intent);
                }
                break;
            case 4:
                Objects.requireNonNull(currentClass);
                if(!currentClass.toString().equals("class leadForm.LeadFormList")) {
                    Intent intent = new Intent(getActivity(), LeadFormList.class);
                    startActivity(intent);
                }
                break;

            case 5:
                Objects.requireNonNull(currentClass);
                if(!currentClass.toString().equals("class taskManager.activity.TaskActivity")) {
                    Intent intent = new Intent(getActivity(), TaskActivity.class);

                    //open without a transition animation
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
                break;
            case 6:
                // Positions 6 to 8 need a connection and fall back to the offline screen
                // otherwise.
                if(connectivity.amOnline()) {
                    Intent intent = new Intent(getActivity(), FindACruise.class);
                    startActivity(intent);
                }else{ noConnection(); }
                break;
            case 7:
                if(connectivity.amOnline()) {
                    Intent intent = new Intent(getActivity(), CPHub.class);
                    startActivity(intent);
                }else{ noConnection(); }
                break;
            case 8:
                if(connectivity.amOnline()) {
                    Intent intent = new Intent(getActivity(), AdditionalSections.class);
                    startActivity(intent);
                }else{ noConnection(); }
                break;
            case 9:
                // Chat needs a connection and is skipped when it is already the current screen.
                if (connectivity.amOnline()) {
                    Objects.requireNonNull(currentClass);
                    if (!currentClass.toString().equals("class com.lorrotia.erezmobile.ChatActivity")) {
                        Intent intent = new Intent(getActivity(), ChatActivity.class);
                        startActivity(intent);
                    }
                }else {
                    noConnection();
                }
                break;
            case 10:
                FragmentActivity activity = getActivity();
                Objects.requireNonNull(activity);
                //SETTINGS AND ALARM MANAGER//
                new MaterialDialog.Builder(activity)
                        .title("CP Maxx Sync Reminders")
                        .titleColor(getResources().getColor(R.color.cpmaxx_blue))
                        .negativeColor(getResources().getColor(R.color.cpmaxx_blue))
                        .positiveColor(getResources().getColor(R.color.cpmaxx_blue))
                        .negativeText("Cancel")
                        .items(R.array.sync_options)
                        .itemsCallbackSingleChoice(prefs.getInt("setSync", 0), new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // Each option first reschedules the alarm and then stores both its
                                // index and its label.
                                switch(which){
                                    case 0:
                                        setSyncOptions("daily");
                                        editor.putInt("setSync", 0);
                                        editor.putString("syncTime", "daily");
                                        break;
                                    case 1:
                                        setSyncOptions("weekly");
                                        editor.putInt("setSync", 1);
                                        editor.putString("syncTime", "weekly");
                                        break;
                                    case 2:
                                        setSyncOptions("monthly");
                                        editor.putInt("setSync", 2);
                                        editor.putString("syncTime", "monthly");
                                        break;
                                    case 3:
                                        setSyncOptions("never");
                                        editor.putInt("setSync", 3);
                                        editor.putString("syncTime", "never");
                                        break;
                                }
                                // Stores the chosen index again, for every value of which, before
                                // the single apply() below.
                                editor.putInt("setSync", which);
                                editor.apply();
                                return true;
                            }
                        })
                        .positiveText("Set Schedule")
                        .show();
                break;
            case 11:
                DataManager.logoutUser(getActivity());
                break;
        }
        // The Handler is created on the main thread during the click, so the Runnable runs there;
        // every tap, including one that opens nothing, closes the menu 50 ms later.
        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                BaseActivity.getInstance().menu.showContent();
            }
        };
        handler.postDelayed(r, 50);
    }

    /**
     * Opens the offline screen and records "home" under whichActivity for that screen to read.
     */
    private void noConnection(){
        Intent intent = new Intent(getActivity(), OfflineActivity.class);
        //open without a transition animation
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        editor.putString("whichActivity", "home");
        editor.apply();
        startActivity(intent);
    }

    //Schedules or cancels the repeating sync reminder alarm
    public void setSyncOptions(String which){
        // The first trigger is this moment plus the offset for the chosen option; any other string
        // schedules nothing.
        Calendar mCalendar = Calendar.getInstance();
        if(which.equals("daily")){
            mCalendar.add(Calendar.DAY_OF_YEAR, 1);
            // setInexactRepeating replaces any alarm already set for the same PendingIntent, so a
            // new choice swaps out the old schedule.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, pendingIntent);
        } else if(which.equals("weekly")){
            mCalendar.add(Calendar.DAY_OF_YEAR, 7);
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY*7, pendingIntent);
        } else if(which.equals("monthly")){
            // The monthly interval is the length of the current month; for example, in April the
            // first alarm is 30 days from now and it then repeats every 30 days, whatever the
            // later months hold.
            Integer currentMonth = mCalendar.get(Calendar.MONTH);
            if((currentMonth == Calendar.JANUARY || currentMonth == Calendar.MARCH || currentMonth == Calendar.MAY || currentMonth == Calendar.JULY || currentMonth == Calendar.AUGUST || currentMonth == Calendar.OCTOBER || currentMonth == Calendar.DECEMBER)){
                mCalendar.add(Calendar.DAY_OF_YEAR, 31);
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY*31, pendingIntent);
            }
            if((currentMonth == Calendar.APRIL || currentMonth == Calendar.JUNE || currentMonth == Calendar.SEPTEMBER || currentMonth == Calendar.NOVEMBER)){
                mCalendar.add(Calendar.DAY_OF_YEAR, 30);
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY*30, pendingIntent);
            }
            if(currentMonth == Calendar.FEBRUARY){
                Calendar cal = GregorianCalendar.getInstance();
                // The leap-year test uses the year of mCalendar; the second calendar is only there
                // to call isLeapYear.
                if(((GregorianCalendar) cal).isLeapYear(mCalendar.get(Calendar.YEAR))){
                    mCalendar.add(Calendar.DAY_OF_YEAR, 29);
                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(),
                            AlarmManager.INTERVAL_DAY*29, pendingIntent);
                }else{
                    mCalendar.add(Calendar.DAY_OF_YEAR, 28);
                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(),
                            AlarmManager.INTERVAL_DAY*28, pendingIntent);
                }
            }
        }else if(which.equals("never")){
            // Removes the scheduled alarm; the PendingIntent stays valid for a later choice.
            alarmManager.cancel(pendingIntent);
        }
    }
}
