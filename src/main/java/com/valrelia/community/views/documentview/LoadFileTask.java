/*
 * Decodes an image file on a background thread, sized to the given width and height and an
 * optional size limit, then puts the result into an ImageView. The bitmap the ImageView held
 * before is recycled only after the new image is ready. FILE_LOADED is fired on the main thread
 * after every run, with the task as sender, so listeners can match the task they subscribed with.
 */
package com.valrelia.community.views.documentview;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.Toast;

import com.valrelia.community.foundation.FileUtils;
import com.valrelia.community.foundation.ImageUtils;
import com.valrelia.community.foundation.model.Model;

import java.io.File;

public class LoadFileTask extends AsyncTask<String, String, Bitmap> {
  private String url;
  private ImageView img;

  private int imageWidth = 0;
  private int imageHeight = 0;
  private long maxSize = 0;
  public static String FILE_LOADED = "FILE_LOADED";

  public LoadFileTask(String url, ImageView iView , int width, int height, long size)
  {
    this(url,iView, width, height);
    // A size limit above zero also turns on the "too large" toast when decoding returns nothing.
    maxSize = size;
  }
  
  public LoadFileTask(String url, ImageView iView , int width, int height)
  {
    this.url = url;
    this.img = iView;
    
    this.imageWidth = width;
    this.imageHeight = height;
    
    this.maxSize = 0;
  }

  protected Bitmap doInBackground(String... arg0) 
  {
    Bitmap bm = null;
    try 
    {
      File file = new File(FileUtils.getCompletePath(url));
      
      ImageUtils utils = new ImageUtils();
      
      bm = utils.getBitmap(file, this.imageWidth, this.imageHeight, this.maxSize);
    }
    catch (Exception e) 
    {
        // Errors are only printed, so a failed decode reaches onPostExecute as null.
        e.printStackTrace();
    }

    return bm;
  }

  protected void onPostExecute(Bitmap bm) 
  {
    if(bm != null) 
    {
      // The current drawable must be a BitmapDrawable or the cast throws; its bitmap is recycled,
      // so it must not be shown anywhere else.
      Drawable d = img.getDrawable();
      
      Bitmap oldBitmap = null;
      
      if(d != null) {
        oldBitmap = ((BitmapDrawable)d).getBitmap();        
      }
      
      if(oldBitmap != null) {
        oldBitmap.recycle();
      }
      
      img.setImageBitmap( bm );
    } 
    else if ((bm == null) && (maxSize > 0))
    {
      // Reached only when decoding failed and a size limit was set; without a limit a failure is
      // silent. FILE_LOADED still fires below in every case.
      Toast.makeText(img.getContext(), "Image is large to be displayed", Toast.LENGTH_LONG).show();
    }
    
    // fire event to model subscribers
    Model.getInstance().fireEvent(FILE_LOADED, this, null);
  }

}
