package com.valrelia.community.views.documentview;

/**
 * Receives the swipes SwipeGestureManager recognises. Each returns whether it used the swipe.
 */
public interface SwipeGestureListener {
    boolean onBottomToTopSwipe();

    boolean onLeftToRightSwipe();

    boolean onRightToLeftSwipe();

    boolean onTopToBottomSwipe();
}
