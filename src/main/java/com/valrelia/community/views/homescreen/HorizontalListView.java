package com.valrelia.community.views.homescreen;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Lays the adapter's views out left to right at the list's height, scrolls them with drag and
 * fling, and reuses the views that leave the screen. A tap reports the item under it through
 * performItemClick. Items take touches as a whole, so views inside an item are not clickable.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	/** Scroll position: how far the content's left edge lies left of the list's left edge. */
	private int scrollPos;
	/** Largest scrollPos; known once the last item has been laid out. */
	private int maxScroll = Integer.MAX_VALUE;
	/** Adapter position of the first child and its left edge in content coordinates. */
	private int firstPosition;
	private int firstLeft;
	private boolean dataChanged;
	/** Views that left the screen, one queue per adapter view type. */
	private ArrayList<ArrayDeque<View>> scrap = new ArrayList<ArrayDeque<View>>();
	private Scroller scroller;
	private GestureDetector gestures;

	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			dataChanged = true;
			requestLayout();
		}
	};

	private Runnable relayout = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				scrollPos += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				scroller.fling(scrollPos, 0, (int) -velocityX, 0, 0, maxScroll, 0, 0);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Rect hit = new Rect();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(hit);
					if (hit.contains((int) e.getX(), (int) e.getY())) {
						int position = firstPosition + i;
						performItemClick(child, position, adapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		scrap.clear();
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
			for (int i = 0; i < adapter.getViewTypeCount(); i++) {
				scrap.add(new ArrayDeque<View>());
			}
		}
		scroller.forceFinished(true);
		scrollPos = 0;
		firstPosition = 0;
		firstLeft = 0;
		maxScroll = Integer.MAX_VALUE;
		removeAllViewsInLayout();
		requestLayout();
	}

	/** The list keeps no selection. */
	@Override
	public View getSelectedView() {
		return null;
	}

	/** The list keeps no selection, so there is nothing to set. */
	@Override
	public void setSelection(int position) {
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (adapter == null) {
			return;
		}
		int width = right - left;
		int count = adapter.getCount();
		if (dataChanged) {
			// The children belong to the old data, so they are dropped and the same positions
			// are filled again from the new data.
			dataChanged = false;
			removeAllViewsInLayout();
			maxScroll = Integer.MAX_VALUE;
			if (firstPosition >= count) {
				firstPosition = 0;
				firstLeft = 0;
				scrollPos = 0;
			}
		}
		if (scroller.computeScrollOffset()) {
			scrollPos = scroller.getCurrX();
		}
		scrollPos = Math.max(0, Math.min(scrollPos, maxScroll));

		// Fill the gap on the right; reaching the last item fixes how far the list scrolls.
		int end = firstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureItem(child);
			end += child.getMeasuredWidth();
		}
		int next = firstPosition + getChildCount();
		while (end < scrollPos + width && next < count) {
			end += obtain(next, getChildCount()).getMeasuredWidth();
			next++;
		}
		if (next == count) {
			maxScroll = Math.max(0, end - width);
			if (scrollPos > maxScroll) {
				scrollPos = maxScroll;
				scroller.forceFinished(true);
			}
		}

		// Fill the gap on the left. If the items before turned out wider or narrower than they
		// were, the first item is anchored at 0 again and the view stays where it is.
		while (firstLeft > scrollPos && firstPosition > 0) {
			firstPosition--;
			firstLeft -= obtain(firstPosition, 0).getMeasuredWidth();
		}
		if (firstPosition == 0 && firstLeft != 0) {
			scrollPos -= firstLeft;
			if (maxScroll != Integer.MAX_VALUE) {
				maxScroll -= firstLeft;
			}
			end -= firstLeft;
			firstLeft = 0;
			if (scrollPos < 0) {
				// The list would now start inside the screen: it goes back to the edge, and the
				// next pass fills what this opens on the right.
				scrollPos = 0;
				post(relayout);
			}
		}

		// Children wholly off the screen go to the scrap.
		while (getChildCount() > 0 && firstLeft + getChildAt(0).getMeasuredWidth() <= scrollPos) {
			firstLeft += getChildAt(0).getMeasuredWidth();
			recycle(0, firstPosition);
			firstPosition++;
		}
		while (getChildCount() > 0) {
			int last = getChildCount() - 1;
			end -= getChildAt(last).getMeasuredWidth();
			if (end < scrollPos + width) {
				break;
			}
			recycle(last, firstPosition + last);
		}

		int x = firstLeft - scrollPos;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		if (!scroller.isFinished()) {
			post(relayout);
		}
	}

	/** Gets the view for a position from the adapter, adds it as child index and measures it. */
	private View obtain(int position, int index) {
		int type = adapter.getItemViewType(position);
		View convertView = type >= 0 ? scrap.get(type).poll() : null;
		View child = adapter.getView(position, convertView, this);
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, index, params, true);
		measureItem(child);
		return child;
	}

	private void recycle(int index, int position) {
		View child = getChildAt(index);
		removeViewInLayout(child);
		int type = adapter.getItemViewType(position);
		if (type >= 0) {
			scrap.get(type).add(child);
		}
	}

	/**
	 * A child takes its own width, or the list's for MATCH_PARENT; the list's height bounds its
	 * height.
	 */
	private void measureItem(View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		int widthSpec;
		if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
			widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
		} else if (params.width >= 0) {
			widthSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
		} else {
			widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		int heightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY), 0, params.height);
		child.measure(widthSpec, heightSpec);
	}
}
