/*
 * Binds a list of task attachments into rows that show a file name and a type icon, and downloads
 * the attachment when a row is tapped. onCreateViewHolder inflates each row and onBindViewHolder
 * fills it, loading a remote icon when online and a bundled offline icon otherwise. A tap checks
 * connectivity and the write-storage permission, then asks DataManager for the file of the
 * selected task while the static selectedAttachmentListener shows and hides progress. Without the
 * permission, showAlert offers the app's system settings page; without a connection, the hosting
 * TaskDetailActivity shows an alert.
 */
package taskManager.adapter;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrotia.erezmobile.Connectivity;
import com.lorrotia.erezmobile.DataManager;
import com.lorrotia.erezmobile.R;
import com.lorrotia.erezmobile.UILApplication;

import java.util.ArrayList;
import java.util.Objects;

import taskManager.activity.TaskDetailActivity;
import taskManager.model.Attachment;

import util.CompletionCallback;
import util.SelectedAttachmentListener;

public class AttachmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the caller's list by reference and reads rows from it at bind time.
     */
    private ArrayList<Attachment> dataSet;
    Context mContext;
    int total_types;
    private Connectivity connectivity;
    /**
     * Static, so every instance shares it; it must be set before a row is tapped online with
     * permission granted, since the click handler calls it with no null check.
     */
    public static SelectedAttachmentListener selectedAttachmentListener;

    public AttachmentAdapter(ArrayList<Attachment> data, Context context) {
        dataSet = data;
        mContext = context;
        total_types = dataSet.size();
        connectivity = new Connectivity(context);
    }

    public static class AttachmentViewHolder extends RecyclerView.ViewHolder  {

        public TextView filename;
        public ImageView actionIcon;

        public AttachmentViewHolder(final View itemView) {
            super(itemView);

            this.filename = itemView.findViewById(R.id.filenameTextView);
            this.actionIcon = itemView.findViewById(R.id.actionIcon);

        }
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.attachment_item, parent, false);
        return new AttachmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int listPosition) {
        Attachment attachment = dataSet.get(listPosition);

        // Only rows with both a file name and a file type are bound. Other rows are cleared of any
        // text, icon or click handler a reused view still holds.
        if (attachment.getFileName() != null && attachment.getFileType() != null) {
            AttachmentViewHolder attachmentViewHolder = (AttachmentViewHolder) holder;
            attachmentViewHolder.filename.setText(attachment.getFileName());

            if (connectivity.amOnline()){
                if (attachment.getFileType() != null) {
                    try {
                        // The icon comes from the server path named by the file type; any
                        // exception from the loader is only printed, so binding goes on.
                        UILApplication.imageLoader.displayImage(buildAttachmentUrl(attachment.getFileType()), ((AttachmentViewHolder) holder).actionIcon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                attachmentViewHolder.actionIcon.setImageResource(R.drawable.offline_imagetype);
            }

            // The listener captures this row's attachment, so a reused view gets a new listener on
            // each bind.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (connectivity.amOnline()) {
                        if (checkWriteExternalPermission()) {
                            // Progress is shown before the request and hidden in its success
                            // callback. The attachment is looked up under the selected task's id,
                            // so DataManager.selectedTaskDetails must be set before a tap.
                            selectedAttachmentListener.updateProgress(View.VISIBLE);
                            DataManager.getTaskAttachment(DataManager.selectedTaskDetails.getId(), attachment.getId(), new CompletionCallback() {
                                @Override
                                public void onSuccess(Boolean isSuccess) {
                                    selectedAttachmentListener.updateProgress(View.GONE);
                                }
                            });
                        } else {
                            showAlert(mContext);
                        }
                    } else {
                        ((TaskDetailActivity) Objects.requireNonNull(mContext)).showAlert("Connectivity Error", "Your device has lost connection to the server. Please check your internet connection and try again.", false, false);
                    }
                }
            });
        } else {
            // Cancelling the pending load keeps an earlier image request from landing on this
            // recycled icon after it has been cleared.
            UILApplication.imageLoader.cancelDisplayTask(((AttachmentViewHolder) holder).actionIcon);
            ((AttachmentViewHolder) holder).filename.setText(null);
            ((AttachmentViewHolder) holder).actionIcon.setImageDrawable(null);
            holder.itemView.setOnClickListener(null);
        }
    }

    /**
     * Joins the path onto a fixed base address as given, with no separator added and no escaping,
     * so a leading slash in path gives a double slash.
     */
    public static String buildAttachmentUrl(String path) {
        return "https://app.portal.example/" + path;
    }

    public void showAlert(final Context context) {
        AlertDialog.Builder builder;
        // The Material dialog theme exists only from Lollipop on; older versions use the builder's
        // default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setTitle("CPMaxx Mobile Permission Denied")
                .setMessage("You seem to not have the necessary permission(s) enabled. You can adjust them in the app Permission Settings.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system details page for this app's own package, where the user
                        // can grant the missing permission.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                        intent.setData(uri);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Reads the WRITE_EXTERNAL_STORAGE state for the adapter's context and returns true only for
     * PERMISSION_GRANTED; it never requests the permission.
     */
    private boolean checkWriteExternalPermission()
    {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int res = mContext.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }
}
