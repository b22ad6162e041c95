/*
 * Lists task comments in swipeable rows, each showing the text, author, date and either the
 * author's photo or initials. Rows written by the agent whose id is saved in userPrefs can be
 * swiped to reveal a delete area that calls the static taskCommentInterface; tapping a row's
 * surface stores the comment in DataManager and opens AddCommentFrag inside the hosting
 * TaskDetailActivity. A static flag tracks whether a swipe menu is open, so a delete can close it
 * first. The context must be a TaskDetailActivity, since binding and taps cast it.
 */
package taskManager.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrotia.erezmobile.Connectivity;
import com.lorrotia.erezmobile.DataManager;
import com.lorrotia.erezmobile.R;
import com.lorrotia.erezmobile.UILApplication;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import taskManager.activity.TaskDetailActivity;
import taskManager.fragment.AddCommentFrag;
import taskManager.model.Comment;

import util.TaskCommentInterface;

/**
 * RecyclerSwipeAdapter supplies mItemManger, and getSwipeLayoutResourceId tells it where the
 * SwipeLayout sits inside each row.
 */
public class CommentAdapter extends RecyclerSwipeAdapter<CommentAdapter.CommentViewHolder> {

    private ArrayList<Comment> dataSet;
    private Context mContext;
    private SharedPreferences prefs;
    /**
     * Static and shared by all rows and instances; whichever bound row last opened or closed
     * decides its value.
     */
    public static boolean isSwipeMenuOpen = false;
    private Connectivity connectivity;
    /**
     * Static; it must be set before a delete is tapped, since the handlers call it with no null
     * check.
     */
    public static TaskCommentInterface taskCommentInterface;

    public CommentAdapter(ArrayList<Comment> data, Context context) {
        dataSet = data;
        mContext = context;
        // The agentId saved in these preferences decides who may swipe to delete.
        prefs = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        connectivity = new Connectivity(context);
    }

    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        public TextView comment;
        public TextView agentName;
        public TextView createdDate;
        public CircleImageView agentImage;
        public FrameLayout agentInitialLayout;
        public TextView agentInitial;
        public SwipeLayout swipeLayout;
        public LinearLayout deleteLayout;
        public ImageView deleteIV;
        public TextView deleteTV;
        /**
         * Kept on the holder so the next bind can remove the listener the previous bind added.
         */
        public SwipeLayout.SwipeListener swipeListener;

        public CommentViewHolder(final View itemView) {
            super(itemView);

            this.comment = itemView.findViewById(R.id.comment);
            this.agentName = itemView.findViewById(R.id.agentName);
            this.createdDate = itemView.findViewById(R.id.createDate);
            this.agentImage = itemView.findViewById(R.id.agentImage);
            this.agentInitialLayout = itemView.findViewById(R.id.agentInitialFl);
            this.agentInitial = itemView.findViewById(R.id.agentInitialTV);
            this.swipeLayout = itemView.findViewById(R.id.swipe);
            this.deleteTV = itemView.findViewById(R.id.deleteTV);
            this.deleteIV = itemView.findViewById(R.id.deleteIV);
            this.deleteLayout = itemView.findViewById(R.id.deleteLayout);

        }
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.comment_item, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CommentViewHolder holder, final int listPosition) {
        Comment object = dataSet.get(listPosition);

        if (object != null) {

            if (object.getComment() != null) {
                // The hosting activity strips HTML from the comment before display. Null fields
                // are skipped, so a recycled row keeps that field's text from its earlier comment.
                holder.comment.setText(((TaskDetailActivity) mContext).stripHtml(object.getComment()));
            }
            if (object.getAgentName() != null) {
                holder.agentName.setText(object.getAgentName());
            }
            if (object.getDate() != null) {
                holder.createdDate.setText(object.getDate());
            }

            displayAgentImage(object.getAgentPhotoUrl(), holder.agentImage, holder.agentInitialLayout, holder.agentInitial, object.getAgentName());

            // Only the comment's own agent gets the swipe-to-delete menu
            if (shouldAllowEditDelete(object.getAgentId())) {
                // The right edge gets the hidden bottom_wraper view as its menu; other agents'
                // rows register null instead, so the same recycled layout offers no menu.
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.swipeLayout.findViewById(R.id.bottom_wraper));
            } else {
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, null);
            }

            // Each bind replaces this holder's listener on the reused swipe layout, so one listener
            // writes the static flag.
            holder.swipeLayout.removeSwipeListener(holder.swipeListener);
            holder.swipeLayout.addSwipeListener(holder.swipeListener = new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout swipeLayout) {
                }

                @Override
                public void onOpen(SwipeLayout swipeLayout) {
                    isSwipeMenuOpen = true;
                }

                @Override
                public void onStartClose(SwipeLayout swipeLayout) {
                }

                @Override
                public void onClose(SwipeLayout swipeLayout) {
                    isSwipeMenuOpen = false;
                }

                @Override
                public void onUpdate(SwipeLayout swipeLayout, int leftOffset, int topOffset) {

                }

                @Override
                public void onHandRelease(SwipeLayout swipeLayout, float xvel, float yvel) {
                }
            });

            holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a menu open, it is closed first and the delete is posted 10 ms later on
                    // the main thread; otherwise the delete runs at once. Both pass the position
                    // captured at this bind.
                    if (isSwipeMenuOpen) {
                        // Close the swipe menu first, then delete shortly after
                        holder.swipeLayout.close();
                        Handler handler = new Handler(Looper.getMainLooper());
                        Runnable r = new Runnable() {
                            public void run() {
                                taskCommentInterface.deleteComment(listPosition);
                            }
                        };
                        handler.postDelayed(r, 10);
                    } else
                        taskCommentInterface.deleteComment(listPosition);
                }
            });

            holder.swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The static selectedComment is set before the fragment is shown.
                    DataManager.selectedComment = object;

                    Handler handler = new Handler(Looper.getMainLooper());
                    Runnable r = new Runnable() {
                        public void run() {
                            // Replaces the content of frame_container and adds the step to the
                            // back stack so Back returns to the list, then changes the activity's
                            // header text and hides its add and save buttons.
                            FragmentTransaction fragmentTransaction = ((TaskDetailActivity) mContext).getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.frame_container, new AddCommentFrag());
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                            ((TaskDetailActivity) mContext).titleTV.setText("Task Comment");
                            ((TaskDetailActivity) mContext).addButton.setVisibility(View.GONE);
                            ((TaskDetailActivity) mContext).saveButton.setVisibility(View.GONE);
                        }
                    };
                    // The 10 ms post runs the transaction in a later pass of the main looper
                    // instead of inside the click itself.
                    handler.postDelayed(r, 10);
                }
            });

            // Registers this row's view with the swipe item manager under its position.
            mItemManger.bindView(holder.itemView, listPosition);
        }
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    /**
     * The comment's agent id must be non-null, since equals is called on it; with no saved id the
     * result is false.
     */
    private boolean shouldAllowEditDelete(String commentAgent) {
        String savedAgentId = prefs.getString("agentId", null);
        if (commentAgent.equals(savedAgentId))
            return true;
        else
            return false;

    }

    /**
     * Prefixes a fixed base address to the photo path, used as given.
     */
    private String buildOutPhotoUrl(String photoPath) {
        return "https://www.portal.example" + photoPath;
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect the rows.
     */
    public ArrayList<Comment> getDataSet() {
        return dataSet;
    }

    public void updateAdapter(ArrayList<Comment> data) {
        dataSet = data;
        notifyDataSetChanged();
    }

    /**
     * Empties the list in place, which also empties the list the caller passed in; unlike
     * updateAdapter it does not notify the view.
     */
    public void clearAdapter() {
        dataSet.clear();
    }

    // Shows the agent photo when online and available, otherwise the agent's initials
    private void displayAgentImage(String photoUrl, CircleImageView agentImage, FrameLayout initialLayout, TextView agentInitial, String agentName) {
        if (connectivity.amOnline()) {
            agentImage.setVisibility(View.VISIBLE);
            initialLayout.setVisibility(View.GONE);
            // photoUrl must be non-null; any value containing the text null counts as having no
            // photo and falls back to initials.
            if (!photoUrl.contains("null")) {
                UILApplication.imageLoader.displayImage(buildOutPhotoUrl(photoUrl), agentImage);
            } else {
                agentImage.setVisibility(View.GONE);
                initialLayout.setVisibility(View.VISIBLE);
                agentInitial.setText(getAgentInitial(agentName));
            }
        } else {
            agentImage.setVisibility(View.GONE);
            initialLayout.setVisibility(View.VISIBLE);
            agentInitial.setText(getAgentInitial(agentName));
        }
    }



    /**
     * Takes the first character before and after the first space, so alpha beta gives ab. With no
     * space, indexOf returns -1 and substring throws, as does a null name; both are caught and the
     * empty string is returned.
     */
    private String getAgentInitial(String name) {
        String r = "";
        try {
            int index = name.indexOf(" ");

            String namePart1 = name.substring(0, index);
            String namePart2 = name.substring(index).trim();

            char initial1 = namePart1.charAt(0);
            char initial2 = namePart2.charAt(0);

            r = String.valueOf(initial1) + String.valueOf(initial2);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

}
