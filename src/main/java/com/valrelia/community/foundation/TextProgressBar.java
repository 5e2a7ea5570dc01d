/*
 * Draws a label over a horizontal progress bar: the bar draws itself first, then the text is
 * painted on top in black at 12 scaled pixels.
 */
package com.valrelia.community.foundation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar with a text label drawn in its middle.
 */
public class TextProgressBar extends ProgressBar {

	private String text = "";
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextProgressBar(Context context) {
		this(context, null);
	}

	public TextProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		// Integer centring: a 200 by 40 bar with text 60 wide and 10 high draws at x 70 with the
		// baseline at 25, so the glyphs span about 15 to 25.
		canvas.drawText(text, (getWidth() - bounds.width()) / 2, (getHeight() + bounds.height()) / 2, textPaint);
	}

	/**
	 * Shares the lock with onDraw so a draw never sees half a change; invalidate schedules the
	 * redraw.
	 */
	public synchronized void setText(String text) {
		this.text = text;
		invalidate();
	}
}
