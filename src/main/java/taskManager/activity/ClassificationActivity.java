/*
 * Shows a searchable list of the entries for the classification named in
 * DataManager.selectedClassification and reports the one the user taps. onCreate copies the
 * matching DataManager collection into ClassificationModel rows, binds them to a RecyclerView
 * through ClassificationAdapter with this activity as click listener, and then wires the search
 * box. Each edit of the search text filters the full list into tempArrayList and hands either that
 * list or the full list to the adapter. A tap passes the chosen value to the static
 * classificationInterface and closes the screen; that field is used without a null check, so it
 * has to be assigned before any row is tapped.
 */
package taskManager.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lorrotia.erezmobile.BaseActivity;
import com.lorrotia.erezmobile.DataManager;
import com.lorrotia.erezmobile.R;

import java.util.ArrayList;

import taskManager.adapter.ClassificationAdapter;
import taskManager.model.ClassificationModel;
import taskManager.model.Group;
import taskManager.model.MarketingEffort;
import taskManager.model.SalesOpportunity;
import taskManager.model.VendorCoop;

import util.ClassificationInterface;
import util.ClickInterface;
import util.DateUtil;

public class ClassificationActivity extends BaseActivity implements ClickInterface {

    /**
     * Set to true by any touch on the search box and back to false when hideKeyboard runs.
     */
    Boolean isKeyBoardShowing = false;
    /**
     * Every row for the selected classification, built once in onCreate and never filtered in
     * place.
     */
    private ArrayList<ClassificationModel> list;
    /**
     * Rows matching the current non-blank query, replaced on every text change; it stays null
     * until the first edit.
     */
    private ArrayList<ClassificationModel> tempArrayList;

    private ClassificationAdapter adapter;
    private ClickInterface listener;
    private EditText editSearch;
    /**
     * Static receiver of the chosen value, shared with whichever screen assigns it before opening
     * this one.
     */
    public static ClassificationInterface classificationInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classification);

        // The title shows the selected classification; a switch on a null String throws
        // NullPointerException, so buildOutList also needs that value set.
        setTitle();
        // The list must exist before buildOutList fills it and before the adapter is given the
        // same instance.
        list = new ArrayList<>();
        editSearch = findViewById(R.id.search);
        listener = this;

        buildOutList();

        RecyclerView mRecyclerView = findViewById(R.id.mRecyclerView);
        adapter = new ClassificationAdapter(list, listener, this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(adapter);

        // Disable the sliding menu's swipe gesture on this screen
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        // Runs after the adapter is created, because the text watcher calls adapter.updateAdapter
        // on every edit.
        performSearch();
    }

    private void setTitle() {

        // Inflates the custom action bar view, hides its logo and centres the classification name
        // as the title.
        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.actionbar_logo, null);
        ImageView logo = v.findViewById(R.id.actionBarLogo);
        logo.setVisibility(View.GONE);
        v.invalidate();

        /* Set Action Bar Title */
        TextView tv = v.findViewById(R.id.action_bar_title);
        tv.setText(DataManager.selectedClassification);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        actionBar.setCustomView(v, params);


    }


    /**
     * Each case reads a different DataManager collection and fills a different subset of
     * ClassificationModel fields; an unknown classification leaves the list empty, so the screen
     * and every search show nothing.
     */
    private void buildOutList() {
        switch (DataManager.selectedClassification) {
            case "Sales Opportunities":
                for (SalesOpportunity salesOpportunity : DataManager.salesOpportunities) {
                    list.add(new ClassificationModel(DataManager.selectedClassification, salesOpportunity.getName(), salesOpportunity.getClientName
                            ()));
                }
                break;

            case "Vendor Co-Ops":
                for (VendorCoop vendorCoop : DataManager.vendorCoops) {
                    // Vendor co-ops keep the id, vendor name, dates and amount that the filter and
                    // click handler read later.
                    list.add(new ClassificationModel(vendorCoop.getId(), DataManager.selectedClassification, vendorCoop.getVendorName(),
                            vendorCoop.getStartDate(), vendorCoop.getEndDate(), vendorCoop.getAmount()));

                }
                break;

            case "Marketing Efforts":
                for (MarketingEffort marketingEffort : DataManager.marketingEfforts) {
                    list.add(new ClassificationModel(DataManager.selectedClassification, marketingEffort.getName(), marketingEffort.getStartDate(),
                            marketingEffort.getEndDate()));
                }
                break;

            case "Groups":
                // Groups keep the id, name, vendor name and group number, the three text fields
                // the Groups filter searches.
                for (Group group : DataManager.groups) {
                    list.add(new ClassificationModel(group.getId(), DataManager.selectedClassification, group.getName(), group.getVendorName(), group.getGroupNumber()));
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void onRecyclerviewClick(int position, String tag) {

        // While the search box has text other than spaces, position indexes tempArrayList.
        // Otherwise it indexes the full list, as the search shows it then.
        switch (tag) {
            case "Sales Opportunities":
                if (editSearch.getText().toString().trim().length() > 0) {
                    classificationInterface.updateOpportunity(tempArrayList.get(position).getName());
                } else {
                    classificationInterface.updateOpportunity(list.get(position).getName());
                }
                break;

            case "Vendor Co-Ops":
                if (editSearch.getText().toString().trim().length() > 0) {
                    // Vendor co-ops report the vendor name, not the id.
                    classificationInterface.updateVendorCoop(tempArrayList.get(position).getVendorName());
                } else {
                    classificationInterface.updateVendorCoop(list.get(position).getVendorName());
                }
                break;


            case "Marketing Efforts":
                if (editSearch.getText().toString().trim().length() > 0) {
                    classificationInterface.updateMarketingEffort(tempArrayList.get(position).getName());
                } else {
                    classificationInterface.updateMarketingEffort(list.get(position).getName());
                }
                break;


            case "Groups":
                if (editSearch.getText().toString().trim().length() > 0) {
                    // Groups report the group number rather than the group name.
                    classificationInterface.updateGroupNumber(tempArrayList.get(position).getGroupNumber());
                } else {
                    classificationInterface.updateGroupNumber(list.get(position).getGroupNumber());
                }

                break;

        }

        // IME_ACTION_DONE is not IME_ACTION_SEARCH, so the listener below returns false for it and
        // the TextView's default handling applies.
        editSearch.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Closes the screen right after reporting, so the caller sees the choice when it resumes.
        finish();

    }

    private void performSearch() {

        editSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isKeyBoardShowing = true;
                // Returning false lets the EditText still handle the touch, so it still gets focus
                // and places the cursor.
                return false;
            }
        });

        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the search key is consumed, which hides the keyboard; every other action
                // falls through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard(v);
                    return true;
                }
                return false;
            }
        });


        editSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // A fresh list on every edit, so rows from a previous query never carry over.
                tempArrayList = new ArrayList<>();

                // The query is lowercased and trimmed, and each field is lowercased, giving a
                // case-insensitive substring match; a query of only spaces counts as empty.
                if (cs.toString().toLowerCase().trim().length() != 0) {
                    switch (DataManager.selectedClassification) {
                        case "Sales Opportunities":
                            for (ClassificationModel classificationModel : list) {
                                if ((classificationModel.getName().toLowerCase().contains(cs.toString().toLowerCase().trim())) ||
                                        (classificationModel.getClientName().toLowerCase().contains(cs.toString().toLowerCase().trim()))) {
                                    tempArrayList.add(classificationModel);
                                }
                            }
                            break;

                        case "Vendor Co-Ops":
                            for (ClassificationModel classificationModel : list) {
                                // A row matches on vendor name, on the start date reformatted from
                                // yyyy-MM-dd to "MMM d, yyyy" (the end date is not searched), or
                                // on the label "Amount: $" plus the amount. Because every label
                                // contains "amount", the query "amount" matches every vendor
                                // co-op.
                                if ((classificationModel.getVendorName().toLowerCase().contains(cs.toString().toLowerCase().trim())) ||
                                        (DateUtil.changeDateFormat("yyyy-MM-dd", "MMM d, yyyy",
                                                classificationModel.getStartDate()).toLowerCase().contains(cs.toString().toLowerCase().trim())) ||
                                        (String.valueOf("Amount: $" + classificationModel.getAmount()).toLowerCase().contains(cs.toString().toLowerCase().trim()))) {

                                    tempArrayList.add(classificationModel);
                                }
                            }
                            break;

                        case "Marketing Efforts":
                            for (ClassificationModel classificationModel : list) {
                                // Marketing efforts match on name or on either date in the same
                                // displayed format.
                                if ((classificationModel.getName().toLowerCase().contains(cs.toString().toLowerCase().trim())) ||
                                        (DateUtil.changeDateFormat("yyyy-MM-dd", "MMM d, yyyy",
                                                classificationModel.getStartDate()).toLowerCase().contains(cs.toString().toLowerCase().trim()) ||
                                                (DateUtil.changeDateFormat("yyyy-MM-dd", "MMM d, yyyy",
                                                        classificationModel.getEndDate()).toLowerCase().contains(cs.toString().toLowerCase().trim())))) {
                                    tempArrayList.add(classificationModel);
                                }
                            }
                            break;

                        case "Groups":
                            for (ClassificationModel classificationModel : list) {
                                // Groups match on name, group number or vendor name.
                                if (classificationModel.getName().toLowerCase().contains(cs.toString().toLowerCase().trim()) ||
                                        (classificationModel.getGroupNumber().toLowerCase().contains(cs.toString().toLowerCase().trim())) ||
                                        (classificationModel.getVendorName().toLowerCase().contains(cs.toString().toLowerCase().trim()))) {
                                    tempArrayList.add(classificationModel);
                                }
                            }

                            break;
                    }

                    // The filtered list goes to the adapter while list stays whole, so clearing
                    // the query can restore every row.
                    adapter.updateAdapter(tempArrayList);
                } else {
                    // When the box is cleared, the same action is dispatched and all entries are
                    // shown again.
                    editSearch.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    adapter.updateAdapter(list);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
    }


    /**
     * The hide is posted to run 100 ms later, but the flag is cleared at once, before the keyboard
     * has actually closed.
     */
    public void hideKeyboard(final View view) {

        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // HIDE_NOT_ALWAYS leaves a keyboard that was opened with SHOW_FORCED on screen.
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 100);

        isKeyBoardShowing = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem notificationItem = menu.findItem(R.id.toggle_item);
        // The toggle item is hidden on this screen before the base class prepares the rest of the
        // menu.
        notificationItem.setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }
}
