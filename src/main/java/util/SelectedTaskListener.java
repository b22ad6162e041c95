/*
 * Implementers update the selected task and report back through a CompletionCallback.
 */
package util;

public interface SelectedTaskListener {
    void updateSelectedTask(CompletionCallback callback);
}
