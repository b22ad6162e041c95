/*
 * Single no-argument hook with no result for reloading task data.
 */
package util;

public interface TaskReloadInterface {
    void reloadTaskData();
}
