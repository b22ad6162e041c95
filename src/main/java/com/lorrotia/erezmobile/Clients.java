/*
 * Shows the client list read from a JSON file on external storage, lets the user filter it by
 * typing, and acts on a tapped or long-pressed row. onCreate wires up the views and listeners,
 * then starts AsyncGetData, which parses the file into clients off the main thread and fills the
 * adapter afterwards; until then the list is empty and the progress bar shows. Typing builds
 * tempArrayList from clients and swaps in a new adapter over it, so both click listeners index
 * tempArrayList whenever the search box has text. DataManager.isClientLoadedFromTask turns the
 * screen into a picker: a tap writes the chosen client to the userPrefs preferences and closes the
 * screen, instead of opening details or contact options.
 */
package com.lorrotia.erezmobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.cocosw.bottomsheet.BottomSheet;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

/**
 * The class's own onItemClick is empty; row taps are handled by the anonymous listener set in
 * onCreate.
 */
public class Clients extends BaseActivity implements AdapterView.OnItemClickListener {
   public ListView listView;
   ProgressBar proghud;
    ClientsAdapter clientsAdapter;
    /**
     * Starts empty and backs the first adapter; because an ArrayAdapter works on the list it was
     * given, onPostExecute's clear and addAll change this list.
     */
    private ArrayList<Client> aClient;
    /**
     * Full list parsed from the file by AsyncGetData; it stays null until doInBackground succeeds,
     * and both the search filter and the row listeners read it.
     */
    public ArrayList<Client> clients;
    EditText editSearch;
    /**
     * Set true when the search box is touched and false by hideKeyboard; a row tap while it is
     * true and the box is empty only closes the keyboard.
     */
    Boolean isKeyBoardShowing = false;
    /**
     * Rows matching the current search text, rebuilt on every text change; row positions index
     * this list while the box has text.
     */
    ArrayList<Client> tempArrayList;
    Connectivity connectivity;
    /**
     * userPrefs holds the whichActivity marker, the homeRefresh flag and the picked client's name
     * and id written by this screen.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;


   /**
    * Set in onCreate so other classes can reach the running list through getInstance; it is null
    * before the first onCreate.
    */
   static Clients clientsActivity;

    public static Clients getInstance() {
        return clientsActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clients);
        overridePendingTransition(0, 0);
        prefs = getSharedPreferences(
                "userPrefs", MODE_PRIVATE);

        editor = prefs.edit();
        // Records that the client list is the current screen before anything else runs.
        editor.putString("whichActivity", "client");
        editor.apply();
        clientsActivity = this;
        connectivity = new Connectivity(getApplicationContext());
        // Keeps the keyboard closed on arrival even though the search box is in the layout.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        listView = findViewById(R.id.listView);
        proghud = findViewById(R.id.progressBar);
        // Stays visible until onPostExecute has filled the list.
        proghud.setVisibility(View.VISIBLE);
         aClient = new ArrayList<Client>();
        // Not attached to listView yet; onPostExecute sets it once the file has been read.
        clientsAdapter = new ClientsAdapter(this, aClient);
        editSearch = findViewById(R.id.search);

        LayoutInflater inflator = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout params are supplied when it is set as the
        // action bar's custom view.
        View v = inflator.inflate(R.layout.actionbar_logo, null);
        ImageView imgV = v.findViewById(R.id.actionBarLogo);
        imgV.setVisibility(View.GONE);
        v.invalidate();
        listView.setLongClickable(true);
        TextView titleTV = v.findViewById(R.id.action_bar_title);
        titleTV.setText("Clients");
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        actionBar.setCustomView(v, params);
        // The file read runs in the background; everything below is wired up before any data
        // exists.
        new AsyncGetData().execute();

        // In picker mode the sliding menu cannot be swiped open, and onCreateOptionsMenu also
        // leaves out its toggle.
        if (DataManager.isClientLoadedFromTask){
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        }


        listView.setOnItemClickListener(
                new android.widget.AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> adapter, final View v,
                                            final int tempPosition, long id) {
                        // A tap while the keyboard is up over an empty search box only closes the
                        // keyboard, so the first tap after searching nothing does not act on a
                        // row.
                        if (isKeyBoardShowing && editSearch.getText().length() <= 0) {
                            hideKeyboard(v);
                        } else {
                            Connectivity con = new Connectivity(getApplicationContext());

                            // Outside picker mode a tap either shows contact options (offline) or
                            // opens the details screen (online).
                            if (!DataManager.isClientLoadedFromTask) {

                                if (!con.amOnline()) {
                                    // While a search shows, the rows are those of tempArrayList.
                                    final ArrayList<Client> clients = editSearch.getText().length() > 0 ? tempArrayList : Clients.this.clients;

                                    // The sheet depends on which of email and phone are non-empty:
                                    // both gives call, email and text; email only gives email;
                                    // phone only gives call and text; neither gives
                                    // menu_offline_3, whose choices do nothing.
                                    if (!clients.get(tempPosition).getEmail().equals("") && !clients.get(tempPosition).getPhoneNumber().equals("")) {
                                        new BottomSheet.Builder(Clients.this, R.style.BottomSheet_StyleDialog)
                                                .title("Offline Client Options for " + clients.get(tempPosition).getFullName()).sheet(R.menu.offline_menu).listener(new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                switch (which) {
                                                    case R.id.call:
                                                        // ACTION_DIAL opens the dialer with the number
                                                        // filled in; it does not place the call itself.
                                                        Intent callIntent = new Intent(Intent.ACTION_DIAL,
                                                                Uri.parse("tel:" + clients.get(tempPosition).getPhoneNumber()));
                                                        startActivity(callIntent);
                                                        break;
                                                    case R.id.email:
                                                        // EXTRA_EMAIL takes an array of addresses, here just
                                                        // the client's one; the chooser lets the user pick
                                                        // the mail app.
                                                        Intent i = new Intent(Intent.ACTION_SEND);
                                                        i.setType("text/plain");
                                                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{clients.get(tempPosition).getEmail()});
                                                        startActivity(Intent.createChooser(i, "Pick an Email provider"));
                                                        break;
                                                    case R.id.textmessage:
                                                        // An sms: URI opens a messaging app addressed to the
                                                        // client's number.
                                                        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                                        smsIntent.setData(Uri.parse("sms:" + clients.get(tempPosition).getPhoneNumber()));
                                                        startActivity(smsIntent);
                                                        break;
                                                }
                                            }
                                        }).show();
                                    } else if (!clients.get(tempPosition).getEmail().equals("") && clients.get(tempPosition).getPhoneNumber().equals("")) {
                                        // Email-only client: the sheet offers just the email
                                        // action.
                                        new BottomSheet.Builder(Clients.this, R.style.BottomSheet_StyleDialog)
                                                .title("Offline Client Options for " + clients.get(tempPosition).getFullName()).sheet(R.menu.menu_offline_2).listener(new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                switch (which) {
                                                    case R.id.email:
                                                        Intent i = new Intent(Intent.ACTION_SEND);
                                                        i.setType("text/plain");
                                                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{clients.get(tempPosition).getEmail()});
                                                        startActivity(Intent.createChooser(i, "Pick an Email provider"));
                                                        break;
                                                }
                                            }
                                        }).show();
                                    } else if (clients.get(tempPosition).getEmail().equals("") && !clients.get(tempPosition).getPhoneNumber().equals("")) {
                                        // Phone-only client: the sheet offers call and text.
                                        new BottomSheet.Builder(Clients.this, R.style.BottomSheet_StyleDialog)
                                                .title("Offline Client Options for " + clients.get(tempPosition).getFullName()).sheet(R.menu.menu_offline_1).listener(new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                switch (which) {
                                                    case R.id.call:
                                                        Intent callIntent = new Intent(Intent.ACTION_DIAL,
                                                                Uri.parse("tel:" + clients.get(tempPosition).getPhoneNumber()));
                                                        startActivity(callIntent);
                                                        break;
                                                    case R.id.textmessage:
                                                        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                                        smsIntent.setData(Uri.parse("sms:" + clients.get(tempPosition).getPhoneNumber()));
                                                        startActivity(smsIntent);
                                                        break;
                                                }
                                            }
                                        }).show();
                                    } else {
                                        // No email and no phone: the sheet is shown but its
                                        // listener ignores every choice.
                                        new BottomSheet.Builder(Clients.this, R.style.BottomSheet_StyleDialog)
                                                .title("Offline Client Options for " + clients.get(tempPosition).getFullName()).sheet(R.menu.menu_offline_3).listener(new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).show();
                                    }
                                } else {
                                    // Online, the tapped client's ID is passed to ClientDetails,
                                    // taken from the filtered list while a search is active.
                                    if (editSearch.getText().length() > 0) {
                                        Intent i = new Intent(getApplicationContext(), ClientDetails.class);
                                        i.putExtra("ID", tempArrayList.get(tempPosition).getID());
                                        startActivity(i);


                                    } else {
                                        Intent i = new Intent(getApplicationContext(), ClientDetails.class);
                                        i.putExtra("ID", clients.get(tempPosition).getID());
                                        startActivity(i);
                                    }
                                }
                            } else {
                                // Picker mode: the chosen client's name and id go to userPrefs,
                                // and finish() returns to the screen that opened this one.
                                if (editSearch.getText().length() > 0) {
                                    editor = prefs.edit();
                                    editor.putString("selectedClientName", tempArrayList.get(tempPosition).getFullName());
                                    editor.putString("selectedClientId", tempArrayList.get(tempPosition).getID());
                                    editor.apply();
                                    finish();
                                } else {
                                    editor = prefs.edit();
                                    editor.putString("selectedClientName", clients.get(tempPosition).getFullName());
                                    editor.putString("selectedClientId", clients.get(tempPosition).getID());
                                    editor.apply();
                                    finish();
                                }
                            }

                        }
                    }
                });


        listView.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(final AdapterView<?> adapter, final View v,
                                                   final int tempPosition, long id) {

                        // Long press shows the same contact sheets as an offline tap, but only
                        // while online; offline it does nothing and still consumes the press.
                        if (connectivity.amOnline()) {
                            // While a search shows, the rows are those of tempArrayList.
                            final ArrayList<Client> clients = editSearch.getText().length() > 0 ? tempArrayList : Clients.this.clients;

                            // Same four cases by empty email and phone as the tap handler, with
                            // titles that drop "Offline".
                            if (!clients.get(tempPosition).getEmail().equals("") && !clients.get(tempPosition).getPhoneNumber().equals("")) {
                                new BottomSheet.Builder(Clients.this, R.style.BottomSheet_StyleDialog)
                                        .title("Client Options for " + clients.get(tempPosition).getFullName()).sheet(R.menu.offline_menu).listener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        switch (which) {
                                            case R.id.call:
                                                Intent callIntent = new Intent(Intent.ACTION_DIAL,
                                                        Uri.parse("tel:" + clients.get(tempPosition).getPhoneNumber()));
                                                startActivity(callIntent);
                                                break;
                                            case R.id.email:
                                                Intent i = new Intent(Intent.ACTION_SEND);
                                                i.setType("text/plain");
                                                i.putExtra(Intent.EXTRA_EMAIL, new String[]{clients.get(tempPosition).getEmail()});
                                                startActivity(Intent.createChooser(i, "Pick an Email provider"));
                                                break;
                                            case R.id.textmessage:
                                                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                                smsIntent.setData(Uri.parse("sms:" + clients.get(tempPosition).getPhoneNumber()));
                                                startActivity(smsIntent);
                                                break;
                                        }
                                    }
                                }).show();
                            } else if (!clients.get(tempPosition).getEmail().equals("") && clients.get(tempPosition).getPhoneNumber().equals("")) {
                                new BottomSheet.Builder(Clients.this, R.style.BottomSheet_StyleDialog)
                                        .title("Client Options for " + clients.get(tempPosition).getFullName()).sheet(R.menu.menu_offline_2).listener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        switch (which) {
                                            case R.id.email:
                                                Intent i = new Intent(Intent.ACTION_SEND);
                                                i.setType("text/plain");
                                                i.putExtra(Intent.EXTRA_EMAIL, new String[]{clients.get(tempPosition).getEmail()});
                                                startActivity(Intent.createChooser(i, "Pick an Email provider"));
                                                break;
                                        }
                                    }
                                }).show();
                            } else if (clients.get(tempPosition).getEmail().equals("") && !clients.get(tempPosition).getPhoneNumber().equals("")) {
                                new BottomSheet.Builder(Clients.this, R.style.BottomSheet_StyleDialog)
                                        .title("Client Options for " + clients.get(tempPosition).getFullName()).sheet(R.menu.menu_offline_1).listener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        switch (which) {
                                            case R.id.call:
                                                Intent callIntent = new Intent(Intent.ACTION_DIAL,
                                                        Uri.parse("tel:" + clients.get(tempPosition).getPhoneNumber()));
                                                startActivity(callIntent);
                                                break;
                                            case R.id.textmessage:
                                                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                                smsIntent.setData(Uri.parse("sms:" + clients.get(tempPosition).getPhoneNumber()));
                                                startActivity(smsIntent);
                                                break;
                                        }
                                    }
                                }).show();
                            } else {
                                new BottomSheet.Builder(Clients.this, R.style.BottomSheet_StyleDialog)
                                        .title("Client Options for " + clients.get(tempPosition).getFullName()).sheet(R.menu.menu_offline_3).listener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                            }

                        }
                        // Returning true marks the long press as handled, so the ordinary item
                        // click does not also fire.
                        return true;
}
                });





        editSearch.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the box is taken as the keyboard opening; returning false lets the
                // EditText still take focus and show the keyboard.
                isKeyBoardShowing = true;
                return false;
            }
        });

        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key only closes the keyboard; the list is already filtered
                // as the user types.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard(v);
                    return true;
                }
                return false;
            }
        });
        editSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // A fresh list on every change, so the matches never carry over from the previous
                // text.
                tempArrayList = new ArrayList<Client>();

                try {

                    // If the file has not been read yet, clients is null and the loop throws; the
                    // catch leaves the list as it was, and onPostExecute runs the filter again
                    // once data arrives.
                    for (Client c : clients) {

                        // Case-insensitive substring match of the trimmed text against first, last
                        // and full name, phone and email; for example "  ann" matches "Joanne",
                        // and an empty box matches every client because every string contains "".
                        if (c.getFirstName().toLowerCase().contains(s.toString().toLowerCase().trim()) || c.getLastName().toLowerCase().contains(s.toString().toLowerCase().trim())
                               ||  c.getPhoneNumber().toLowerCase().contains(s.toString().toLowerCase().trim()) || c.getEmail().toLowerCase().contains(s.toString().toLowerCase().trim())
                                || c.getFullName().toLowerCase().contains(s.toString().toLowerCase().trim())
                            ) {
                            tempArrayList.add(c);
                        }
                    }

                    // A new adapter over the matches replaces the current one on each keystroke.
                    clientsAdapter = new ClientsAdapter(Clients.this, tempArrayList);
                    listView.setAdapter(clientsAdapter);


                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
    }

    public void showOfflineAlert(){

        // A warning dialog the user can dismiss with the back key.
        SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        dialog.setTitleText("Offline");
        dialog.setContentText("It appears as though you are currently offline. Please check your connection and try again.");
        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // In picker mode neither the add-client item nor the sliding-menu toggle is shown.
        if (!DataManager.isClientLoadedFromTask) {
            getMenuInflater().inflate(R.menu.menu_add_client, menu);
            getMenuInflater().inflate(R.menu.toggle_slide, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.toggle_item:
                // Closes the keyboard first so it does not stay over the sliding menu as it opens.
                View v = getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                menu.toggle();
                return true;
            case R.id.add_client:

                    // Adding a client needs a connection; offline a warning dialog is shown
                    // instead.
                    if (connectivity.amOnline()) {
                        Intent i = new Intent(this, AddClient.class);
                        startActivity(i);
                    } else {
                        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
                        sweetAlertDialog.setTitleText("No Internet Connection Detected!");
                        sweetAlertDialog.setContentText("Please check your settings and try again.");
                        sweetAlertDialog.setCancelable(true);
                        sweetAlertDialog.show();
                }


            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Closes the soft keyboard 100 ms after the call, which lets a tap or editor action finish
     * first.
     */
    public void hideKeyboard(final View caller) {

        caller.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) caller.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(
                                caller.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 100);
        // Cleared at once, not when the delayed hide runs, so a tap within those 100 ms already
        // counts as keyboard closed.
        isKeyBoardShowing = false;
    }

@Override
public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
}

    @Override
    public void onBackPressed() {
        // An open sliding menu is closed first; only a second back press leaves the screen.
        if(menu.isMenuShowing()) {
            menu.toggle();
        } else {
            // Outside picker mode and online, Home is brought forward and told to refresh; offline
            // or in picker mode the screen just finishes.
            if (!DataManager.isClientLoadedFromTask) {

                if (connectivity.amOnline()) {

                    // Both puts go out through the single apply below, together with
                    // whichActivity.
                    editor.putBoolean("homeRefresh", true);
                    Intent i = new Intent(this, Home.class);
                    // REORDER_TO_FRONT reuses a Home already in the task rather than stacking a
                    // new one.
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    editor.putString("whichActivity", "home");
                    editor.apply();
                    startActivity(i);
                }

            }
            finish();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the text makes the TextWatcher rebuild tempArrayList from the whole list, so
        // the screen comes back unfiltered.
        editSearch.getText().clear();
        if (menu.isMenuShowing()) {
            menu.toggle();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Reads the client file in the background, then fills the list on the main thread.
     */
    class AsyncGetData extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                // The file sits under the app's folder on external storage, in
                // hardFiles/clients.txt.
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.lorrotia.erezmobile/hardFiles/clients.txt");

                JSONArray jsonArray;

                // The whole file is read into one string and parsed as a JSON array of clients.
                jsonArray = new JSONArray(FileUtils.readFileToString(file));

              clients = Client.fromJson(jsonArray);


            } catch (Exception e) {
                // Any failure is only logged; clients keeps its earlier value, which is null on
                // the first load.
                Log.d("Error = ", e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {

                // clientsAdapter may by now be the search adapter; either way it is emptied and
                // refilled with the full list, then the filter below narrows it again.
                clientsAdapter.clear();
                clientsAdapter.addAll(clients);
                listView.invalidateViews();
                clientsAdapter.notifyDataSetChanged();
                // Setting the adapter again makes sure the list shows this adapter, whichever one
                // it is.
                listView.setAdapter(clientsAdapter);
                // A search typed before the file was read had nothing to filter; it is run again
                // now, so the rows shown are the ones a tap indexes.
                if (editSearch.length() > 0) {
                    // Setting the same text fires onTextChanged, which rebuilds tempArrayList from
                    // the loaded clients.
                    editSearch.setText(editSearch.getText());
                    // setText puts the cursor at the start, so it is moved back to the end of the
                    // query.
                    editSearch.setSelection(editSearch.length());
                }
                // Hidden only on success; if clients is null, addAll throws and the catch leaves
                // the spinner showing.
                proghud.setVisibility(View.INVISIBLE);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
}
