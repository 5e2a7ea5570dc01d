/*
 * Shows one page image and raises its resolution on demand. drawPage loads the -1x.jpg file if it
 * is complete and valid, and otherwise falls back to the Thb.jpg thumbnail. Zooming past 1.5 then
 * loads the -2x.jpg file, or queues its download and loads it when DOWNLOAD_COMPLETE arrives. Each
 * load goes through a LoadFileTask whose FILE_LOADED event hides the busy indicator and
 * unsubscribes that task. The level field records the resolution reached, so the 2x step runs once
 * per page.
 */
package com.valrelia.community.views.documentview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valrelia.community.R;
import com.valrelia.community.foundation.FileUtils;
import com.valrelia.community.foundation.Helper;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.event.IEventListener;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.HttpDownload;

import java.util.ArrayList;

public class SinglePageView extends TouchContainer 
{
  private Context context;
  public ImageView activityIndicator;
  
  public ImageView imageView;
  public LinearLayout holder;
  private String imagePath;
  /**
   * 0 means no image chosen yet, 1 means eligible for the 2x upgrade, and 2 means the 2x image was
   * requested. drawPage resets it for each new page.
   */
  private int level = 0;
  
  public HttpDownload download;
  
  public SinglePageView(Context context) 
  {
    this(context, null);

    // The zoom callback is set here, after the shared constructor has run.
    super.scaleHandler = onScaleEventHandler;
  }

  public SinglePageView(Context ctx, AttributeSet attrs) 
  {
    super(ctx, attrs);
    
    this.context = ctx;

    LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.single_page, this, true);

    //Main settings for holder:
    this.setGravity(Gravity.CENTER);
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    this.setLayoutParams(params);

    holder = (LinearLayout)findViewById(R.id.singlePageHolder);
    imageView = (ImageView)findViewById(R.id.singlePageImage);
  }
  
  public void showIndicator()
  {
    AnimationDrawable frameAnimation = (AnimationDrawable)this.activityIndicator.getBackground();
    frameAnimation.start();

    this.activityIndicator.setVisibility(View.VISIBLE);
  }
  
  public void hideIndicator()
  {
    AnimationDrawable frameAnimation = (AnimationDrawable)this.activityIndicator.getBackground();
    frameAnimation.stop();
    
    this.activityIndicator.setVisibility(View.GONE);
  }
  
  public void drawPage(String imagePath) 
  {
    // Variants are named by suffix: imagePath "p/page3" gives "p/page3Thb.jpg" and
    // "p/page3-1x.jpg".
    String pathThumbnail = imagePath+"Thb.jpg";
    String path1x = imagePath+"-1x.jpg";
    
    this.imagePath = imagePath;
    
    showIndicator();
    
    level = 0;
    
    //Check if 1x is downloaded
    this.download = new HttpDownload(path1x, path1x);
    
    // The 1x image is used only when its download is complete and the file also passes
    // isFileValid; otherwise the thumbnail is tried.
    if(this.download.isCompleteFileAvailable && FileUtils.isFileValid(path1x))
    {      
      LoadFileTask fileTask = new LoadFileTask(this.download.dstPath, imageView, Model.getInstance().deviceWidth, Model.getInstance().deviceHeight);
      Model.getInstance().subscribe(LoadFileTask.FILE_LOADED, fileTask, onImageLoaded);
      fileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
      
      level = 1;
    }
    else
    {
      //Load thumbnail
      this.download = new HttpDownload(pathThumbnail, pathThumbnail);
      
      // The thumbnail needs only a completed download; when neither file is ready, nothing is
      // loaded here.
      if(this.download.isCompleteFileAvailable)
      {
          
        LoadFileTask fileTask = new LoadFileTask(this.download.dstPath, imageView, Model.getInstance().deviceWidth, Model.getInstance().deviceHeight);
        Model.getInstance().subscribe(LoadFileTask.FILE_LOADED, fileTask, onImageLoaded);
        fileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
      }
    }
    
    //level 0 = nothing , 1 = 1x , 2 = 2x
    
    if(!FileUtils.isFileValid(path1x)) 
    {
      // After this check the level is 1 in every case except when the 1x file is valid but
      // reported incomplete, where it stays 0 and zooming does not request 2x.
      level = 1;
    }
  }
  
  public void dispose()
  {
    Drawable d = imageView.getDrawable();
    
    Bitmap oldBitmap = null;
    
    if(d != null){
      oldBitmap = ((BitmapDrawable)d).getBitmap();        
    }
    
    // The ImageView is cleared before recycling, so it never holds a recycled bitmap.
    imageView.setImageBitmap(null);
    
    if(oldBitmap != null){
      oldBitmap.recycle();
    }
  }
  
  private IScaleListener onScaleEventHandler = new IScaleListener() 
  {
    public void onScaleHandler(float scale) 
    {
        
      // For example, scale 1.6 at level 1 starts the 2x step and sets level 2, so further zoom
      // events do nothing until drawPage resets it. A scale of 1.4 does nothing.
      if((scale > 1.5) && (level == 1) ) 
      {
        level = 2;
        
        long availMem = Helper.getAvailableMemory();
        
        ArrayList<HttpDownload> queue = new ArrayList<HttpDownload>();
        
        String path2x = imagePath+"-2x.jpg";
        
        //Load the 2x image only if it is downloaded
        HttpDownload download = new HttpDownload(path2x, path2x);
        
        //if 2x is downloaded, load it, else bring it down
        if(download.isCompleteFileAvailable && level == 2) {
          
          // The 2x decode is bounded by the maximum bitmap size and the memory free at this
          // moment.
          LoadFileTask fileTask = new LoadFileTask(download.dstPath, imageView, Model.getInstance().maxBitmapWidth, Model.getInstance().maxBitmapHeight, availMem);
          Model.getInstance().subscribe(LoadFileTask.FILE_LOADED, fileTask, onImageLoaded);
          fileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
        } 
        else 
        {
          showIndicator();
          
          // Subscribes before the download is queued, so the completion event is not missed.
          download.subscribe("DOWNLOAD_COMPLETE", download, onDownloadCompleteHandler);
          queue.add(download);
        }
        
        //Ask cacheManager to initiate new downloads
        if(queue.size() > 0) {
          Model.getInstance().cacheMgr.initiateForegroundDownloads(queue);
        }
      }
    }
  };
  
  private IEventListener onDownloadCompleteHandler = new IEventListener() 
  {
    public void onEventHandler(Object sender, EventData obj) 
    {          
      HttpDownload download = (HttpDownload) sender;
      // Unsubscribing first makes this run once for each download.
      download.unsubscribe("DOWNLOAD_COMPLETE", sender, onDownloadCompleteHandler);
      
      long availMem = Helper.getAvailableMemory();  
      
      // The level is checked again because drawPage may have reset it for another page while the
      // download ran, in which case the finished 2x file is not shown.
      if(level == 2) 
      {
        LoadFileTask fileTask = new LoadFileTask(download.dstPath, imageView, Model.getInstance().maxBitmapWidth, Model.getInstance().maxBitmapHeight, availMem);
        Model.getInstance().subscribe(LoadFileTask.FILE_LOADED, fileTask, onImageLoaded);
        fileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
      }
    }
    
    public void onEventHandler(EventData obj) {}
  };
  
  private IEventListener onImageLoaded = new IEventListener() 
  {
    public void onEventHandler(Object sender, EventData obj) 
    {
      // Unsubscribes only the task that fired, leaving other pending loads subscribed.
      Model.getInstance().unsubscribe(LoadFileTask.FILE_LOADED, sender, onImageLoaded);
      
      hideIndicator();
    }

    public void onEventHandler(EventData obj) {}
  };

}
