/*
 * On every draw pass, records the largest bitmap width and height that the drawing canvas accepts
 * into the shared Model before drawing the children, so those limits can be read from Model once
 * this layout has drawn.
 */
package com.valrelia.community.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.valrelia.community.foundation.model.Model;

public class RelativeLayoutEx extends RelativeLayout {

	@SuppressLint("NewApi")
	public RelativeLayoutEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public RelativeLayoutEx(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RelativeLayoutEx(Context context) {
		super(context);
	}
	@SuppressLint("NewApi")
	@Override
	protected void dispatchDraw(Canvas canvas) {
		Model.getInstance().maxBitmapWidth = canvas.getMaximumBitmapWidth();
		Model.getInstance().maxBitmapHeight = canvas.getMaximumBitmapHeight();
		super.dispatchDraw(canvas);
	}
}
