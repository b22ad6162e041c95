package util;

public interface ClickInterface {
    /**
     * Gives the clicked row's position together with the row's title.
     */
    void onRecyclerviewClick(int position, String title);
}
