package com.valrelia.community.views.homescreen;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.valrelia.community.R;

/**
 * A publication's card: the large first page (publisher1x) over a faint thumbnail background.
 * In the vertical list it is as wide as the list and half the screen high; in the horizontal
 * list it is as high as the list and a page wide.
 */
public class PublicationView extends FrameLayout {
	/** Width of a page for its height. */
	static final float PAGE_ASPECT = 0.75f;

	public PublicationView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.publication_cell, this, true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			// The horizontal list gives the height.
			int width = (int) (MeasureSpec.getSize(heightMeasureSpec) * PAGE_ASPECT);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		} else {
			// The vertical list gives the width.
			int height = getResources().getDisplayMetrics().heightPixels / 2;
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
