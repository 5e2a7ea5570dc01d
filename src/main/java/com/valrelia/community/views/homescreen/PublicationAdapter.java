/*
 * Adapts a list of path prefixes to PublicationView rows, loading each row's images off the UI
 * thread with LoadImage. LoadImage reads cached files at the prefix plus "Page1Thb.jpg", drawn as
 * a faded background, and plus "Page1-1x.jpg", drawn as the icon with a short scale-in animation.
 * If the 1x file is not yet cached, getView records the row in itemhash under its path;
 * refreshPath later starts the load for that row. When a row is recycled, its previous task is
 * cancelled and its old itemhash entry is removed.
 */
package com.valrelia.community.views.homescreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.valrelia.community.R;
import com.valrelia.community.foundation.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class PublicationAdapter extends ArrayAdapter<String> {
	Context context;
	int layoutResourceId;
	ScaleAnimation anim;
	ArrayList<String> data = new ArrayList<String>();
	/**
	 * Maps a path to the row waiting for its image; each row appears under at most one path
	 * because getView removes old entries first.
	 */
	HashMap<String, View> itemhash = new HashMap<String, View>();

	public PublicationAdapter(Context context, int layoutResourceId, ArrayList<String> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	/**
	 * If no row is waiting for the path, view is null and LoadImage's background step returns
	 * null, so nothing is drawn.
	 */
	public void refreshPath(String path) {
		View view = itemhash.get(path);
		LoadImage loadImage = new LoadImage(view, path);
		loadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "" });
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		CellHolder holder = null;

		if (row == null) {

			row = new PublicationView(context);
			holder = new CellHolder();
			holder.imgIcon = (ImageView) row.findViewById(R.id.publisher1x);
			holder.cell = (PublicationView) row;
			row.setTag(holder);

		} else {
			holder = (CellHolder) row.getTag();
		}

		final String path = data.get(position);
		// A recycled row is reset to the placeholder first, so it never shows the previous item's
		// image while loading.
		holder.imgIcon.setScaleType(ImageView.ScaleType.CENTER);
		holder.imgIcon.setImageResource(R.drawable.loader_icon);
		holder.cell.setBackgroundColor(Color.WHITE);
		// Cancelling makes the old task's onPostExecute discard its result, so it cannot paint
		// over this row.
		if (holder.mtask != null) {
			holder.mtask.cancel(true);
			holder.mtask = null;
		}
		// The row no longer waits for the path of the item it showed before.
		itemhash.values().remove(holder.cell);

		if (FileUtils.isFileCached(path + "Page1-1x.jpg") && FileUtils.isFileValid(path + "Page1-1x.jpg")) {
			holder.mtask = new LoadImage(holder.cell, path);
			holder.mtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "" });

		} else
		{
			// Image not cached yet; remember the cell so refreshPath can fill it later
			itemhash.put(path, holder.cell);

		}
		return row;
	}

	static class CellHolder {
		ImageView imgIcon;
		LoadImage mtask;
		PublicationView cell;
	}

	/**
	 * The result array holds the thumbnail at index 0 and the 1x image at index 1; either slot
	 * stays null if its file is missing or fails to decode.
	 */
	public class LoadImage extends AsyncTask<String, String, Bitmap[]> {

		private PublicationView view;
		private String path;

		public LoadImage(View pubView, String pathString) {
			view = (PublicationView) pubView;
			path = pathString;
		}

		@Override
		protected Bitmap[] doInBackground(String... params) {

			if (view == null) {
				return null;
			}
			if (this.isCancelled()) {
				return null;
			}

			Bitmap[] imgs = new Bitmap[2];

			if (FileUtils.isFileCached(path + "Page1Thb.jpg") && FileUtils.isFileValid(path + "Page1Thb.jpg")) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getCompletePath(path + "Page1Thb.jpg"), options);
				if (bitmap != null) {
					imgs[0] = bitmap;
				}
			}
			// Cancellation is checked again between the two decodes so a recycled row skips the
			// second file.
			if (this.isCancelled()) {
				return null;
			}
			if (FileUtils.isFileCached(path + "Page1-1x.jpg") && FileUtils.isFileValid(path + "Page1-1x.jpg")) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getCompletePath(path + "Page1-1x.jpg"), options);
				if (bitmap != null) {
					imgs[1] = bitmap;
				}
			}
			return imgs;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Bitmap[] result) {

			if (this.isCancelled()) {
				result = null;
			}

			if (result != null) {

				if (result[0] != null) {
					Drawable d = new BitmapDrawable(context.getResources(), result[0]);
					// Alpha 70 out of 255 keeps the thumbnail as a faint backdrop.
					d.setAlpha(70);
					view.setBackgroundDrawable(d);
				}

				if (result[1] != null) {
					ImageView iv = (ImageView) view.findViewById(R.id.publisher1x);
					iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					iv.setImageBitmap(result[1]);
					// Grows the icon from 90% to 100% around its centre over 1000 ms, and
					// setFillAfter keeps the final size.
					anim = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					anim.initialize(iv.getHeight(), iv.getWidth(), view.getHeight(), view.getWidth());
					anim.setFillAfter(true);
					anim.setDuration(1000);
					iv.startAnimation(anim);
				}
			}
		}
	}

	/**
	 * Only delegates to ArrayAdapter.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}
