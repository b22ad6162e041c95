/*
 * Shows task categories and saved filters as colored cards with a title and a task count, and
 * opens TaskItemsActivity for the tapped card. Each TaskModel's viewType chooses the holder: 0 for
 * categories, colored by index, and 1 for filters, colored from the model's own color string. A
 * tap hands the chosen tasks, title, view type and position to the next screen through static
 * DataManager fields, not intent extras. updateAdapter and clearAdapter replace or empty the list
 * and then redraw.
 */
package taskManager.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrotia.erezmobile.DataManager;
import com.lorrotia.erezmobile.R;

import java.util.ArrayList;

import taskManager.activity.TaskItemsActivity;
import taskManager.model.TaskModel;

public class TaskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<TaskModel> dataSet;
    private Context mContext;

    public static class TaskViewHolder extends RecyclerView.ViewHolder {
        public TextView text;
        public TextView countTV;
        public CardView cardViewLayout;

        public TaskViewHolder(final View itemView) {
            super(itemView);
            this.text = itemView.findViewById(R.id.taskCategory);
            this.cardViewLayout = itemView.findViewById(R.id.relativeL);
            this.countTV = itemView.findViewById(R.id.countLabel);
        }
    }

    /**
     * Uses the same layout and fields as TaskViewHolder; the separate type lets binding cast by
     * view type.
     */
    public static class FilterViewHolder extends RecyclerView.ViewHolder {
        public TextView text;
        public TextView countTV;
        public CardView cardViewLayout;

        public FilterViewHolder(final View itemView) {
            super(itemView);

            this.text = itemView.findViewById(R.id.taskCategory);
            this.cardViewLayout = itemView.findViewById(R.id.relativeL);
            this.countTV = itemView.findViewById(R.id.countLabel);
        }
    }

    public TaskAdapter(ArrayList<TaskModel> data, Context context) {
        dataSet = data;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;

        // Both view types inflate the same layout; any other type leaves viewHolder null.
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.task_manager_item, parent, false);
                viewHolder = new TaskViewHolder(view);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.task_manager_item, parent, false);
                viewHolder = new FilterViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * Maps the model's viewType straight to the row type; any value other than 0 and 1 becomes -1.
     */
    @Override
    public int getItemViewType(int position) {
        TaskModel taskItem = dataSet.get(position);
        switch (taskItem.viewType) {
            case 0:
                return 0;
            case 1:
                return 1;
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int listPosition) {
        TaskModel object = dataSet.get(listPosition);

        String title = object.getTitle();
        String count = object.getNumberOfTask();
        String color = object.getColor();

        if (object != null) {
            switch (object.viewType) {
                case 0:
                    ((TaskViewHolder) holder).text.setText(title);
                    ((TaskViewHolder) holder).countTV.setText(count);
                    // Category cards take their color from the model's index, not from a color
                    // string.
                    setTaskBgcolor(object.getIndex(), ((TaskViewHolder) holder).cardViewLayout);
                    // These static fields must be set before the activity starts, as it gets no
                    // extras; categories fill selectedTasks.
                    holder.itemView.setOnClickListener((v) -> {
                        DataManager.selectedTasks = object.getTaskItems();
                        DataManager.taskTitle = object.getTitle();
                        DataManager.viewType = object.viewType;
                        DataManager.listPosition = listPosition;
                        Intent intent = new Intent(mContext, TaskItemsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    });
                    break;
                case 1:
                    ((FilterViewHolder) holder).text.setTextColor(Color.WHITE);
                    ((FilterViewHolder) holder).countTV.setTextColor(Color.WHITE);
                    ((FilterViewHolder) holder).text.setText(title);
                    ((FilterViewHolder) holder).countTV.setText(count);
                    // Color.parseColor accepts forms such as #RRGGBB and throws
                    // IllegalArgumentException for text it cannot read; a null color leaves the
                    // card's current background.
                    if (color != null)
                        ((FilterViewHolder) holder).cardViewLayout.setCardBackgroundColor(Color.parseColor(color));
                    holder.itemView.setOnClickListener((v) -> {
                        // Filters fill selectedFilterTasks rather than selectedTasks, and viewType 1
                        // tells the next screen which list to use.
                        DataManager.selectedFilterTasks = object.getTaskItems();
                        DataManager.taskTitle = object.getTitle();
                        DataManager.viewType = object.viewType;
                        DataManager.listPosition = listPosition;
                        Intent intent = new Intent(mContext, TaskItemsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    });
                    break;
            }
        }
    }

    // With past-due tasks present there is one more category, shifting the colors by one
    private void setTaskBgcolor(int index, CardView layout) {
        // pastDueTasks must be non-null. For example, index 1 is light pink when past-due tasks
        // exist and light yellow when there are none; indexes outside the listed cases set no
        // color.
        if (DataManager.pastDueTasks.size() != 0) {
            switch (index) {
                case 0:
                    layout.setCardBackgroundColor(mContext.getResources().getColor(R.color.lightGray));
                    break;
                case 1:
                    layout.setCardBackgroundColor(mContext.getResources().getColor(R.color.lightPink));
                    break;
                case 2:
                    layout.setCardBackgroundColor(mContext.getResources().getColor(R.color.lightYellow));
                    break;
                case 3:
                    layout.setCardBackgroundColor(mContext.getResources().getColor(R.color.lightGreen));
                    break;
                case 4:
                    layout.setCardBackgroundColor(mContext.getResources().getColor(R.color.lightBlue));
                    break;
            }
        } else {
            switch (index) {
                case 0:
                    layout.setCardBackgroundColor(mContext.getResources().getColor(R.color.lightGray));
                    break;
                case 1:
                    layout.setCardBackgroundColor(mContext.getResources().getColor(R.color.lightYellow));
                    break;
                case 2:
                    layout.setCardBackgroundColor(mContext.getResources().getColor(R.color.lightGreen));
                    break;
                case 3:
                    layout.setCardBackgroundColor(mContext.getResources().getColor(R.color.lightBlue));
                    break;
            }
        }
    }

    /**
     * Every launch carries FLAG_ACTIVITY_NO_ANIMATION, added here on top of the flags the caller
     * set.
     */
    private void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        mContext.startActivity(intent);
    }

    /**
     * Clears the passed-in list in place, so the caller's list empties too, then redraws.
     */
    public void clearAdapter() {
        dataSet.clear();
        notifyDataSetChanged();
    }

    /**
     * Keeps the new list by reference and leaves the old one untouched.
     */
    public void updateAdapter(ArrayList<TaskModel> data) {
        dataSet = data;
        notifyDataSetChanged();
    }
}
