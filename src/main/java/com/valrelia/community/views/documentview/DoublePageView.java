/*
 * Shows one spread of two page images side by side and raises their resolution as the user zooms.
 * drawPage resets the state and derives each side's base path from the page number. Each side
 * loads its "-1x.jpg" file if it is complete and valid, otherwise its "Thb.jpg" thumbnail. Each
 * file is decoded by a LoadFileTask whose FILE_LOADED event, sent through Model, hides the
 * indicator. Once level is 1, zooming past 1.5 loads the "-2x.jpg" files, decoding them at once if
 * cached or after a foreground download. The scale listener and the download listeners share
 * pathLeft, pathRight and level.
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

public class DoublePageView extends TouchContainer {
    private Context context;
    public ImageView leftImage,rightImage,activityIndicator;
    public LinearLayout holder;
    private String pathLeft;
    /**
     * Download entries for the current sides; each load call replaces them.
     */
    private HttpDownload downloadLeft = null;
    private HttpDownload downloadRight = null;
    /**
     * Resolution state: 0 after drawPage, 1 once the 2x step may run, and 2 once 2x files have
     * been requested.
     */
    private int level = 0;
    /**
     * Base path of the right page, without suffix.
     */
    private String pathRight ="";

    public DoublePageView (Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        context = ctx;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.double_page, this, true);
        this.setGravity(Gravity.CENTER);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        leftImage = (ImageView) findViewById(R.id.doublePageLeftImage);
        rightImage = (ImageView) findViewById(R.id.doublePageRightImage);
        holder = (LinearLayout) findViewById(R.id.doublePageHolder);
        // TouchContainer calls this listener with the zoom scale.
        super.scaleHandler = onScaleEventHandler;
    }

    public DoublePageView (Context context) {
        this(context, null);
    }

    public void loadLeftImage(String p){
        // For drawPage("issue/", 3), p is "issue/6", giving "issue/6Thb.jpg" and "issue/6-1x.jpg".
        String pathThumbnail = p + "Thb.jpg";
        String path1x = p + "-1x.jpg";

        // The same path serves as source and destination; isCompleteFileAvailable decides whether
        // the 1x file can be decoded now.
        downloadLeft = new HttpDownload(path1x,path1x);
        if(downloadLeft.isCompleteFileAvailable && FileUtils.isFileValid(path1x)) {
            // Both decode bounds use the device width.
            LoadFileTask task2 = new LoadFileTask(downloadLeft.dstPath, leftImage, Model.getInstance().deviceWidth,
                    Model.getInstance().deviceWidth);
            // The listener is registered before the task starts, so the task's FILE_LOADED event
            // reaches it.
            Model.getInstance().subscribe(LoadFileTask.FILE_LOADED, task2, onImageLoaded);
            task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            level = 1;
        }
        else{
            downloadLeft = new HttpDownload(pathThumbnail,pathThumbnail);
            if(downloadLeft.isCompleteFileAvailable) {
                LoadFileTask task = new LoadFileTask(downloadLeft.dstPath, leftImage, Model.getInstance().deviceWidth,
                        Model.getInstance().deviceWidth);

                Model.getInstance().subscribe(LoadFileTask.FILE_LOADED, task, onImageLoaded);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        }

        // level becomes 1 when the 1x file was loaded or is not valid. A valid 1x file whose
        // download is incomplete leaves level unchanged.
        if(!FileUtils.isFileValid(path1x)) level = 1;
    }

    /**
     * Same steps as loadLeftImage, but for the right view.
     */
    public void loadRightImage(String p){
        String pathThumbnail = p + "Thb.jpg";
        String path1x = p + "-1x.jpg";

        downloadRight = new HttpDownload(path1x,path1x);
        if(downloadRight.isCompleteFileAvailable && FileUtils.isFileValid(path1x)) {
            LoadFileTask task2 = new LoadFileTask(downloadRight.dstPath, rightImage, Model.getInstance().deviceWidth,
                    Model.getInstance().deviceWidth);
            Model.getInstance().subscribe(LoadFileTask.FILE_LOADED, task2, onImageLoaded);
            task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
            level = 1;
        }
        else{
            downloadRight = new HttpDownload(pathThumbnail,pathThumbnail);
            if(downloadRight.isCompleteFileAvailable) {
                LoadFileTask task = new LoadFileTask(downloadRight.dstPath, rightImage, Model.getInstance().deviceWidth,
                        Model.getInstance().deviceWidth);

                Model.getInstance().subscribe(LoadFileTask.FILE_LOADED, task, onImageLoaded);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        }

        if(!FileUtils.isFileValid(path1x)) level = 1;
    }

    public void drawPage(String p,int page){
        showIndicator();
        // Each new spread starts at level 0, so the 2x step can run again once level reaches 1.
        level = 0;
        pathLeft = null;
        // Page 0 has only a right image: drawPage(p, 0) leaves pathLeft null and loads p + "1".
        if(page > 0) {
            pathLeft = p + page*2 ;
            loadLeftImage(pathLeft);
        }
        pathRight = p + (page*2+1);
        loadRightImage(pathRight);
    }

    /**
     * Each task's subscription is dropped on its first FILE_LOADED. The indicator hides after any
     * one image loads, even if the other is still pending.
     */
    private IEventListener onImageLoaded = new IEventListener() {
        @Override
        public void onEventHandler(EventData obj) {

        }

        @Override
        public void onEventHandler(Object sender, EventData obj) {
            Model.getInstance().unsubscribe(LoadFileTask.FILE_LOADED,sender,onImageLoaded);
            hideIndicator();
        }
    };

    // Loads the 2x images once the user zooms in past 1.5.
    private IScaleListener onScaleEventHandler = new IScaleListener() {
        @Override
        public void onScaleHandler (float scale) {
             // The level check makes each spread request its 2x files at most once, until drawPage
             // resets level.
             if(scale > 1.5 && level==1) {
                level = 2;
                // A third of this value is passed as the last argument of each 2x LoadFileTask.
                long availMem = Helper.getAvailableMemory();

                ArrayList<HttpDownload> dList = new ArrayList<>();
                String nPathLeft = pathLeft +"-2x.jpg";
                String nPathRight = pathRight + "-2x.jpg";
                // Page 0 has no left page, so nothing is asked for that side.
                HttpDownload ldL = pathLeft == null ? null : new HttpDownload(nPathLeft,nPathLeft);
                HttpDownload ldR = new HttpDownload(nPathRight,nPathRight);
                if(ldL != null && ldL.isCompleteFileAvailable ){
                    LoadFileTask task = new LoadFileTask(ldL.dstPath, leftImage,Model.getInstance().maxBitmapHeight/2, Model.getInstance().maxBitmapWidth,availMem/3);

                    Model.getInstance().subscribe(LoadFileTask.FILE_LOADED, task, onImageLoaded);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
                }
                else if(ldL != null){
                    // An uncached 2x file shows the indicator and gets a listener on its own
                    // HttpDownload, which decodes it when the download completes.
                    showIndicator();
                    ldL.subscribe("DOWNLOAD_COMPLETE",ldL,onDownloadLeftCompleteHandler);
                    dList.add(ldL);
                }

                if(ldR.isCompleteFileAvailable){
                    LoadFileTask task = new LoadFileTask(ldR.dstPath,rightImage, Model.getInstance().maxBitmapHeight/2, Model.getInstance().maxBitmapWidth,availMem/3);
                    Model.getInstance().subscribe(LoadFileTask.FILE_LOADED, task, onImageLoaded);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
                }
                else{
                    showIndicator();
                    ldR.subscribe("DOWNLOAD_COMPLETE",ldR,onDownloadRightCompleteHandler);
                    dList.add(ldR);
                }

                // All uncached files go to cacheMgr as one foreground batch; nothing is sent when
                // every file is already cached.
                if(dList.size() > 0) Model.getInstance().cacheMgr.initiateForegroundDownloads(dList);
            }
        }
    };

    /**
     * Decodes the left 2x file after its download ends, first removing this one-shot listener from
     * that download.
     */
    private IEventListener onDownloadLeftCompleteHandler = new IEventListener() {
        @Override
        public void onEventHandler(EventData obj) {

        }

        @Override
        public void onEventHandler(Object sender, EventData obj) {
            HttpDownload download = (HttpDownload) sender;
            download.unsubscribe("DOWNLOAD_COMPLETE", sender, onDownloadLeftCompleteHandler);
            long availMem = Helper.getAvailableMemory();
            LoadFileTask task = new LoadFileTask(download.dstPath, leftImage, Model.getInstance().maxBitmapWidth, Model.getInstance().maxBitmapHeight,availMem/3);
            Model.getInstance().subscribe(LoadFileTask.FILE_LOADED, task, onImageLoaded);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
        }
    };

    /**
     * Right-side counterpart of onDownloadLeftCompleteHandler.
     */
    private IEventListener onDownloadRightCompleteHandler = new IEventListener() {
        @Override
        public void onEventHandler(EventData obj) {

        }

        @Override
        public void onEventHandler(Object sender, EventData obj) {
            HttpDownload download = (HttpDownload) sender;
            download.unsubscribe("DOWNLOAD_COMPLETE", sender, onDownloadRightCompleteHandler);
            long availMem = Helper.getAvailableMemory();
            LoadFileTask task = new LoadFileTask(download.dstPath, rightImage, Model.getInstance().maxBitmapWidth, Model.getInstance().maxBitmapHeight,availMem/3);
            Model.getInstance().subscribe(LoadFileTask.FILE_LOADED, task, onImageLoaded);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
        }
    };


    /**
     * Each bitmap is removed from its ImageView before it is recycled. Both drawables must be
     * BitmapDrawables, or the casts throw.
     */
    public void dispose(){
        Bitmap b = null;
        Drawable drawable = leftImage.getDrawable();
        Drawable dr = rightImage.getDrawable();
        if(drawable != null) b = ((BitmapDrawable) drawable).getBitmap();
        leftImage.setImageBitmap(null);
        if(b != null) b.recycle();

        if(dr != null) b = ((BitmapDrawable) dr).getBitmap();
        rightImage.setImageBitmap(null);
        if(b != null) b.recycle();
    }

    /**
     * activityIndicator's background must be an AnimationDrawable, or the cast throws.
     */
    public void showIndicator(){
        AnimationDrawable frameAnimation = (AnimationDrawable)activityIndicator.getBackground();
        frameAnimation.start();
        activityIndicator.setVisibility(VISIBLE);
    }

    public void hideIndicator(){
        AnimationDrawable frameAnimation = (AnimationDrawable)activityIndicator.getBackground();
        frameAnimation.stop();
        activityIndicator.setVisibility(GONE);
    }


}
