/*
 * Lists editions in rows showing the publish date, a current-edition badge, a tint for the
 * displayed edition and a thumbnail. A cached, valid thumbnail is decoded off the main thread by
 * LoadImage and fitted into the row. Otherwise the row shows a placeholder, and its icon is stored
 * in itemhash under the thumbnail path so refreshImage can load it once the file arrives. getView
 * cancels a recycled row's old task and removes its icon from itemhash, so a reused icon never
 * shows an older item's image.
 */
package com.valrelia.community.views.documentview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelia.community.R;
import com.valrelia.community.foundation.FileUtils;
import com.valrelia.community.foundation.Helper;

import java.util.ArrayList;
import java.util.HashMap;

public class EditionCellAdapter extends ArrayAdapter<EditionCell> {
	Context context;
	int layoutResourceId;
	ArrayList<EditionCell> data = new ArrayList<>();
	int list_position;
	/**
	 * Maps a thumbnail path to the icon waiting for it; a later row with the same path replaces
	 * the earlier entry.
	 */
	HashMap<String,ImageView> itemhash = new HashMap<>();

	public EditionCellAdapter (Context context, int layoutResourceId,
									ArrayList<EditionCell> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	/**
	 * For a path with no entry the image is null, so doInBackground returns null and nothing is
	 * drawn; the entry is kept after loading.
	 */
	public void refreshImage(String path){
		ImageView image = itemhash.get(path);
		LoadImage loadImage = new LoadImage(image, path);
		loadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}

	@Override
	public View getView (final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		CellHolder holder = null;
		// A new row gets a CellHolder in its tag, and recycled rows reuse it.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new CellHolder(row);
			row.setTag(holder);
		}
		else holder = (CellHolder) row.getTag();

		final EditionCell editionCell = data.get(position);

		holder.date.setText("Date: " + Helper.convertDatefromUTC(editionCell.publishedOn));
		if (editionCell.currentEdition == 1) holder.currentEd.setImageResource(R.drawable.current_version);
		else holder.currentEd.setImageBitmap(null);

		// A translucent tint marks the displayed edition; other rows are cleared, since recycled
		// rows keep the old color.
		if (editionCell.curDisplayed == 1) row.setBackgroundColor(Color.parseColor("#30EDD781"));
		else row.setBackgroundColor(Color.TRANSPARENT);
		// A cancelled task's result is dropped in onPostExecute, so a slow decode cannot overwrite
		// the row's new item.
		if(holder.mtask != null) {
			holder.mtask.cancel(true);
			holder.mtask = null;
		}
		// The icon no longer waits for the path of the row's previous item.
		itemhash.values().remove(holder.imgIcon);
		// If exists, show from cache
		if (FileUtils.isFileCached(editionCell.path) && FileUtils.isFileValid(editionCell.path)) {
			// The task is kept in the holder so the row's next bind can cancel it.
			LoadImage loadImage = new LoadImage(holder.imgIcon, editionCell.path);
			holder.mtask = loadImage;
			loadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
		else{
			// The placeholder stays until refreshImage is called with this path.
			holder.imgIcon.setImageResource(R.drawable.index);
			itemhash.put(editionCell.path,holder.imgIcon);
		}
		return row;
	}


	/**
	 * Caches one row's views, plus its pending thumbnail task.
	 */
	static class CellHolder {
		TextView date;
		final ImageView imgIcon;
		final ImageView currentEd;
		LoadImage mtask;

		public CellHolder (View v) {
			imgIcon = (ImageView) v.findViewById(R.id.editionThumb);
			date = (TextView) v.findViewById(R.id.publishedDate);
			currentEd = (ImageView) v.findViewById(R.id.isCurrEdtn);
		}
	}


	/**
	 * Decodes a cached thumbnail in the background and shows it scaled to fit its ImageView.
	 */
	public class LoadImage extends AsyncTask<String, String, Bitmap> {
		private ImageView imgView;
		private String path;

		public LoadImage (ImageView imageView, String p) {
			imgView = imageView;
			path = p;
		}

		@Override
		protected Bitmap doInBackground (String... args) {
			Bitmap bitmap = null;
			// The cache is checked again here, since the file may have changed after the task was
			// queued.
			if (imgView != null && FileUtils.isFileCached(path) && FileUtils.isFileValid(path)) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bitmap = BitmapFactory.decodeFile(FileUtils.getCompletePath(path), options);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute (Bitmap resultBitmap) {
			if (isCancelled()) resultBitmap = null;
			if (resultBitmap != null) {
				FrameLayout frameL = (FrameLayout) imgView.getParent();

				int tW = resultBitmap.getWidth();
				int tH = resultBitmap.getHeight();

				int iH = imgView.getHeight();
				int iW = imgView.getWidth();

				FrameLayout.LayoutParams lp;
				float scaleFactor;
				// The side that overflows more sets the scale. A 200x300 bitmap in a 100x100 view
				// gives 3 > 2, so scale = 100/300 and the scaled width is about 66.
				if (((float) tH / iH) > ((float) tW / iW)) {
					scaleFactor = (float) iH / tH;
				}
				else {
					scaleFactor = (float) iW / tW;
				}

				// The second child of the icon's FrameLayout is offset by the left and top gaps of
				// a centered fit. In that example it gets margins (int)(100 - 66.67)/2 = 16 and 0.
				lp = (FrameLayout.LayoutParams) frameL.getChildAt(1).getLayoutParams();

				lp.setMargins((int) (iW - tW * scaleFactor) / 2, (int) (iH - tH * scaleFactor) / 2,
						lp.rightMargin, lp.bottomMargin);

				frameL.getChildAt(1).setLayoutParams(lp);

				// The margins are set before the bitmap is shown.
				imgView.setImageBitmap(resultBitmap);
			}
		}
	}
}
