package util;

public interface ClickInterface {
    /**
     * Gives the clicked row's position together with an error message string.
     */
    void onRecyclerviewClick(int position, String errorMessage);
}
