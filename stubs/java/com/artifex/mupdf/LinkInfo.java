// Stand-in for MuPDF's LinkInfo, a link area on a page.
package com.artifex.mupdf;

import android.graphics.RectF;

/**
 * A link area, in page space (PDF points, origin at the page's top-left corner).
 */
public class LinkInfo {
	public final RectF rect;

	public LinkInfo(float left, float top, float right, float bottom) {
		rect = new RectF(left, top, right, bottom);
	}
}
