// Stand-in for MuPDF's PDFPreviewPagerAdapter, the thumbnails of the preview strip.
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valrelia.community.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A thumbnail per page, framed in blue for the page being read and in orange for pages with search
 * hits. Thumbnails are the ones DocumentViewer saved in <PDF folder>/previewcache/<page>.jpg, or
 * else drawn by the core. An item's id is the reader's view index for that page.
 */
public class PDFPreviewPagerAdapter extends BaseAdapter {
	/** 1-based numbers of the pages with search hits, or null. */
	public ArrayList<Integer> mSearchPages;

	private final Context context;
	private final MuPDFCore core;
	private final int thumbnailHeight;
	private final LruCache<Integer, Bitmap> thumbnails = new LruCache<Integer, Bitmap>(100);
	private final HashSet<Integer> loading = new HashSet<Integer>();
	private int currentlyViewing;

	public PDFPreviewPagerAdapter(Context context, MuPDFCore core) {
		this.context = context;
		this.core = core;
		thumbnailHeight = context.getResources().getDimensionPixelSize(R.dimen.page_preview_size);
	}

	public void setCurrentlyViewing(int position) {
		currentlyViewing = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return core.countSinglePages();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Page p is in view p, or in view (p+1)/2 when page 0 is alone and the others go in pairs.
		return core.getDisplayPages() == 2 ? (position + 1) / 2 : position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ImageView view = convertView != null ? (ImageView) convertView : new ImageView(context);
		int frame = Math.round(3 * context.getResources().getDisplayMetrics().density);
		PointF size = core.getPageSize(position);
		final int width = Math.max(1, Math.round(thumbnailHeight * size.x / size.y));
		view.setLayoutParams(new ViewGroup.LayoutParams(width + 2 * frame, ViewGroup.LayoutParams.MATCH_PARENT));
		view.setPadding(frame, frame, frame, frame);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (position == currentlyViewing)
			view.setBackgroundColor(0xFF1E6FD9);
		else if (mSearchPages != null && mSearchPages.contains(position + 1))
			view.setBackgroundColor(0xFFF08C00);
		else
			view.setBackgroundColor(Color.TRANSPARENT);

		view.setImageBitmap(thumbnails.get(position));
		if (thumbnails.get(position) == null && loading.add(position)) {
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					Bitmap thumbnail = BitmapFactory.decodeFile(core.getFileDirectory() + "/previewcache/" + position + ".jpg");
					if (thumbnail == null) {
						thumbnail = Bitmap.createBitmap(width, thumbnailHeight, Bitmap.Config.ARGB_8888);
						core.drawSinglePage(position, thumbnail, width, thumbnailHeight);
					}
					return thumbnail;
				}

				@Override
				protected void onPostExecute(Bitmap thumbnail) {
					thumbnails.put(position, thumbnail);
					loading.remove(position);
					// The view asked for it may show another page by now: the strip asks again.
					notifyDataSetChanged();
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return view;
	}
}
