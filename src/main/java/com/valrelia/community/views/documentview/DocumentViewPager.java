/*
 * Lets a ViewPager page only when the current page allows it. handleMotionEvent keeps the first
 * pointer's position from ACTION_DOWN and returns the offset from it on ACTION_MOVE and ACTION_UP.
 * onTouchEvent and onInterceptTouchEvent use that offset and mCurrentView's flags to decide
 * whether the ViewPager sees the event.
 */
package com.valrelia.community.views.documentview;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DocumentViewPager extends ViewPager {
	/**
	 * Page whose pagerCanScroll(), onLeftSide and onRightSide steer the routing; while null, every
	 * event goes to the ViewPager.
	 */
	public TouchContainer mCurrentView;
	/**
	 * Pointer position at the last ACTION_DOWN, the origin of each offset.
	 */
	PointF last;

	public DocumentViewPager (Context context) {
		super(context);
	}

	public DocumentViewPager (Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Returns the horizontal and vertical movement since the last ACTION_DOWN, or null for other actions.
	private float[] handleMotionEvent (MotionEvent ev) {
		float[] diff = null;
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				last = new PointF(ev.getX(0), ev.getY(0));
				break;
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE: {
				PointF curr = new PointF(ev.getX(0), ev.getY(0));
				// A drag from x=300 to x=250 gives diff[0] = -50, so negative means the finger
				// moved left.
				diff = new float[]{curr.x - last.x, curr.y - last.y};
			}
		}
		return diff;
	}


	@Override
	public boolean onTouchEvent (MotionEvent ev) {
		boolean ret = false;
		// ACTION_UP always reaches the ViewPager first, so it sees the gesture end even when the
		// checks below return false.
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
			super.onTouchEvent(ev);

		float[] diff = handleMotionEvent(ev);

		if (mCurrentView == null) ret = super.onTouchEvent(ev);
		else {
			if (mCurrentView.pagerCanScroll()) ret = super.onTouchEvent(ev);
			else {
				// A page at its right edge gives up leftward drags, one at its left edge gives up
				// rightward drags, and events with no offset pass while at either edge.
				if (diff != null && mCurrentView.onRightSide && (diff[0] < 0))
					ret = super.onTouchEvent(ev);
				else if (diff != null && mCurrentView.onLeftSide && (diff[0] > 0))
					ret = super.onTouchEvent(ev);
				else if (diff == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide))
					ret = super.onTouchEvent(ev);
			}
		}

		return ret;
	}


	@Override
	public boolean onInterceptTouchEvent (MotionEvent ev) {
		boolean ret = false;
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
			super.onInterceptTouchEvent(ev);

		float[] diff = handleMotionEvent(ev);

		if (mCurrentView == null) ret = super.onInterceptTouchEvent(ev);
		else {
			if (mCurrentView.pagerCanScroll()) {
				// Any exception from the ViewPager's intercept is caught, and false is returned.
				try {
					ret = super.onInterceptTouchEvent(ev);
				}
				catch (Exception e) {
				}
			}

			else {
				if (diff != null && mCurrentView.onRightSide && (diff[0] < 0)) ret = super
						.onInterceptTouchEvent(ev);
				else if (diff != null && mCurrentView.onLeftSide && (diff[0] > 0)) ret = super
						.onInterceptTouchEvent(ev);
				else if (diff == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) ret = super
						.onInterceptTouchEvent(ev);
			}
		}

		return ret;
	}
}
