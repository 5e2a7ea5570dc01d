/*
 * Wraps a GestureDetector that only handles onFling; callers pass their touch events to
 * getDetector(), and each fling reaches at most one listener method, whose answer is returned.
 */
package com.valrelia.community.views.documentview;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns flings into swipes for a SwipeGestureListener: a fling counts along its longer axis when
 * it covers at least SWIPE_MIN_DISTANCE px at SWIPE_MIN_VELOCITY px/s or more.
 */
public class SwipeGestureManager {
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MIN_VELOCITY = 200;

    private final GestureDetector detector;

    public SwipeGestureManager(Context context, final SwipeGestureListener listener) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Null when the detector did not see the down of this gesture.
                if (e1 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Ties go horizontal: dx 150 with dy -150 is judged as a sideways swipe.
                if (Math.abs(dx) >= Math.abs(dy)) {
                    // Distance and speed are both checked on the chosen axis only; dx -130 at -250
                    // px/s calls onRightToLeftSwipe.
                    if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(velocityX) < SWIPE_MIN_VELOCITY) {
                        return false;
                    }
                    return dx > 0 ? listener.onLeftToRightSwipe() : listener.onRightToLeftSwipe();
                }
                if (Math.abs(dy) < SWIPE_MIN_DISTANCE || Math.abs(velocityY) < SWIPE_MIN_VELOCITY) {
                    return false;
                }
                return dy > 0 ? listener.onTopToBottomSwipe() : listener.onBottomToTopSwipe();
            }
        });
    }

    public GestureDetector getDetector() {
        return detector;
    }
}
