package util;

public interface SelectedAttachmentListener {
    /**
     * Shows or hides the progress indicator: visibility is a View visibility constant.
     */
    void updateProgress(int visibility);
}
