/*
 * Single no-argument hook an implementer uses to refresh its view.
 */
package util;

public interface TaskUpdateInterface {
    void updateView();
}
