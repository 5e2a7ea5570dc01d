package com.bralevo.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * A row of adapter views that scrolls and flings sideways. Views that leave the row are kept and
 * handed back to the adapter as convertView. A tap on an item calls the item click listener with
 * the adapter's id for that item.
 */
public class TwoWayView extends AdapterView<ListAdapter> {

	public enum Orientation {
		HORIZONTAL
	}

	private ListAdapter mAdapter;
	/** Adapter position of the first child, and that child's left edge. */
	private int mFirst;
	private int mFirstLeft;
	/** Set when the children must be built anew at the next layout. */
	private boolean mReset;
	/** Views that left the row, by view type. */
	private final SparseArray<ArrayList<View>> mScrap = new SparseArray<ArrayList<View>>();

	private final GestureDetector mGestures;
	private final OverScroller mScroller;
	private boolean mScrolling;
	private int mFlingX;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mReset = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private final Runnable mFlingStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				moveBy(mScroller.getCurrX() - mFlingX);
				mFlingX = mScroller.getCurrX();
				postOnAnimation(this);
			}
		}
	};

	public TwoWayView(Context context) {
		this(context, null);
	}

	public TwoWayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new OverScroller(context);
		mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				mScrolling = false;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mScrolling = true;
				moveBy(-Math.round(distanceX));
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				mFlingX = 0;
				mScroller.fling(0, 0, (int) velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
				removeCallbacks(mFlingStep);
				postOnAnimation(mFlingStep);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						int position = mFirst + i;
						return performItemClick(child, position, mAdapter.getItemId(position));
					}
				}
				return false;
			}
		});
		// A tap is a tap however soon it follows the one before.
		mGestures.setOnDoubleTapListener(null);
	}

	/** The row is laid out horizontally, the only orientation asked for. */
	public void setOrientation(Orientation orientation) {
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		mScrap.clear();
		setSelectionFromOffset(0, 0);
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		setSelectionFromOffset(position, 0);
	}

	/** Puts the item at position offset pixels from the left edge, the row's ends permitting. */
	public void setSelectionFromOffset(int position, int offset) {
		mScroller.forceFinished(true);
		mFirst = position;
		mFirstLeft = offset;
		mReset = true;
		requestLayout();
	}

	/** Items with no size of their own take the row's height. */
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mReset) {
			removeAllViewsInLayout();
			mReset = false;
		}
		if (mAdapter == null || mAdapter.getCount() == 0) {
			removeAllViewsInLayout();
			return;
		}
		mFirst = Math.max(0, Math.min(mFirst, mAdapter.getCount() - 1));
		// Children may have changed size: lay them out again from the first one's left edge.
		int x = mFirstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureItem(child);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		fill();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		mGestures.onTouchEvent(ev);
		return mScrolling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The down event has already reached the detector through onInterceptTouchEvent.
		if (ev.getActionMasked() != MotionEvent.ACTION_DOWN)
			mGestures.onTouchEvent(ev);
		return true;
	}

	private void moveBy(int dx) {
		if (getChildCount() == 0)
			return;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).offsetLeftAndRight(dx);
		fill();
		invalidate();
	}

	/**
	 * Drops the children that are out of sight, adds children until the row is covered, and keeps
	 * the first item from leaving the left edge and the last from leaving the right edge.
	 */
	private void fill() {
		int count = mAdapter.getCount();
		int width = getWidth();
		if (width == 0)
			return;
		while (getChildCount() > 1 && getChildAt(0).getRight() <= 0) {
			recycle(0);
			mFirst++;
		}
		while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= width)
			recycle(getChildCount() - 1);

		if (getChildCount() == 0) {
			View child = addItem(mFirst, 0);
			child.layout(mFirstLeft, 0, mFirstLeft + child.getMeasuredWidth(), child.getMeasuredHeight());
		}
		View last = getChildAt(getChildCount() - 1);
		while (last.getRight() < width && mFirst + getChildCount() < count) {
			int x = last.getRight();
			last = addItem(mFirst + getChildCount(), getChildCount());
			last.layout(x, 0, x + last.getMeasuredWidth(), last.getMeasuredHeight());
		}
		View first = getChildAt(0);
		while (first.getLeft() > 0 && mFirst > 0) {
			int x = first.getLeft();
			first = addItem(--mFirst, 0);
			first.layout(x - first.getMeasuredWidth(), 0, x, first.getMeasuredHeight());
		}
		mFirstLeft = first.getLeft();

		int shift = 0;
		if (mFirst + getChildCount() == count && last.getRight() < width)
			shift = width - last.getRight();
		if (mFirst == 0 && first.getLeft() + shift > 0)
			shift = -first.getLeft();
		if (shift != 0) {
			for (int i = 0; i < getChildCount(); i++)
				getChildAt(i).offsetLeftAndRight(shift);
			fill();
		}
	}

	private View addItem(int position, int index) {
		ArrayList<View> scrap = mScrap.get(mAdapter.getItemViewType(position));
		View convertView = scrap == null || scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
		View child = mAdapter.getView(position, convertView, this);
		LayoutParams lp = child.getLayoutParams();
		addViewInLayout(child, index, lp != null ? lp : generateDefaultLayoutParams(), true);
		measureItem(child);
		return child;
	}

	private void recycle(int index) {
		View child = getChildAt(index);
		int type = mAdapter.getItemViewType(mFirst + index);
		removeViewInLayout(child);
		if (mScrap.get(type) == null)
			mScrap.put(type, new ArrayList<View>());
		mScrap.get(type).add(child);
	}

	private void measureItem(View child) {
		LayoutParams lp = child.getLayoutParams();
		int widthSpec = lp.width >= 0
				? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY), 0, lp.height);
		child.measure(widthSpec, heightSpec);
	}
}
