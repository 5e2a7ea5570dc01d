/*
 * Cells are built once and reused: getView restyles the frame and page number on every call, then
 * shows a cached bitmap or starts a ThumbnailTask. The task reads the spine item's markup, takes
 * the first image reference, decodes it downsampled and puts it in an LRU cache. The ImageView's
 * tag holds the position the cell shows now, so a late result only appears if the cell was not
 * reused for another item.
 */
package com.valrelia.community.views.documentview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelia.community.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.readium.sdk.android.Container;
import org.readium.sdk.android.Package;
import org.readium.sdk.android.SpineItem;

/**
 * The thumbnail strip of an EPUB: one cell per spine item, position i being page i+1. A cell
 * shows the first image of its spine item under the page number. The cell being read has an
 * orange frame; the pages of mSearchPages have a yellow page number.
 */
public class EPUBThumbnailAdapter extends BaseAdapter {
    private static final String TAG = "EPUBThumbnailAdapter";

    /**
     * Group 1 is the quoted reference of the first img or image tag whose src, xlink:href or href
     * attribute follows whitespace; the lazy part stops at the first such attribute in the tag.
     */
    private static final Pattern FIRST_IMAGE = Pattern.compile(
            "<(?:img|image)\\b[^>]*?\\s(?:src|xlink:href|href)\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    /**
     * The pages (1-based) where the last search found its text, or null.
     */
    public ArrayList<Integer> mSearchPages;

    private final Context mContext;
    private final Package mPackage;
    private final List<SpineItem> mSpineItems;
    private final int mThumbHeight;
    private final int mFrame;
    private final LruCache<Integer, Bitmap> mThumbnails;
    private int mCurrentlyViewing;

    public EPUBThumbnailAdapter(Context context, Container container) {
        mContext = context;
        mPackage = container.getDefaultPackage();
        mSpineItems = mPackage.getSpineItems();
        // Four density-independent pixels in pixels, e.g. 8 at density 2.
        mFrame = Math.round(4 * context.getResources().getDisplayMetrics().density);
        // Leaves room for the frame above and below, so a 200 px preview with an 8 px frame gives
        // 184.
        mThumbHeight = context.getResources().getDimensionPixelSize(R.dimen.page_preview_size) - 2 * mFrame;
        // The limit is in bytes, one eighth of the heap's maximum, matching sizeOf below.
        mThumbnails = new LruCache<Integer, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(Integer position, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    /**
     * Marks the cell at position (0-based) as the one being read.
     */
    public void setCurrentlyViewing(int position) {
        mCurrentlyViewing = position;
        // Rebinds the visible cells so the orange frame moves to the new position.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSpineItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mSpineItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reused cells come from this adapter, with the image as child 0 and the number as child
        // 1, the order the lookups below rely on.
        FrameLayout cell = (FrameLayout) convertView;
        if (cell == null) {
            cell = new FrameLayout(mContext);
            cell.setPadding(mFrame, mFrame, mFrame, mFrame);
            ImageView image = new ImageView(mContext);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setBackgroundColor(0xFFE0E0E0);
            // Three quarters of the height, e.g. 138 wide for 184 high.
            cell.addView(image, new FrameLayout.LayoutParams(mThumbHeight * 3 / 4, mThumbHeight));
            TextView number = new TextView(mContext);
            number.setPadding(mFrame, 0, mFrame, 0);
            cell.addView(number, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        cell.setBackgroundColor(position == mCurrentlyViewing ? 0xFFFF9800 : Color.TRANSPARENT);

        TextView number = (TextView) cell.getChildAt(1);
        number.setText(String.valueOf(position + 1));
        // The list holds 1-based pages, hence position + 1.
        boolean found = mSearchPages != null && mSearchPages.contains(position + 1);
        number.setBackgroundColor(found ? 0xFFFFEB3B : 0xB0000000);
        number.setTextColor(found ? Color.BLACK : Color.WHITE);

        ImageView image = (ImageView) cell.getChildAt(0);
        // Set before the cache lookup, so any task still running for an earlier position sees a
        // mismatch.
        image.setTag(position);
        Bitmap thumbnail = mThumbnails.get(position);
        image.setImageBitmap(thumbnail);
        if (thumbnail == null) {
            // The shared pool lets several thumbnails decode at once; a cell rebound quickly may
            // start one task per position it showed.
            new ThumbnailTask(image, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return cell;
    }

    /**
     * Decodes the first image of a spine item, scaled down near the cell's height, and shows it if
     * the cell still stands for that item.
     */
    private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageView image;
        private final int position;

        ThumbnailTask(ImageView image, int position) {
            this.image = image;
            this.position = position;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                // A base path of "/" adds no prefix; any other is prefixed as it stands.
                String folder = mPackage.getBasePath().equals("/") ? "" : mPackage.getBasePath();
                String href = mSpineItems.get(position).getHref();
                // getPath drops any query or fragment of the href and decodes escapes; the markup
                // is read as UTF-8.
                Matcher src = FIRST_IMAGE.matcher(new String(mPackage.readEntry(folder + URI.create(href).getPath()), "UTF-8"));
                if (!src.find()) {
                    return null;
                }
                // The reference resolves against the spine item's href, so "img/a.jpg" from
                // "text/ch1.xhtml" reads "text/img/a.jpg".
                byte[] data = mPackage.readEntry(folder + URI.create(href).resolve(src.group(1)).getPath());
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // Bounds-only pass: fills outHeight without allocating pixels.
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                options.inSampleSize = 1;
                // Doubles while one more halving would still reach mThumbHeight: 1600 px high with
                // 184 gives 2, 4, then 8 and stops, as 100 is below 184, so the bitmap is 200 px
                // high.
                while (options.outHeight / (options.inSampleSize * 2) >= mThumbHeight) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } catch (Exception e) {
                Log.d(TAG, "No thumbnail for page " + (position + 1) + ": " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap thumbnail) {
            // Null results are not cached, so a later getView tries again.
            if (thumbnail != null) {
                mThumbnails.put(position, thumbnail);
                if (Integer.valueOf(position).equals(image.getTag())) {
                    image.setImageBitmap(thumbnail);
                }
            }
        }
    }
}
