package util;

import com.daimajia.swipe.SwipeLayout;

public interface SwipeLayoutView {

    /**
     * Hands a SwipeLayout to the implementer.
     */
    void setSwipeLayout(SwipeLayout swipeLayout);
}
