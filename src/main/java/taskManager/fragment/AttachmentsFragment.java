/*
 * Lists the attachments of the task in DataManager.selectedTaskDetails in a vertical RecyclerView.
 * Only entries with a non-empty file type and file name are copied into the list, and an
 * empty-state message shows when none remain. The fragment registers itself as AttachmentAdapter's
 * static selectedAttachmentListener, so the adapter can show or hide this fragment's progress bar
 * through updateProgress.
 */
package taskManager.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrotia.erezmobile.DataManager;
import com.lorrotia.erezmobile.R;

import java.util.ArrayList;
import java.util.Objects;

import taskManager.adapter.AttachmentAdapter;
import taskManager.model.Attachment;

import util.SelectedAttachmentListener;

public class AttachmentsFragment extends Fragment implements SelectedAttachmentListener {

    private RecyclerView mRecyclerView;
    private AttachmentAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    private ArrayList<Attachment> attachments;
    /**
     * The filtered copies shown by the adapter. handleNoAttachment reads this same object to
     * decide on the empty message.
     */
    private ArrayList<Attachment> list;
    private TextView noAttachmentMessage, noAttachmentTitle;
    private ProgressBar progressBar;

    public AttachmentsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_task_items, container, false);
        noAttachmentMessage = rootView.findViewById(R.id.noNotificationsMessageTV);
        noAttachmentTitle = rootView.findViewById(R.id.noNoficationsTitleTV);
        progressBar = rootView.findViewById(R.id.progressBar);
        // Set before the adapter is created. Because the field is static, the most recently
        // created fragment receives the adapter's progress updates.
        AttachmentAdapter.selectedAttachmentListener = this;
        list = new ArrayList<>();
        // buildOutAttachmentList returns 'list' even when the task has no attachment list, so the
        // empty message shows then.
        adapter = new AttachmentAdapter(Objects.requireNonNull(buildOutAttachmentList()), getActivity());
        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        mRecyclerView = rootView.findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(adapter);
        handleNoAttachment();
        return rootView;
    }

    private void handleNoAttachment() {
        if (list.size() == 0) {
            noAttachmentMessage.setVisibility(View.VISIBLE);
            noAttachmentTitle.setVisibility(View.VISIBLE);
            noAttachmentTitle.setText("You have no Attachments");
            noAttachmentMessage.setText("Your attachments will appear here.");
        } else {
            noAttachmentMessage.setVisibility(View.GONE);
            noAttachmentTitle.setVisibility(View.GONE);
        }
    }

    private ArrayList<Attachment> buildOutAttachmentList() {
        try {
            attachments = new ArrayList<>();
            attachments = DataManager.selectedTaskDetails.getAttachments();
            if (attachments != null) {
                for (Attachment attach : attachments) {
                   // Keeps an entry only when both values are non-null and non-empty. For example,
                   // a file name with an empty file type is skipped.
                   if (attach.getFileType() != null && attach.getFileName() != null && attach.getFileType().length() != 0
                            && attach.getFileName().length() != 0) {
                       // The copy carries only id, agent id, file name and file type.
                       list.add(new Attachment(attach.getId(), attach.getAgentId(), attach.getFileName(), attach.getFileType()));
                    }
                }
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }


    @Override
    public void updateProgress(int status) {
        // status is passed straight to setVisibility, so it must be a View visibility constant
        // such as View.VISIBLE or View.GONE.
        progressBar.setVisibility(status);
    }

}
