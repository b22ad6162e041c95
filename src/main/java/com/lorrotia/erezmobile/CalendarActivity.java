/*
 * Shows the calendar events saved by the last sync without using the network. onCreate sets up an
 * empty list with a spinner and starts AsyncGetData, which reads the file in the background into
 * the shared calendars field. Its onPostExecute then runs on the main thread, swaps that list into
 * the adapter and hides the spinner. Back closes the side menu first; otherwise it finishes,
 * bringing Home to the front only when online.
 */
package com.lorrotia.erezmobile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

/**
 * Lists the calendar events of the last sync, read from hardFiles/calendar.txt, so it works
 * offline.
 */
public class CalendarActivity extends BaseActivity {

    ListView listView;
    ProgressBar proghud;
    CalendarAdapter calendarAdapter;
    ArrayList<Calendars> calendars;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        overridePendingTransition(0, 0);
        // Records this screen as the current one under whichActivity, as the other screens do.
        editor.putString("whichActivity", "calendar");
        editor.apply();

        listView = findViewById(R.id.listView);
        proghud = findViewById(R.id.progressBar);
        proghud.setVisibility(View.VISIBLE);
        // Starts empty so the list can be shown before the file has been read.
        calendarAdapter = new CalendarAdapter(this, new ArrayList<Calendars>());
        listView.setAdapter(calendarAdapter);

        View v = LayoutInflater.from(this).inflate(R.layout.actionbar_logo, null);
        // Only the title is shown in the custom action bar; the logo is hidden.
        v.findViewById(R.id.actionBarLogo).setVisibility(View.GONE);
        TextView title = v.findViewById(R.id.action_bar_title);
        title.setText("Calendar");
        actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        new AsyncGetData().execute();
    }

    @Override
    public void onBackPressed() {
        if (menu.isMenuShowing()) {
            menu.toggle();
        } else {
            // As in Clients and Reservations: online, Home is brought back to the front.
            if (connectivity.amOnline()) {
                Intent i = new Intent(this, Home.class);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                editor.putString("whichActivity", "home");
                editor.apply();
                startActivity(i);
            }
            // Offline the screen just finishes, leaving whatever is below it.
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the side menu so it is not open when the screen comes back.
        if (menu.isMenuShowing()) {
            menu.toggle();
        }
    }

    /**
     * Reads the saved file off the main thread. A missing or unreadable file shows an empty list.
     */
    class AsyncGetData extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Reset first, so a missing file or bad JSON leaves an empty list rather than the
            // previous one.
            calendars = new ArrayList<>();
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.lorrotia.erezmobile/hardFiles/calendar.txt");
            try {
                calendars = Calendars.fromJson(new JSONArray(FileUtils.readFileToString(file)));
            } catch (Exception e) {
                Log.d("Error = ", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs after doInBackground has returned, so the field it wrote is
            // complete here.
            calendarAdapter.clear();
            calendarAdapter.addAll(calendars);
            proghud.setVisibility(View.INVISIBLE);
        }
    }
}
