package util;

public interface SelectedAttachmentListener {
    /**
     * Reports progress as a single int total.
     */
    void updateProgress(int total);
}
