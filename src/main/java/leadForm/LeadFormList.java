/*
 * Lists the stored lead forms alphabetically by name and hands them to FormAdapter. onCreate loads
 * the forms, copies DataManager.mapOfLeadForms, and sorts names and ids into matching order. It
 * also restores the agent and session ids from "userPrefs" before attaching the adapter. Back
 * closes the side menu first; otherwise it leaves, and when online it also flags Home to refresh.
 */
package leadForm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrotia.erezmobile.BaseActivity;
import com.lorrotia.erezmobile.Connectivity;
import com.lorrotia.erezmobile.DataManager;
import com.lorrotia.erezmobile.Home;
import com.lorrotia.erezmobile.R;
import com.lorrotia.erezmobile.UILApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeadFormList extends BaseActivity {
    private Collection<String> KeySet;
    private Collection<String> ValueSet;
    private ArrayList<String> listOfFormsName = new ArrayList<>();
    private List<String> listOfFormId = new ArrayList<>();
    private SharedPreferences.Editor editor;
    SharedPreferences prefs;
    private Connectivity connectivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);
        UILApplication.setSelectedIndex(4);
        overridePendingTransition(0, 0);

        ArrayList<FormModel> data = new ArrayList<>();
        RecyclerView rv = findViewById(R.id.mRecyclerView);
        // Called before the map is copied, so the copy includes whatever this call loads.
        DataManager.loadLeadFormsOffline();
        // The sort comparator reads this copy, so later changes to the shared map do not affect
        // the ordering.
        Map<String, String> theMapCopy = new HashMap<>(DataManager.mapOfLeadForms);

        LayoutInflater inflator =(LayoutInflater) this .getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the layout's root parameters are replaced by lp when
        // setCustomView is called.
        View v = inflator.inflate(R.layout.actionbar_logo, null);
        ImageView logo = v.findViewById(R.id.actionBarLogo);
        logo.setVisibility(View.GONE);
        v.invalidate();
        TextView titleTextView = v.findViewById(R.id.action_bar_title);
        titleTextView.setText("Client Lead Forms");
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT
                , Gravity.CENTER);
        actionBar.setCustomView(v, lp);

        KeySet = theMapCopy.keySet();
        ValueSet = theMapCopy.values();
        listOfFormsName = new ArrayList<>(ValueSet);
        listOfFormId = new ArrayList<>(KeySet);
        // The names are sorted, and the ids in the same order, so each row keeps its own id.
        // FormAdapter resolves the id from the row's name.
        Collections.sort(listOfFormsName);
        Collections.sort(listOfFormId, (a, b) -> theMapCopy.get(a).compareTo(theMapCopy.get(b)));

        connectivity = new Connectivity(this);

        // With the map {7: "Beta", 3: "Alpha"}, the names sort to [Alpha, Beta] and the ids to [3,
        // 7]. This gives rows (3, Alpha) and (7, Beta).
        for (int i = 0; i < listOfFormsName.size(); i++) {
            data.add(new FormModel(listOfFormId.get(i), listOfFormsName.get(i)));
        }

        prefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
        // These values are restored into DataManager here and are null if they were never saved.
        DataManager.agentId = prefs.getString("agentId", null);
        DataManager.sessionId = prefs.getString("sessionId", null);

        FormAdapter adapter = new FormAdapter(data, LeadFormList.this);
        rv.setLayoutManager(new LinearLayoutManager(LeadFormList.this, LinearLayoutManager.VERTICAL, false));
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // An open side menu is closed first and the activity stays on screen.
        if (menu.isMenuShowing()) {
            menu.toggle();
        } else {
            // Only when online is homeRefresh set and Home brought to the front. Offline, the
            // activity just finishes.
            if (connectivity.amOnline()){
                editor = prefs.edit();
                editor.putBoolean("homeRefresh", true);
                Intent intent = new Intent(LeadFormList.this, Home.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // whichActivity is saved in the same apply as homeRefresh, before Home is started.
                editor.putString("whichActivity", "home");
                editor.apply();
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    public void finish(){
        super.finish();

    }
}
