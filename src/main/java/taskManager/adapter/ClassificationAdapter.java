/*
 * Shows classification records as two-line rows whose content depends on each record's title:
 * groups, vendor co-ops, sales opportunities or marketing efforts. onBindViewHolder picks the
 * fields and date formatting for each title and reports taps to the ClickInterface given at
 * construction. updateAdapter swaps the whole list and redraws every row.
 */
package taskManager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrotia.erezmobile.R;

import java.util.ArrayList;

import taskManager.model.ClassificationModel;

import util.ClickInterface;
import util.DateUtil;

public class ClassificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Replaced as a whole by updateAdapter; the adapter itself never edits it.
     */
    private ArrayList<ClassificationModel> dataSet;
    private Context mContext;
    private ClickInterface listener;


    public ClassificationAdapter(ArrayList<ClassificationModel> data, ClickInterface listener, Context context) {
        dataSet = data;
        mContext = context;
        this.listener = listener;
    }

    public static class ClassificationViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView description;

        public ClassificationViewHolder(final View itemView) {
            super(itemView);

            this.name = itemView.findViewById(R.id.client_name);
            this.description = itemView.findViewById(R.id.client_info);
        }
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.classification_item, parent, false);
        return new ClassificationViewHolder(view);
    }

    /**
     * Points at the new list instead of copying it, then notifyDataSetChanged rebinds every
     * visible row, since no finer change is known.
     */
    public void updateAdapter(ArrayList<ClassificationModel> data) {
        dataSet = data;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int listPosition) {
        ClassificationModel object = dataSet.get(listPosition);
        String description = "";
        String title = object.getTitle();

        // The title must be non-null, because switching on a null String throws
        // NullPointerException; a title matching no case sets no text, so a recycled row keeps its
        // earlier content.
        switch (title) {
            case "Groups": {
                description = object.getName() + " - " + object.getVendorName();
                ClassificationViewHolder groupViewHolder = (ClassificationViewHolder) holder;
                groupViewHolder.name.setText(object.getGroupNumber());
                groupViewHolder.description.setText(description);
                break;
            }
            case "Vendor Co-Ops": {
                // Reformats a yyyy-MM-dd start date to the MMM d, yyyy pattern; the description
                // then reads Amount: $, the amount, a dash and that date.
                String start = DateUtil.changeDateFormat("yyyy-MM-dd", "MMM d, yyyy", object.getStartDate());
                description = "Amount: $" + object.getAmount() + " - " + start;
                ClassificationViewHolder viewHolder = (ClassificationViewHolder) holder;
                viewHolder.name.setText(object.getVendorName());
                viewHolder.description.setText(description);
                break;
            }
            case "Sales Opportunities": {
                ClassificationViewHolder salesViewHolder = (ClassificationViewHolder) holder;
                salesViewHolder.name.setText(object.getClientName());
                salesViewHolder.description.setText(object.getName());
                break;
            }
            case "Marketing Efforts": {
                String start = DateUtil.changeDateFormat("yyyy-MM-dd", "MMM d, yyyy", object.getStartDate());
                String end = DateUtil.changeDateFormat("yyyy-MM-dd", "MMM d, yyyy", object.getEndDate());
                // Start and end dates go through the same conversion as co-op dates and are joined
                // by a dash.
                description = start + " - " + end;
                ClassificationViewHolder viewHolder = (ClassificationViewHolder) holder;
                viewHolder.name.setText(object.getName());
                viewHolder.description.setText(description);
                break;
            }
        }


        // listPosition is captured at bind time, so the click reports the position this row had
        // when last bound, together with the record's title.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRecyclerviewClick(listPosition, object.getTitle());
            }
        });
    }
}
