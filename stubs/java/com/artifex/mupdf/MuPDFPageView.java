// Stand-in for MuPDF's MuPDFPageView, the view of one page or a pair of pages.
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.valrelia.community.R;
import com.valrelia.community.views.documentview.LinkedHttpViewFragment;

import java.util.LinkedHashMap;

/**
 * One view of the core (a page, or two pages side by side), drawn to fit and centred, with the
 * core's search hits over it. It holds the media playing on it and answers a tap on a link: media
 * plays in place, any other link opens in the reader's web view fragment.
 */
public class MuPDFPageView extends ViewGroup {
	private final MuPDFCore core;
	private final int index;
	private final int[] pages;
	// Size of the view's pages side by side, in page space
	private final float spreadWidth, spreadHeight;
	private final LinkedHashMap<String, MediaHolder> mediaHolders = new LinkedHashMap<String, MediaHolder>();
	private final GestureDetector taps;
	private final Paint paper = new Paint();
	private final Paint highlight = new Paint();
	// A point p of page space is shown at (left + scale * p.x, top + scale * p.y).
	private float scale, left, top;
	private Bitmap[] bitmaps;
	private AsyncTask<Void, Void, Bitmap[]> renderTask;

	MuPDFPageView(Context context, MuPDFCore core, int index) {
		super(context);
		this.core = core;
		this.index = index;
		pages = core.pagesOfView(index);
		float width = 0, height = 0;
		for (int page : pages) {
			width += core.getPageSize(page).x;
			height = Math.max(height, core.getPageSize(page).y);
		}
		spreadWidth = width;
		spreadHeight = height;
		paper.setColor(Color.WHITE);
		highlight.setColor(0x66FFD400);
		setWillNotDraw(false);
		taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return openLinkAt((e.getX() - left) / scale, (e.getY() - top) / scale);
			}
		});
	}

	public void addMediaHolder(MediaHolder holder, String url) {
		// A link plays once at a time: its earlier holder goes.
		MediaHolder earlier = mediaHolders.put(url, holder);
		if (earlier != null)
			removeView(earlier);
	}

	public void cleanRunningLinkList() {
		for (MediaHolder holder : mediaHolders.values())
			removeView(holder);
		mediaHolders.clear();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w == 0 || h == 0)
			return;
		scale = Math.min(w / spreadWidth, h / spreadHeight);
		left = (w - spreadWidth * scale) / 2;
		top = (h - spreadHeight * scale) / 2;
		if (renderTask != null)
			renderTask.cancel(false);
		bitmaps = null;
		renderTask = new AsyncTask<Void, Void, Bitmap[]>() {
			@Override
			protected Bitmap[] doInBackground(Void... params) {
				Bitmap[] rendered = new Bitmap[pages.length];
				for (int i = 0; i < pages.length && !isCancelled(); i++) {
					PointF size = core.getPageSize(pages[i]);
					int w = Math.max(1, Math.round(size.x * scale));
					int h = Math.max(1, Math.round(size.y * scale));
					rendered[i] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					core.drawSinglePage(pages[i], rendered[i], w, h);
				}
				return rendered;
			}

			@Override
			protected void onPostExecute(Bitmap[] rendered) {
				bitmaps = rendered;
				invalidate();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (MediaHolder holder : mediaHolders.values()) {
			RectF rect = holder.link.rect;
			int holderLeft = Math.round(left + rect.left * scale);
			int holderTop = Math.round(top + rect.top * scale);
			int holderRight = Math.round(left + rect.right * scale);
			int holderBottom = Math.round(top + rect.bottom * scale);
			holder.measure(MeasureSpec.makeMeasureSpec(holderRight - holderLeft, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(holderBottom - holderTop, MeasureSpec.EXACTLY));
			holder.layout(holderLeft, holderTop, holderRight, holderBottom);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float x = left;
		for (int i = 0; i < pages.length; i++) {
			PointF size = core.getPageSize(pages[i]);
			RectF pageRect = new RectF(x, top, x + size.x * scale, top + size.y * scale);
			if (bitmaps != null)
				canvas.drawBitmap(bitmaps[i], null, pageRect, null);
			else
				canvas.drawRect(pageRect, paper);
			RectF[] hits = core.mSearchResults.get(pages[i]);
			if (hits != null) {
				for (RectF hit : hits)
					canvas.drawRect(x + hit.left * scale, top + hit.top * scale,
							x + hit.right * scale, top + hit.bottom * scale, highlight);
			}
			x = pageRect.right;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return taps.onTouchEvent(event);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (renderTask != null)
			renderTask.cancel(false);
		super.onDetachedFromWindow();
	}

	/** Opens the link at a point of the view's page space, if there is one. */
	private boolean openLinkAt(float x, float y) {
		LinkInfo[] links = core.getPageLinks(index);
		if (links == null)
			return false;
		for (LinkInfo link : links) {
			if (!(link instanceof LinkInfoExternal) || !link.rect.contains(x, y))
				continue;
			LinkInfoExternal external = (LinkInfoExternal) link;
			if (external.isMediaURI()) {
				MediaHolder holder = new MediaHolder(getContext(), external, core.getFileDirectory());
				addMediaHolder(holder, external.url);
				addView(holder);
			} else {
				FragmentTransaction trans = ((FragmentActivity) getContext()).getSupportFragmentManager().beginTransaction();
				trans.setCustomAnimations(R.anim.flip_right_in, R.anim.flip_right_out);
				trans.add(R.id.fragmentMuPdfActivityEx, LinkedHttpViewFragment.newInstance(external.url), "linkTag");
				trans.commit();
			}
			return true;
		}
		return false;
	}
}
