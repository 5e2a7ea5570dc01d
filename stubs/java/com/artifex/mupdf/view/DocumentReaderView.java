// Stand-in for MuPDF's reader view, which pages through the page views.
package com.artifex.mupdf.view;

import android.content.Context;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.artifex.mupdf.LinkInfoExternal;

/**
 * Shows one view of its adapter at a time, filling itself, and pages to the next or previous view
 * on a sideways fling or a drag over a quarter of its width. Taps go through to the page view,
 * which opens the link under them (MuPDFPageView); the links come from the core, which reads them
 * with the same PDFParser as the map given here.
 * Subclasses are anonymous classes in the reader activity, so nothing here but the callbacks is
 * visible to them: other names must keep meaning the activity's members.
 */
public class DocumentReaderView extends AdapterView<Adapter> implements GestureDetector.OnGestureListener {
	private final GestureDetector gestures;
	private Adapter adapter;
	private View displayedView;
	private int displayedIndex;
	// Horizontal distance dragged in the current gesture, and whether it ended in a fling
	private float dragX;
	private boolean dragging, flung;

	public DocumentReaderView(Context context, SparseArray<LinkInfoExternal[]> links) {
		super(context);
		gestures = new GestureDetector(context, this);
	}

	/** Called whenever another view is displayed, the first one included. */
	protected void onMoveToChild(View view, int index) {
	}

	protected void onContextMenuClick() {
	}

	/** No link of this stand-in is a purchase. */
	protected void onBuy(String path) {
	}

	protected boolean isShowButtonsDisabled() {
		return false;
	}

	public void dispose() {
		removeAllViewsInLayout();
		displayedView = null;
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		dispose();
		displayedIndex = 0;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return displayedView;
	}

	@Override
	public void setSelection(int position) {
		setDisplayedViewIndex(position);
	}

	public View getDisplayedView() {
		return displayedView;
	}

	public int getDisplayedViewIndex() {
		return displayedIndex;
	}

	public int getCurrentPage() {
		return displayedIndex;
	}

	/** Indexes outside the adapter are ignored. */
	public void setDisplayedViewIndex(int index) {
		if (adapter == null || index < 0 || index >= adapter.getCount()
				|| (displayedView != null && index == displayedIndex))
			return;
		if (displayedView != null)
			removeViewInLayout(displayedView);
		displayedIndex = index;
		displayedView = adapter.getView(index, null, this);
		addViewInLayout(displayedView, 0, generateDefaultLayoutParams(), true);
		requestLayout();
		invalidate();
		onMoveToChild(displayedView, index);
	}

	/** Redraws the displayed view, for instance after the search hits changed. */
	public void resetupChildren() {
		if (displayedView != null)
			displayedView.invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Fills the space offered even where it was added with WRAP_CONTENT.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (displayedView != null) {
			displayedView.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			displayedView.layout(0, 0, right - left, bottom - top);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			dragX = 0;
			dragging = false;
			flung = false;
		}
		gestures.onTouchEvent(ev);
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The down event has already reached the detector through onInterceptTouchEvent.
		if (ev.getActionMasked() != MotionEvent.ACTION_DOWN)
			gestures.onTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			if (displayedView != null)
				displayedView.setTranslationX(0);
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && !flung && Math.abs(dragX) > getWidth() / 4)
				setDisplayedViewIndex(displayedIndex + (dragX > 0 ? 1 : -1));
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		dragging = true;
		dragX += distanceX;
		if (displayedView != null)
			displayedView.setTranslationX(-dragX);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		onContextMenuClick();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (Math.abs(velocityX) > Math.abs(velocityY)) {
			flung = true;
			setDisplayedViewIndex(displayedIndex + (velocityX < 0 ? 1 : -1));
		}
		return true;
	}
}
