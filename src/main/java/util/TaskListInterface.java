/*
 * Asks an implementer to refresh its list, reporting back through a CompletionCallback.
 */
package util;

public interface TaskListInterface {
    void updateList(CompletionCallback callback);
}
