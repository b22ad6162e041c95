/*
 * Lists the comments of the task in DataManager.selectedTaskDetails in a RecyclerView and shows an
 * empty message when there are none. It registers itself as CommentAdapter's static
 * taskCommentInterface, so the adapter can call deleteComment. It also takes over the host
 * TaskDetailActivity's add button to open AddCommentFrag over this screen. deleteComment blocks
 * touches, asks DataManager to delete, then refreshes through reloadTask, the static
 * taskListInterface and the static selectedTaskListener before rebuilding the rows from the
 * reloaded task details. updateCommentList refills the rows from the current task details on
 * demand.
 */
package taskManager.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrotia.erezmobile.Connectivity;
import com.lorrotia.erezmobile.DataManager;
import com.lorrotia.erezmobile.R;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import taskManager.activity.TaskDetailActivity;
import taskManager.adapter.CommentAdapter;
import taskManager.model.Comment;

import util.CompletionCallback;
import util.SelectedTaskListener;
import util.TaskCommentInterface;
import util.TaskListInterface;

public class CommentsFragment extends Fragment implements TaskCommentInterface {

    private RecyclerView mRecyclerView;
    private CommentAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * The comment list read straight from the task details. Each entry is copied into list rather
     * than shown directly.
     */
    private ArrayList<Comment> comments;
    /**
     * The copies shown by the adapter. The same object is passed to the adapter when it is created
     * and reused on every rebuild.
     */
    private ArrayList<Comment> list;
    private TextView noCommentMessage, noCommentTitle;
    private ProgressBar progressBar;
    /**
     * Static and shared by all instances. Both listeners must be assigned before a delete
     * succeeds, since the refresh chain calls them.
     */
    public static SelectedTaskListener selectedTaskListener;
    public static TaskListInterface taskListInterface;
    private Connectivity connectivity;


    public CommentsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_task_items, container, false);
        noCommentMessage = rootView.findViewById(R.id.noNotificationsMessageTV);
        noCommentTitle = rootView.findViewById(R.id.noNoficationsTitleTV);
        progressBar = rootView.findViewById(R.id.progressBar);
        connectivity = new Connectivity(getActivity());
        list = new ArrayList<>();
        // Set before the adapter is built. Being static, it points at the most recently created
        // fragment.
        CommentAdapter.taskCommentInterface = this;
        // The adapter receives the empty 'list' when the task has no comment list, and
        // handleNoComment shows the empty message.
        adapter = new CommentAdapter(buildOutCommentList(), getActivity());
        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        mRecyclerView = rootView.findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(adapter);
        handleNoComment();
        setUpAddButton();
        return rootView;
    }


    /**
     * Appends to the 'list' field and returns that same object, not a new list. It stays empty
     * when the task has no comment list, and keeps what was read when reading it throws.
     */
    private ArrayList<Comment> buildOutCommentList() {
        try {
            comments = new ArrayList<>();
            comments = DataManager.selectedTaskDetails.getComments();

            if (comments != null) {
                for (int i = 0; i < comments.size(); i++) {
                    // Each copy carries id, text, agent id, agent photo URL, agent name and date.
                    list.add(new Comment(comments.get(i).getId(), comments.get(i).getComment(), comments.get(i).getAgentId(), comments.get(i).getAgentPhotoUrl(), comments.get(i).getAgentName(), comments.get(i).getDate()));
                }
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Decides from list, not from the adapter, so it reflects the last build of the copies.
     */
    private void handleNoComment() {
        if (list.size() == 0) {
            noCommentMessage.setVisibility(View.VISIBLE);
            noCommentTitle.setVisibility(View.VISIBLE);
            noCommentTitle.setText("You have no Comments");
            noCommentMessage.setText("Your comments will appear here.");
        } else {
            noCommentMessage.setVisibility(View.GONE);
            noCommentTitle.setVisibility(View.GONE);
        }
    }


    @Override
    public void deleteComment(final int position) {
        if (connectivity.amOnline()) {
            // Blocks touches for the whole delete and refresh, which prevents a second tap on
            // another row from shifting positions mid-delete. Every branch below clears the flag.
            Objects.requireNonNull(requireActivity()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            final String taskId = DataManager.selectedTaskDetails.getId();
            //Get Comment ID
            final String commentId = adapter.getDataSet().get(position).getId();
            progressBar.setVisibility(View.VISIBLE);
            DataManager.deleteComment(Integer.parseInt(taskId), Integer.parseInt(commentId), new CompletionCallback() {
                @Override
                public void onSuccess(Boolean success) {
                    if (success) {
                        // Refresh order: tasks and filters, then the task list, then the selected
                        // task. The rows are rebuilt only after all three succeed; a failed step
                        // lifts the touch block and hides the progress bar.
                        reloadTask(new CompletionCallback() {
                            @Override
                            public void onSuccess(Boolean success) {
                                if (success) {
                                    taskListInterface.updateList(new CompletionCallback() {
                                        @Override
                                        public void onSuccess(Boolean success) {
                                            if (success) {
                                                selectedTaskListener.updateSelectedTask(new CompletionCallback() {
                                                    @Override
                                                    public void onSuccess(Boolean success) {
                                                        if (success) {
                                                            // Removes the row, empties both the list and the
                                                            // adapter, then rebuilds from the task details
                                                            // reloaded above. The rows shown come from the
                                                            // reloaded data.
                                                            adapter.getDataSet().remove(position);
                                                            list.clear();
                                                            adapter.clearAdapter();
                                                            list = buildOutCommentList();
                                                            adapter.updateAdapter(list);
                                                            progressBar.setVisibility(View.GONE);
                                                            handleNoComment();
                                                            Objects.requireNonNull(requireActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                        } else {
                                                            Objects.requireNonNull(requireActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                            progressBar.setVisibility(View.GONE);
                                                        }
                                                    }
                                                });
                                            } else {
                                                Objects.requireNonNull(requireActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        }
                                    });

                                } else {
                                    Objects.requireNonNull(requireActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        });

                    } else {
                        // Only a failed delete shows an alert; failures later in the refresh chain
                        // just end the wait silently.
                        Objects.requireNonNull(requireActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        progressBar.setVisibility(View.GONE);
                        ((TaskDetailActivity) Objects.requireNonNull(getActivity())).showAlert("Delete Error", "Unable to remove this comment at this time. Please try again later", false, false);
                    }
                    // Runs on both outcomes. On the success path handleNoComment runs again after
                    // the rows are rebuilt.
                    handleNoComment();
                }
            });
        } else {
            ((TaskDetailActivity) Objects.requireNonNull(getActivity())).showAlert("Connectivity Error", "Your device has lost connection to the server. Please check your internet connection and try again.", false, false);
        }
    }


    /**
     * setOnClickListener replaces any listener on the activity's add button. When online, a click
     * opens AddCommentFrag in frame_container on the back stack, then swaps the add button for a
     * save button labelled "Save" and sets the title.
     */
    private void setUpAddButton() {
        ((TaskDetailActivity) Objects.requireNonNull(getActivity())).addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectivity.amOnline()) {
                    // Clearing it makes AddCommentFrag open with an empty, editable field and pass
                    // a null comment id when saving.
                    DataManager.selectedComment = null; //Null out selected Comment
                    //Send Add Comment View
                    FragmentTransaction transaction = ((TaskDetailActivity) Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                    // add rather than replace keeps this fragment underneath. AddCommentFrag's
                    // touch-consuming root view stops touches from reaching this list.
                    transaction.add(R.id.frame_container, new AddCommentFrag());
                    transaction.addToBackStack(null);
                    transaction.commit();
                    ((TaskDetailActivity) CommentsFragment.this.getActivity()).titleTV.setText("Add Comment");
                    ((TaskDetailActivity) CommentsFragment.this.getActivity()).addButton.setVisibility(View.GONE);
                    ((TaskDetailActivity) CommentsFragment.this.getActivity()).saveButton.setVisibility(View.VISIBLE);
                    ((TaskDetailActivity) CommentsFragment.this.getActivity()).saveButton.setText("Save");
                } else {
                    ((TaskDetailActivity) Objects.requireNonNull(getActivity())).showAlert("Connectivity Error", "Your device has lost connection to the server. Please check your internet connection and try again.", false, false);
                }
            }
        });
    }

    /**
     * Empties the adapter, refills it from the current task details, hides the progress bar and
     * updates the empty message.
     */
    public void updateCommentList() {
        adapter.clearAdapter();
        adapter.updateAdapter(buildOutCommentList());
        progressBar.setVisibility(View.GONE);
        handleNoComment();
    }


    /**
     * Fires completionCallback with true only after both loads succeed. It counts down from 2; the
     * first failed load calls it once with false and sets the count to 0.
     */
    private void reloadTask(final CompletionCallback completionCallback) {
        // Example: two successes take the count 2, 1, 0 and send true. A failure first sets it to
        // 0 and sends false; a later success takes it to -1, so nothing more is sent, and a later
        // failure sees 0 and also sends nothing.
        final int[] numRequests = {2};
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                DataManager.loadTasksDataOnline(new CompletionCallback() {
                    @Override
                    public void onSuccess(Boolean success) {
                        if (success) {
                            numRequests[0]--;
                            if (numRequests[0] == 0) {
                                completionCallback.onSuccess(true);
                            }
                        } else if (numRequests[0] > 0) {
                            numRequests[0] = 0;
                            completionCallback.onSuccess(false);
                        }
                    }
                });

                DataManager.loadTaskFilterDataOnline(new CompletionCallback() {
                    @Override
                    public void onSuccess(Boolean success) {
                        if (success) {
                            numRequests[0]--;
                            if (numRequests[0] == 0) {
                                completionCallback.onSuccess(true);
                            }
                        } else if (numRequests[0] > 0) {
                            numRequests[0] = 0;
                            completionCallback.onSuccess(false);
                        }
                    }
                });
            }
        });
        // The executor runs its one task then stops its thread. This method returns before either
        // load reports back.
        executor.shutdown();
    }
}
