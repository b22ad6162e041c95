/*
 * Lists the user's reservations, read from a JSON file on external storage, lets the user filter
 * them by typing, and opens or previews the chosen one. onCreate sets up the views and listeners
 * and starts AsyncGetData; its background step fills reservations, and its onPostExecute loads
 * them into the adapter, so until then the list is empty and the progress bar shows. Each
 * keystroke rebuilds tempArrayList from reservations. The click handlers pick from tempArrayList
 * while the search box has text and from reservations otherwise, so positions match the rows on
 * screen. When DataManager.isClientLoadedFromTask is set, a tap writes the choice to userPrefs and
 * closes the screen instead.
 */
package com.lorrotia.erezmobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class Reservations extends BaseActivity
{
    public ListView listView;
    ProgressBar proghud;
    ReservationsAdapter resAdapter;
    EditText editSearch;
    Connectivity connectivity;
    SharedPreferences.Editor editor;
    SharedPreferences prefs;

    /**
     * Full list parsed from the file by AsyncGetData. It stays null until that read succeeds, and
     * both the search filter and unfiltered clicks index into it.
     */
    public ArrayList<Reservation> reservations;
    /**
     * Empty list the first adapter is built on; onPostExecute later fills that adapter from
     * reservations.
     */
    private ArrayList<Reservation> aReservation;
    /**
     * Rows matching the current search, rebuilt on every text change; while the search box has
     * text, list positions refer to this list.
     */
    ArrayList<Reservation> tempArrayList;
    /**
     * Set to the newest instance in onCreate and returned by getInstance; it is not cleared
     * anywhere in this class.
     */
    static Reservations reservationActivity;

    /**
     * True after the search box is touched and false again once hideKeyboard runs; the item click
     * handler uses it to let a tap only dismiss the keyboard.
     */
    Boolean isKeyBoardShowing = false;

    public static Reservations getInstance()
    {
        return reservationActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reservations);

        overridePendingTransition(0, 0);

        // whichActivity records this screen in the shared userPrefs file; onBackPressed sets it to
        // home when it navigates there.
        prefs=getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        editor=prefs.edit();
        editor.putString("whichActivity", "reservation");
        editor.apply();

        reservationActivity = this;

        connectivity = new Connectivity(getApplicationContext());
        // Keeps the keyboard closed when the screen opens, even though the search box is on
        // screen.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        proghud = findViewById(R.id.progressBar);
        // Stays visible until onPostExecute has loaded the rows.
        proghud.setVisibility(View.VISIBLE);

        listView = findViewById(R.id.listView);
        aReservation = new ArrayList<>();
        // aReservation is empty here, and the adapter is not attached to listView until
        // onPostExecute or the first search sets it.
        resAdapter= new ReservationsAdapter(Reservations.this, aReservation);

        editSearch = findViewById(R.id.search);

        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mCustomView = mInflater.inflate(R.layout.actionbar_logo, null);

        ImageView logo = mCustomView.findViewById(R.id.actionBarLogo);
        // The shared action bar layout carries a logo; this screen hides it and shows a text title
        // instead.
        logo.setVisibility(View.GONE);
        mCustomView.invalidate();


        // change the text
        TextView title = mCustomView.findViewById(R.id.action_bar_title);
        title.setText("Reservations");

        // set the custom view
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        actionBar.setCustomView(mCustomView, params);
        // Reads the file off the main thread. The listeners below are attached meanwhile, so they
        // can run before reservations is set.
        new AsyncGetData().execute();

        if(DataManager.isClientLoadedFromTask)
        {
            // disable swiping the side menu open
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> adapter, final View v, final int position, long id)
            {
                // A tap while the keyboard is up and the search box is empty only closes the
                // keyboard, so the first tap after touching the empty box opens nothing.
                if(isKeyBoardShowing && editSearch.getText().length() == 0)
                {
                    hideKeyboard(v);
                }
                else
                {
                    // Connectivity is checked at tap time, so the same row opens details when
                    // online and shows a summary sheet when offline.
                    Connectivity conn = new Connectivity(getApplicationContext());

                    if (!DataManager.isClientLoadedFromTask)
                    {
                        if (conn.amOnline())
                        {
                            // With search text, position indexes the filtered tempArrayList;
                            // without it, position indexes the full reservations list.
                            if (editSearch.getText().length() > 0)
                            {
                                Intent intent = new Intent(getApplicationContext(), ReservationDetails.class);
                                intent.putExtra("ReservationId", tempArrayList.get(position).getId());
                                intent.putExtra("ConfirmationNumber", tempArrayList.get(position).getConfirmationNumber());
                                startActivity(intent);
                            }
                            else
                            {
                                Intent intent = new Intent(getApplicationContext(), ReservationDetails.class);
                                intent.putExtra("ReservationId", reservations.get(position).getId());
                                intent.putExtra("ConfirmationNumber", reservations.get(position).getConfirmationNumber());
                                startActivity(intent);
                            }
                        }
                        else
                        {
                            // Offline the details screen is not opened; a bottom sheet shows the
                            // stored fields instead. While a search shows, the rows are those of
                            // tempArrayList.
                            final ArrayList<Reservation> reservations = editSearch.getText().length() > 0 ? tempArrayList : Reservations.this.reservations;
                            // The sheet repeats the row's name, confirmation number, vendor and
                            // departure date; its click listener does nothing, so the sheet only
                            // informs.
                            String fullName = "Reservation for " + reservations.get(position).getFullName();

                            String confirmationNumber = "Confirmation #: " + reservations.get(position).getConfirmationNumber();
                            String vendor = "Vendor: " + reservations.get(position).getVendor();
                            String departureDate = "Departure Date: " + reservations.get(position).getDepartureDate();

                            new BottomSheet.Builder(Reservations.this, R.style.BottomSheet_StyleDialog)
                                    .title(fullName)
                                    .sheet(R.id.confirm, confirmationNumber)
                                    .sheet(R.id.vendor, vendor)
                                    .icon(R.mipmap.vendor_icon)
                                    .sheet(R.id.departure, departureDate)
                                    .listener(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {}})
                                    .show();
                        }
                    }
                    else
                    {
                        // Here nothing is opened: the chosen confirmation number and id go into
                        // userPrefs and the screen finishes, whatever the connection state.
                        if(editSearch.getText().length() > 0)
                        {
                            editor.putString("selectedConfirmation", tempArrayList.get(position).getConfirmationNumber());
                            editor.putString("selectedReservationId", tempArrayList.get(position).getId());
                            editor.apply();

                            finish();
                        }
                        else
                        {
                            editor.putString("selectedConfirmation", reservations.get(position).getConfirmationNumber());
                            editor.putString("selectedReservationId", reservations.get(position).getId());
                            editor.apply();

                            finish();
                        }
                    }
                }
            }
        });

        // A long press shows the summary sheet only when online; choosing any entry in the sheet
        // opens the details screen if still online.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int tempPosition, long id) {

                if (connectivity.amOnline()) {
                    // While a search shows, the rows are those of tempArrayList.
                    final ArrayList<Reservation> reservations = editSearch.getText().length() > 0 ? tempArrayList : Reservations.this.reservations;
                    String fullName = "Reservation for " + reservations.get(tempPosition).getFullName();

                    String confirmationNumber = "Confirmation #: " + reservations.get(tempPosition).getConfirmationNumber();
                    String vendor = "Vendor: " + reservations.get(tempPosition).getVendor();
                    String departureDate = "Departure Date: " + reservations.get(tempPosition).getDepartureDate();

                    new BottomSheet.Builder(Reservations.this, R.style.BottomSheet_StyleDialog)
                            .title(fullName)
                            .sheet(R.id.confirm, confirmationNumber)
                            .sheet(R.id.vendor, vendor)
                            .icon(R.mipmap.vendor_icon)
                            .sheet(R.id.departure, departureDate)
                            .listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Connectivity is checked again because the sheet can stay
                                    // open while the connection drops.
                                    if (connectivity.amOnline())
                                    {
                                        Intent intent = new Intent(getApplicationContext(), ReservationDetails.class);
                                        intent.putExtra("ReservationId", reservations.get(tempPosition).getId());
                                        intent.putExtra("ConfirmationNumber", reservations.get(tempPosition).getConfirmationNumber());
                                        startActivity(intent);
                                    }
                                }
                             })
                            .show();
                }

                // Returning true consumes the long press, offline too, so a normal item click does
                // not follow it.
                return true;
            }
        });

        editSearch.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Only marks that the keyboard is likely open; returning false lets the EditText
                // handle the touch as usual, so it still gets focus and the cursor.
                isKeyBoardShowing = true;

                return false;
            }
        });

        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {

                // The search key only closes the keyboard, since filtering already happens on each
                // change; other actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    hideKeyboard(v);
                    return true;
                }
                return false;
            }
        });

        editSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                int textLength = s.length();

                // A new list on each change, so tempArrayList always matches the text just typed
                // while the previous adapter keeps its own list.
                tempArrayList = new ArrayList<Reservation>();

                try {
                    // The query is trimmed and lowercased, then matched as a substring of six
                    // lowercased fields. For example "ab" matches a vendor "Abc" or a confirmation
                    // "XAB1". An empty or all-space query matches every row, since any string
                    // contains the empty string.
                    for (Reservation reservationItem : reservations) {
                        if ((reservationItem.getFirstName().toLowerCase().contains(s.toString().trim().toLowerCase())
                                || reservationItem.getConfirmationNumber().toLowerCase().contains(s.toString().trim().toLowerCase())
                                || reservationItem.getLastName().toLowerCase().contains(s.toString().trim().toLowerCase())
                                || reservationItem.getDepartureDate().toLowerCase().contains(s.toString().trim().toLowerCase())
                                || reservationItem.getVendor().toLowerCase().contains(s.toString().trim().toLowerCase())
                                || reservationItem.getFullName().toLowerCase().contains(s.toString().trim().toLowerCase()))) {
                            tempArrayList.add(reservationItem);
                        }
                    }

                    // A fresh adapter replaces resAdapter, so later code such as onPostExecute
                    // works on the filtered adapter.
                    resAdapter = new ReservationsAdapter(Reservations.this, tempArrayList);
                    listView.setAdapter(resAdapter);
                }
                catch(Exception e)
                {
                    // Errors, including reservations still being null before the file is read, are
                    // only printed, so the list keeps the rows it had.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Warning dialog about lost connectivity; being cancelable, the back key closes it.
     */
    public void showOfflineAlert()
    {
        SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        pDialog.setTitleText("No Network Connectivity");
        pDialog.setContentText("Please check your connection and try again.");
        pDialog.setCancelable(true);
        pDialog.show();
    }

    /**
     * The toggle item is only added when not in the task-picking mode; returning true shows
     * whatever menu was built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(!DataManager.isClientLoadedFromTask)
            getMenuInflater().inflate(R.menu.toggle_slide, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.toggle_item)
        {
            // The keyboard is closed before the side menu slides, if a view has focus;
            // getCurrentFocus is null otherwise and there is nothing to hide.
            if (Reservations.this.getCurrentFocus() != null)
            {
                InputMethodManager inputManager = (InputMethodManager) Reservations.this.getSystemService(
                        Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(Reservations.this.getCurrentFocus().getWindowToken(),
                        0);
            }

            // menu is the sliding side menu field inherited from BaseActivity, not the options
            // Menu.
            menu.toggle();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the keyboard 100 ms later through the caller's message queue; the flag is reset at
     * once, before the keyboard is actually gone.
     */
    public void hideKeyboard(final View caller)
    {
        caller.postDelayed(new Runnable()
        {
            public void run()
            {
                InputMethodManager imm = (InputMethodManager) caller.getContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(caller.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 100);

        isKeyBoardShowing = false;
    }

    /**
     * Loads reservations in doInBackground and shows them in onPostExecute, which Android runs on
     * the main thread after the background step returns.
     */
    class AsyncGetData extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {}

        @Override
        protected Void doInBackground(Void... params)
        {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            String fileLoc = path + "/Android/data/com.lorrotia.erezmobile/hardFiles/reservations.txt";
            File file = new File(fileLoc);

            try
            {
                // The whole file is read as one string and must hold a JSON array; a missing file,
                // bad JSON or a fromJson failure lands in the catch and leaves reservations
                // unchanged.
                JSONArray arResArray = new JSONArray(FileUtils.readFileToString(file));
                reservations = Reservation.fromJson(arResArray);
            }
            catch(Exception e)
            {
                Log.d("Error = ", e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            try
            {
                // clear then addAll swaps the adapter's rows for the parsed list; setting the
                // adapter again attaches it to listView, which had none unless a search ran first.
                resAdapter.clear();
                resAdapter.addAll(reservations);
                listView.invalidateViews();
                resAdapter.notifyDataSetChanged();
                listView.setAdapter(resAdapter);
                // A search typed before the file was read had nothing to filter; it is run again
                // now, so the rows shown are the ones a tap indexes.
                if (editSearch.length() > 0) {
                    editSearch.setText(editSearch.getText());
                    // setText puts the cursor at the start, so it is moved back to the end of the
                    // text.
                    editSearch.setSelection(editSearch.length());
                }
                proghud.setVisibility(View.INVISIBLE);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open side menu and stays on this screen.
        if (menu.isMenuShowing())
            menu.toggle();
        else
        {
            if(!DataManager.isClientLoadedFromTask)
            {
                // Home is started only outside the task-picking mode and only when online;
                // REORDER_TO_FRONT brings an existing Home in the task forward instead of stacking
                // a new one. Otherwise the screen just finishes, returning to whatever is below
                // it.
                if (connectivity.amOnline())
                {
                    Intent i = new Intent(Reservations.this, Home.class);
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
    public void onStop()
    {
        super.onStop();

        // Clearing the text fires onTextChanged with an empty query, which rebuilds the full list,
        // so the screen comes back unfiltered.
        editSearch.getText().clear();

        // The side menu is closed so it is not left open when the screen returns.
        if (menu.isMenuShowing())
            menu.toggle();
    }
}
