package com.valrelia.community.views.homescreen;

import android.content.Context;
import android.util.AttributeSet;

import com.bralevo.view.TwoWayView;

/**
 * The sideways scrolling list of the layouts: adapter views laid out left to right, scrolled with
 * drag and fling, a tap reported through performItemClick.
 */
public class HorizontalListView extends TwoWayView {

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
