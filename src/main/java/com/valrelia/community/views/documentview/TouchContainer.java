package com.valrelia.community.views.documentview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Layout whose content can be zoomed with two fingers, from 1x (as laid out) up to MAX_SCALE, and
 * dragged once it is larger than the container. scaleHandler hears every change of scale.
 * onLeftSide and onRightSide tell whether the content's left or right edge is in view, so a pager
 * may turn the page in that direction.
 */
public class TouchContainer extends RelativeLayout {

	public interface IScaleListener {
		void onScaleHandler(float scale);
	}

	private static final float MAX_SCALE = 4f;

	public IScaleListener scaleHandler;
	public boolean onLeftSide, onRightSide;

	private final ScaleGestureDetector scaleDetector;
	// A point p of the content, as laid out, is shown at translate + scale * p.
	private float scale = 1f;
	private float translateX, translateY;
	// Last focus of the fingers on the screen, for dragging
	private float lastX, lastY;

	public TouchContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				// The content under the fingers stays under them.
				translateX = detector.getFocusX() - (detector.getFocusX() - translateX) * newScale / scale;
				translateY = detector.getFocusY() - (detector.getFocusY() - translateY) * newScale / scale;
				if (newScale != scale) {
					scale = newScale;
					if (scaleHandler != null)
						scaleHandler.onScaleHandler(scale);
				}
				applyTransform();
				return true;
			}
		});
	}

	/** True while the content is at 1x, so the page may be turned at once. */
	public boolean pagerCanScroll() {
		return scale == 1f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		scaleDetector.onTouchEvent(ev);

		// Focus of the fingers that stay down
		int leaving = ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
		float sumX = 0, sumY = 0;
		int fingers = 0;
		for (int i = 0; i < ev.getPointerCount(); i++) {
			if (i != leaving) {
				sumX += ev.getX(i);
				sumY += ev.getY(i);
				fingers++;
			}
		}
		float x = sumX / fingers;
		float y = sumY / fingers;
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			translateX += x - lastX;
			translateY += y - lastY;
			applyTransform();
		}
		lastX = x;
		lastY = y;
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		applyTransform();
	}

	/** Keeps the content covering the container, or centred where it is smaller, and shows it. */
	private void applyTransform() {
		if (getChildCount() == 0)
			return;
		float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			left = Math.min(left, child.getLeft());
			top = Math.min(top, child.getTop());
			right = Math.max(right, child.getRight());
			bottom = Math.max(bottom, child.getBottom());
		}
		translateX = limit(translateX, left, right, getWidth());
		translateY = limit(translateY, top, bottom, getHeight());
		onLeftSide = translateX + scale * left >= -0.5f;
		onRightSide = translateX + scale * right <= getWidth() + 0.5f;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Scaling about the container's origin gives every child the same mapping.
			child.setPivotX(-child.getLeft());
			child.setPivotY(-child.getTop());
			child.setScaleX(scale);
			child.setScaleY(scale);
			child.setTranslationX(translateX);
			child.setTranslationY(translateY);
		}
	}

	/** The translation along one axis for content from start to end in a container of size. */
	private float limit(float translate, float start, float end, int size) {
		if (scale * (end - start) <= size)
			return (1 - scale) * (start + end) / 2;
		return Math.max(size - scale * end, Math.min(-scale * start, translate));
	}
}
