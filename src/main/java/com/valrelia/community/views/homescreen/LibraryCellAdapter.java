/*
 * Fills library list rows from LibraryCell items, reusing row views through a CellHolder kept in
 * the row tag. A thumbnail whose file is cached and valid is decoded on the thread pool by
 * LoadImage. Otherwise a placeholder is shown and the image view is remembered by path, so
 * refreshPath can start the load later. The delete label fires "CLOSEBUTTON_CLICK" with the cell
 * as source and its document id as data, and rows alternate between a tinted color and white.
 */
package com.valrelia.community.views.homescreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelia.community.R;
import com.valrelia.community.foundation.FileUtils;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.model.Model;

import java.util.ArrayList;
import java.util.HashMap;

public class LibraryCellAdapter extends ArrayAdapter<LibraryCell> {

	Context context;
	int layoutResourceId;
	static class CellHolder {
		ImageView imgIcon;
		TextView name;
		TextView clientname;
		TextView sharedon;
		TextView delete;
		
	}

	ArrayList<LibraryCell> data = new ArrayList<LibraryCell>();
	/**
	 * Last image view given a placeholder for each path; a later row for the same path replaces
	 * the entry.
	 */
	HashMap<String, ImageView> itemhash = new HashMap<String, ImageView>();

	public LibraryCellAdapter(Context context, int layoutResourceId,
			ArrayList<LibraryCell> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;

	}

	/**
	 * For a path never stored the view is null, so LoadImage then decodes nothing and changes
	 * nothing; a stored view that now shows another path is left alone by the tag check.
	 */
	public void refreshPath(String path) {
		ImageView imgView = itemhash.get(path);
		LoadImage loadImage = new LoadImage(imgView, path);
		loadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		CellHolder holder = null;
		int[] colors = {Color.argb(255,231,222,218),Color.WHITE};
		
		if (row == null) {
			// The context must be an Activity, since its inflater is taken through a cast.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new CellHolder();
			holder.imgIcon = (ImageView) row.findViewById(R.id.docThb);
			holder.name = (TextView)row.findViewById(R.id.docName);
			holder.clientname = (TextView)row.findViewById(R.id.clientName);
			holder.sharedon =(TextView) row.findViewById(R.id.sharedon);
			holder.delete = (TextView)row.findViewById(R.id.delete_Library);
			row.setTag(holder);
		} else {
			holder = (CellHolder)row.getTag();
		}

		final LibraryCell cell = data.get(position);
		holder.name.setText(cell.name);
		holder.clientname.setText(cell.clientname);
		holder.sharedon.setText(cell.sharedon);
		holder.delete.setTag(cell.docid);
		if(Model.getInstance().appState.editLibrary && !cell.docid.isEmpty()){
			holder.delete.setVisibility(View.VISIBLE);
			holder.delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					EventData data = new EventData();
					data.data = v.getTag();
					System.err.println("close clicked ");
					Model.getInstance().fireEvent("CLOSEBUTTON_CLICK", cell, data);
				}
			});
		}else{
			holder.delete.setVisibility(View.GONE);
		}
		// The image remembers the path it shows now, so a load for an earlier cell of a reused row
		// is dropped.
		holder.imgIcon.setTag(cell.path);
		if (FileUtils.isFileCached(cell.path)
				&& FileUtils.isFileValid(cell.path)) {
			LoadImage loadImage = new LoadImage(holder.imgIcon, cell.path);
			loadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		} else {
			// A bitmap of its own, since dispose recycles what the row shows.
			holder.imgIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.index));
			itemhash.put(cell.path, holder.imgIcon);
		}
		// For an id-less cell the current bitmap is cleared and recycled; a load started above for
		// a cached file can still set its bitmap afterwards.
		if(cell.docid.isEmpty()){
			dispose(holder.imgIcon);
		}
		// Position 0 gets the tinted color, 1 white, 2 tinted again.
		int colorPos = position % colors.length;
        row.setBackgroundColor(colors[colorPos]);
		return row;
	}

	/**
	 * Decodes one thumbnail file as ARGB_8888 in the background and hands it to the image view on
	 * the UI thread.
	 */
	public class LoadImage extends AsyncTask<String, String, Bitmap> {

		private ImageView imgView;
		private String path;

		public LoadImage(ImageView img, String path) {
			this.imgView = img;
			this.path = path;

		}

		@Override
		protected Bitmap doInBackground(String... args) {
			Bitmap bmp = null;
			if (imgView != null && FileUtils.isFileCached(path)
					&& FileUtils.isFileValid(path)) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bmp = BitmapFactory.decodeFile(FileUtils.getCompletePath(path), options);
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap image) {
			// A failed decode keeps the current image, and a row that shows another cell by now keeps
			// its own.
			if (image != null && path.equals(imgView.getTag())) {
				imgView.setImageBitmap(image);
			}
		}

	}
	@Override
	public void notifyDataSetChanged(){
		
		super.notifyDataSetChanged();
	}
	
	/**
	 * Runs at once on the caller's thread; the drawable must be a BitmapDrawable, and the recycled
	 * bitmap must not be shown again.
	 */
	public void dispose(ImageView imgView){
		final ImageView img = imgView;
		Runnable runner = new Runnable() {
			
			@Override
			public void run() {
				Drawable d= img.getDrawable();
				Bitmap bm =null;
				if(d!=null){
					BitmapDrawable bd =((BitmapDrawable)d);
					bm = bd.getBitmap();
				}
				img.setImageBitmap(null);
				if(bm!=null)
					bm.recycle(); 
				
			}
		}; 
		runner.run();
	}

}
