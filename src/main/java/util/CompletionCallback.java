/*
 * Callback reporting an operation's outcome as a boxed Boolean value.
 */
package util;

public interface CompletionCallback {
    void onSuccess(Boolean response);
}
