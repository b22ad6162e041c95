/*
 * Shows one task's details, attachments and comments as fragments in a single container, switched
 * by a bottom navigation bar whose listener swaps the fragment and updates the toolbar's title,
 * Save button and add button together. onCreate wires the views and then initializeFragment picks
 * the starting tab from the shared DataManager.fragmentToLoad, which onBackPressed resets to empty
 * so the next visit starts on details. When an AddCommentFrag fills the container, back pops the
 * fragment back stack and restores the comments header. From any other fragment, back finishes the
 * activity.
 */
package taskManager.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lorrotia.erezmobile.BaseActivity;
import com.lorrotia.erezmobile.DataManager;
import com.lorrotia.erezmobile.R;
import com.lorrotia.erezmobile.UILApplication;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Objects;

import taskManager.fragment.AddCommentFrag;
import taskManager.fragment.AttachmentsFragment;
import taskManager.fragment.CommentsFragment;
import taskManager.fragment.DetailsFragment;

public class TaskDetailActivity extends BaseActivity{
    public BottomNavigationView navigation;
    public Button saveButton;
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;
    public TextView titleTV;
    public ImageButton addButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);
        // Throws NullPointerException if the theme supplies no action bar; the layout's own
        // toolbarTitle view shows the screen title instead.
        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.hide();
        hideSystemUI();
        prefs = UILApplication.getAppContext().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        titleTV = findViewById(R.id.toolbarTitle);
        addButton = findViewById(R.id.addButton);
        saveButton = findViewById(R.id.saveButton);
        navigation = findViewById(R.id.navigation);
        // The listener must be attached before initializeFragment, because selecting an item there
        // is what runs it and loads the first fragment.
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        initializeFragment();

    }
    private void hideSystemUI()
    {
        // The immersive flags hide both the status and navigation bars while laying content out as
        // if they were present (LAYOUT_STABLE), so the layout doesn't jump when the bars reappear
        // after a swipe.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
    /**
     * Replaces whatever fills frame_container and updates the toolbar in the same call; commit is
     * queued, so the title and button text change before the new fragment actually appears. A null
     * button, as the attachments tab passes, leaves the Save button with empty text.
     */
    public void loadFragment(Fragment fragment, String title, String button){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, fragment);
        transaction.commit();
        titleTV.setText(title);
        saveButton.setText(button);

    }
    /**
     * A non-empty key other than the three known ones matches no branch, so no item is selected
     * and no fragment is loaded; null or empty falls back to the details tab.
     */
    private void initializeFragment(){
        if(DataManager.fragmentToLoad != null && DataManager.fragmentToLoad.length() != 0 ){
            if(DataManager.fragmentToLoad.equals("commentsFrag")){
                saveButton.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
                navigation.setSelectedItemId(R.id.comments);
            }else if(DataManager.fragmentToLoad.equals("attachmentsFrag")){
                saveButton.setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
                navigation.setSelectedItemId(R.id.attachment);
            } else if(DataManager.fragmentToLoad.equals("detailsFrag")){
                saveButton.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.GONE);
                navigation.setSelectedItemId(R.id.task_details);
            }
        }else{
            saveButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
            navigation.setSelectedItemId(R.id.task_details);
        }
    }

    /**
     * Builds one ColorStateList and uses it for both item text and icon tint: enabled unchecked
     * items are light gray, and the enabled checked item takes the given color. With "#ffffff" the
     * selected tab shows white and the rest gray; a null color makes both states gray.
     * Color.parseColor throws IllegalArgumentException on a string it can't parse.
     */
    public void setBottomNavColor(BottomNavigationView bottomNavigationView, String color) {
        int[] enabledColors;
        if(color != null){
            enabledColors = new int[]{Color.LTGRAY, Color.parseColor(color)};
        }else{
            enabledColors = new int[]{Color.LTGRAY, Color.LTGRAY};
        }
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}   // checked
        };
        bottomNavigationView.setItemTextColor(new ColorStateList(states, enabledColors));
        bottomNavigationView.setItemIconTintList(new ColorStateList(states, enabledColors));
    }

    /**
     * Returning true marks the tapped item as selected; an unknown id returns false and leaves the
     * selection unchanged.
     */
    private final BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            if (item.getItemId() == R.id.task_details) {
                setBottomNavColor(navigation, "#ffffff");
                saveButton.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.GONE);
                loadFragment(new DetailsFragment(), "Task Details", "Save");
                return true;
            }else if(item.getItemId() == R.id.attachment){
                setBottomNavColor(navigation, "#ffffff");
                saveButton.setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
                loadFragment(new AttachmentsFragment(), "Attachments", null);
                return true;
            }else if(item.getItemId() == R.id.comments){
                setBottomNavColor(navigation, "#ffffff");
                // This branch doesn't go through loadFragment, so the title is set by hand and the
                // Save button keeps its previous text while hidden.
                titleTV.setText("Comments");
                saveButton.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // The fragment is added rather than replaced and pushed on the back stack under
                // "commentFrag", so the fragment beneath stays attached and popBackStack can
                // return to it.
                transaction.add(R.id.frame_container, new CommentsFragment());
                transaction.addToBackStack("commentFrag");
                transaction.commit();
                return true;
            }
            else{
                return false;
            }

        }
    };
    /**
     * Parses the markup in legacy mode and trims the result; for example "<p>Call back</p>" gives
     * "Call back" once the paragraph's trailing line breaks are trimmed.
     */
    public String stripHtml(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();
    }
    @Override
    public void onBackPressed() {
        // This is cleared on every back press, so the next TaskDetailActivity opens on the details
        // tab unless something sets the key again.
        DataManager.fragmentToLoad = "";
        overridePendingTransition(0, 0);
        // Only an AddCommentFrag counts as a nested screen; with the comments tab itself on top,
        // the activity finishes instead of popping that tab's back stack entry.
        if(!(getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof AddCommentFrag)){
            // Cleared so TaskItemsActivity.onResume doesn't refetch its list after a plain back.
            DataManager.shouldReloadTask = false;
            finish();
        }else{
            titleTV.setText("Comments");
            saveButton.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
            getSupportFragmentManager().popBackStackImmediate();
        }

    }
    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(0,0);
        // menu comes from BaseActivity; TOUCHMODE_NONE stops swipes over the content from opening
        // the sliding menu on this screen.
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        editor = prefs.edit();
        // Records this screen under "whichActivity" in the "userPrefs" file; apply writes the
        // change asynchronously.
        editor.putString("whichActivity", "taskDetails");
        editor.apply();

    }

    /**
     * The dialog can't be cancelled, so OK is the only way out, and success swaps the alert icon
     * for the done icon. With popBack true, OK pops the fragment on top (for example an
     * AddCommentFrag after a comment is sent) and restores the comments header. If a
     * CommentsFragment then fills the container, it is asked to refresh its list.
     */
    public void showAlert(String title, String message, boolean popBack, boolean success){
        AlertDialog.Builder builder = new AlertDialog.Builder(TaskDetailActivity.this, android.R.style.Theme_Material_Dialog_Alert);
        int iconID = android.R.drawable.ic_dialog_alert;
        if(success){
            iconID = R.drawable.ic_done;
        }

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(popBack){
                            titleTV.setText("Comments");
                            saveButton.setVisibility(View.GONE);
                            addButton.setVisibility(View.VISIBLE);
                            getSupportFragmentManager().popBackStackImmediate();
                            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
                            if(fragment instanceof CommentsFragment){
                                ((CommentsFragment) fragment).updateCommentList();
                            }
                        }
                    }
                })
                .setIcon(iconID)
                .setCancelable(false)
                .show();
    }
}
