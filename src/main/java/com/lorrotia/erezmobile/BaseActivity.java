/*
 * Gives every screen built on this class a right-side sliding menu that holds SideMenuFragment, an
 * action bar set up for a custom header, and a toggle item that hides the keyboard and then slides
 * the menu. onResume registers the activity as current with UILApplication and shows one
 * sync-result dialog chosen from DataManager flags. Lead-form results come first, then task
 * results, then a leftover task error. The static instance and connectivity fields point to
 * whichever subclass was created last.
 */
package com.lorrotia.erezmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public abstract class BaseActivity extends AppCompatActivity {

    public SlidingMenu menu;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    public ActionBar actionBar;

    static Connectivity connectivity;

    /**
     * A static pointer to the most recently created subclass. Nothing here resets it, so it can
     * outlive that activity.
     */
    static BaseActivity instance;

    public static BaseActivity getInstance() {
        return instance;
    }

    /**
     * Subclasses must call through to this before using menu, actionBar, prefs or editor, since
     * all of them are set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // configure the SlidingMenu
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.RIGHT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);

        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.9f);

        // SLIDING_WINDOW attaches the menu to the whole window, so the action bar slides along
        // with the content.
        menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        menu.setMenu(R.layout.fragment_widget);
        getSupportFragmentManager().beginTransaction().replace(R.id.widget_frame, new SideMenuFragment()).commit();

        //Display header as image
        actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so subclasses need a
        // theme with an action bar or this line throws.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(false);

        // Static, so each newly created activity replaces the Connectivity object shared by all of
        // them.
        connectivity = new Connectivity(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toggle_slide, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.toggle_item) {
            // Hides the keyboard before sliding so it isn't left open over the menu; with no
            // focused view there is nothing to hide.
            if (getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

            menu.toggle();
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the dialogs, because they are shown on the activity returned by
        // getCurrentActivity, which is now this one.
        UILApplication.setCurrentActivity(this);

        String errorMessage;

        // At most one dialog shows per resume. These flags are not cleared here, so any reset must
        // happen elsewhere.
        if(DataManager.localFormSubmitted) {

            if(!DataManager.leadFormErrors){
                DataManager.showAlertDialog("Lead Forms Synced", "Your client lead forms have been synced with CP Maxx.", UILApplication.getCurrentActivity(), "OK", null, true, false, null, true, false);
            }
            else{

                errorMessage = DataManager.alertErrorMessage;

                DataManager.showAlertDialog("Lead Forms Synced", "The following clients could not be synced with CP Maxx. Please go into CP Maxx and manually add these clients: \n" + errorMessage, UILApplication.getCurrentActivity(), "OK", null, true, false, null, false, false);
            }

        }
        //SYNC TASK ERROR DIALOG
        else if(DataManager.localTaskSubmitted) {

            //SUCCESSFUL
            if (!DataManager.isTaskError)
                DataManager.showAlertDialog("Task Synced", "Your tasks have been synced with CP Maxx.", UILApplication.getCurrentActivity(), "OK", null, false, true, null, true, false);

                //WHEN THERE'S ERROR(S) WITH TASKS SYNCING
            else {

                // Both the listed errors and the noun in the sentence are built from
                // taskErrorsArray.
                errorMessage = DataManager.getTaskErrorMessage(DataManager.taskErrorsArray);
                DataManager.showAlertDialog("Task Synced", "The following " + DataManager.getTaskString(DataManager.taskErrorsArray) + " could not be synced with CP Maxx: \n" + errorMessage, UILApplication.getCurrentActivity(), "RETRY", "CANCEL", false, true, null, false, true);
            }

        }

        //HAD TASK ERROR FROM SYNCING
        else if(DataManager.isTaskError) {
            // Shows the same RETRY/CANCEL dialog as a failed task sync when a task error remains
            // but no new submission flag is set.
            String errorMessage1;
            errorMessage1 = DataManager.getTaskErrorMessage(DataManager.taskErrorsArray);
            DataManager.showAlertDialog("Task Synced", "The following " + DataManager.getTaskString(DataManager.taskErrorsArray) + " could not be synced with CP Maxx: \n" + errorMessage1, UILApplication.getCurrentActivity(), "RETRY", "CANCEL", false, true, null, false, true);
        }
    }

}
