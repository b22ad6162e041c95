package util;

import com.daimajia.swipe.SwipeLayout;

public interface SwipeLayoutView {

    /**
     * Hands a SwipeLayout to the implementer. Despite the prefix, it returns nothing.
     */
    void getSwipeLayout(SwipeLayout swipeLayout);
}
