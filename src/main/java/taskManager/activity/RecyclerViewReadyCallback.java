/*
 * A single callback to signal that a layout is ready.
 */
package taskManager.activity;

interface RecyclerViewReadyCallback {
    void onLayoutReady();
}
