/*
 * Shows one document's image full screen: onCreate reads the document from the intent, wires the
 * buttons, logs the view, stamps the last-viewed time and sizes the holder, then
 * createDownloadStrategy loads the cached 1x image or queues its download while showing a cached
 * thumbnail. A first pinch past 1.5 asks once for the 2x image through onScaleEventHandler.
 * Finished downloads reach onDownloadCompleteHandler, which starts a LoadFileTask, and that task's
 * FILE_LOADED event reaches onImageLoaded, which hides the indicator. pathString, level and
 * download are shared by these handlers, so createDownloadStrategy must run before any scale
 * event.
 */
package com.valrelia.community.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valrelia.community.CONSTANTS;
import com.valrelia.community.R;
import com.valrelia.community.foundation.FileUtils;
import com.valrelia.community.foundation.Helper;
import com.valrelia.community.foundation.ReviewUtils;
import com.valrelia.community.foundation.SettingsUtils;
import com.valrelia.community.foundation.Utils;
import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.event.IEventListener;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.HttpDownload;
import com.valrelia.community.views.documentview.LoadFileTask;
import com.valrelia.community.views.documentview.TouchContainer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ImageViewer extends FragmentActivity{

    RelativeLayout navBar;
    Button btnBackImage, btnLikes, btnShare, btnInfo, btnReview, btnSettings, btnToggle;
    String docId;
    TouchContainer imageContainer;
    ImageView imageView, indicator;
    public LinearLayout holder;
    public DocumentEntity document=null;
    /**
     * Only the latest HttpDownload subscribed by this screen is kept here; a 2x download replaces
     * the 1x one, and onDestroy unsubscribes this reference.
     */
    HttpDownload download;
    long startTime;
    /**
     * Starts at 1 and becomes 2 on the first pinch past 1.5; nothing shown sets it back to 1 after
     * onCreate, so the 2x request happens at most once per activity instance.
     */
    private int level = 1;

    private TouchContainer.IScaleListener onScaleEventHandler = new TouchContainer.IScaleListener() {
        @Override
        public void onScaleHandler(float newSize) {
            // Example: a scale of 1.6 at level 1 asks for the 2x image; 1.4 is ignored; a later
            // 2.0 is also ignored because level is already 2.
            if(newSize > 1.5 && level == 1) {
                level = 2;
                // Free memory and the model's maximum bitmap size go to the task for 2x loads,
                // while the cached 1x and thumbnail loads in createDownloadStrategy pass the
                // device size instead.
                long availMem = Helper.getAvailableMemory();
                ArrayList<HttpDownload> queue = new ArrayList<HttpDownload>();
                // With clientid "c" and docId "d", pathString is "c/d/ipad/d" and this gives
                // "c/d/ipad/d-2x.jpg", used as both source and destination path.
                String dstAddress = pathString+"-2x.jpg";
                HttpDownload dl2x = new HttpDownload(dstAddress,dstAddress);
                // When the file is already complete it is decoded at once; otherwise the indicator
                // shows, the handler waits for DOWNLOAD_COMPLETE and the download is queued.
                if(dl2x.isCompleteFileAvailable) {
                    LoadFileTask task = new LoadFileTask(dl2x.dstPath, imageView,
                            Model.getInstance().maxBitmapWidth, Model.getInstance().maxBitmapHeight, availMem);
                    Model.getInstance().subscribe(LoadFileTask.FILE_LOADED, task, onImageLoaded);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                } else {
                    showIndicator();
                    dl2x.subscribe("DOWNLOAD_COMPLETE", dl2x, onDownloadCompleteHandler);
                    download = dl2x;
                    queue.add(dl2x);
                }
                // The queue holds an entry only when the download branch ran.
                if(queue.size()>0)
                    Model.getInstance().cacheMgr.initiateForegroundDownloads(queue);
            }
        }
    };

    private IEventListener onDownloadCompleteHandler = new IEventListener() {
        @Override
        public void onEventHandler(EventData obj) {

        }

        @Override
        public void onEventHandler(Object sender, EventData obj) {
            // One handler serves both the 1x and the 2x download; the sender says which file
            // finished, and it unsubscribes itself so each download loads only once.
            HttpDownload download = (HttpDownload)sender;
            download.unsubscribe("DOWNLOAD_COMPLETE", sender, onDownloadCompleteHandler);
            long availMem = Helper.getAvailableMemory();
            // Downloaded files, 1x included, are decoded with the maximum bitmap size and
            // available memory rather than the device size.
            LoadFileTask task = new LoadFileTask(download.dstPath, imageView,
                    Model.getInstance().maxBitmapWidth, Model.getInstance().maxBitmapHeight, availMem);
            Model.getInstance().subscribe(LoadFileTask.FILE_LOADED, task, onImageLoaded);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    };

    private IEventListener onImageLoaded = new IEventListener() {
        @Override
        public void onEventHandler(EventData obj) {

        }

        @Override
        public void onEventHandler(Object sender, EventData obj) {
            // Unsubscribing by the sending task keeps other tasks' subscriptions in place; any
            // finished load, the thumbnail included, hides the indicator.
            Model.getInstance().unsubscribe(LoadFileTask.FILE_LOADED, sender, onImageLoaded);
            hideIndicator();
        }
    };

    /**
     * Base path of the image without its "-1x.jpg" or "-2x.jpg" suffix; set only by
     * createDownloadStrategy.
     */
    String pathString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_image_viewer);
        navBar = (RelativeLayout)findViewById(R.id.navBarImage);
        btnBackImage = (Button)findViewById(R.id.btnBack);
        btnLikes = (Button)findViewById(R.id.btnLikes);
        btnShare = (Button)findViewById(R.id.btnShare);
        btnInfo = (Button)findViewById(R.id.btnInfo);
        btnReview = (Button)findViewById(R.id.btnRatings);
        btnSettings = (Button)findViewById(R.id.btnSettings);
        btnToggle = (Button)findViewById(R.id.btnToggleImage);

        btnBackImage.setOnClickListener(btnHandler);
        btnInfo.setOnClickListener(btnHandler);
        btnLikes.setOnClickListener(btnHandler);
        btnShare.setOnClickListener(btnHandler);
        btnReview.setOnClickListener(btnHandler);
        btnSettings.setOnClickListener(btnHandler);
        btnToggle.setOnClickListener(btnHandler);

        // In the publisher app likes are hidden, and with exactly one document the back button
        // gives way to settings, matching onKeyDown, which then ignores the back key.
        if(Model.getInstance().isPublisherApp){
            btnLikes.setVisibility(View.GONE);
            int count = Model.getInstance().facade.getAllDocuments().size();
            if(count == 1) {
                btnBackImage.setVisibility(View.GONE);
                btnSettings.setVisibility(View.VISIBLE);
            }
        }

        Intent intent = getIntent();
        // The intent must carry the "DOCUMENT" parcelable; its fields are read below without a
        // null check.
        docId = intent.getStringExtra("docid");
        document = intent.getExtras().getParcelable("DOCUMENT");

        if(document.isFavourite == 1)
            btnLikes.setBackgroundResource(R.drawable.btn_like_delete);

        DocumentEntity doc = Model.getInstance().facade.getDocument(docId);
        // A document not stored locally gets no review or like buttons.
        if(doc==null) {
            btnReview.setVisibility(View.GONE);
            btnLikes.setVisibility(View.GONE);
        }

        // Runs only on a fresh start, not after recreation, so the view event, last-viewed save
        // and queue reset happen once per viewing; startTime comes back in onRestoreInstanceState.
        if(savedInstanceState==null){
            startTime = System.nanoTime();
            System.err.println(startTime);
            // The opening event reports a duration of "0"; the back button sends the elapsed
            // seconds.
            Model.getInstance().eventTracker.track(CONSTANTS.EVENT_PHOTO_VIEWED,"PHOTO", docId, Model.getInstance().readerId, docId, "0",
                    "", "", "", "0", document.clientid);
            //save last viewed for My Documents
            doc = Model.getInstance().facade.getDocument(docId);
            if(doc != null){
                // Time is written as month-day-year with 24-hour clock in the US locale, so the
                // format does not vary with device settings.
                SimpleDateFormat sdfDate = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);
                Date now = new Date();
                String strDate = sdfDate.format(now);
                // The intent's copy is the one saved, stamped with the time and given the stored
                // row's cache flag.
                document.lastviewedon = strDate;
                document.downloaded = doc.downloaded;
                Model.getInstance().facade.saveDocument(document);
            }
            // Background downloads are cleared before createDownloadStrategy starts foreground
            // ones for this image.
            Model.getInstance().cacheMgr.clearBackgroundQueue();
            Model.getInstance().downloadMgr.resetCurrentObject();
        }

        indicator = (ImageView)findViewById(R.id.activityindicatorImage);
        imageContainer = (TouchContainer)findViewById(R.id.imageContainer);
        // The scale handler is set before loading so a pinch during loading can already ask for
        // the 2x image.
        imageContainer.scaleHandler = onScaleEventHandler;
        holder = (LinearLayout)findViewById(R.id.imageHolder);
        imageView = (ImageView)findViewById(R.id.theImage);
        // contentwidth and contentheight are numeric strings; parseInt throws on anything else.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Integer.parseInt(document.contentwidth), Integer.parseInt(document.contentheight));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        holder.setLayoutParams(layoutParams);

        // Must run after imageView and indicator are looked up, since both are used there.
        createDownloadStrategy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the id and start time are saved; after recreation onCreate still uses the intent's
        // document, and onRestoreInstanceState runs later.
        outState.putString("docid", docId);
        outState.putLong("starttime", startTime);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null){
            docId = savedInstanceState.getString("docid");
            // documents not stored locally keep the copy passed in the intent
            DocumentEntity stored = Model.getInstance().facade.getDocument(docId);
            if(stored != null)
                document = stored;
            // Restoring startTime keeps the elapsed time on back covering the whole viewing, not
            // just since recreation.
            startTime = savedInstanceState.getLong("starttime");
        }
    }

    private void createDownloadStrategy() {
        // Example: clientid "c" and docId "d" give "c/d/ipad/d"; the thumbnail path is
        // "c/d/ipad/Page1Thb.jpg".
        pathString =  document.clientid+"/"+document.docId+"/ipad/"+document.docId;
        String thumbnailURL = document.clientid+"/"+document.docId+"/ipad/Page1Thb.jpg";
        ArrayList<HttpDownload> queue = new ArrayList<HttpDownload>();
        HttpDownload dl1x;
        dl1x = new HttpDownload(pathString + "-1x.jpg", pathString + "-1x.jpg");

        // The cached 1x file is used only if it is both complete and passes FileUtils.isFileValid;
        // otherwise it is downloaded again.
        if(dl1x.isCompleteFileAvailable && FileUtils.isFileValid(pathString + "-1x.jpg")){
            level = 1;
            LoadFileTask task = new LoadFileTask(dl1x.dstPath, imageView,
                    Model.getInstance().deviceWidth, Model.getInstance().deviceHeight);
            Model.getInstance().subscribe(LoadFileTask.FILE_LOADED, task, onImageLoaded);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        }else{
            showIndicator();
            dl1x.subscribe("DOWNLOAD_COMPLETE", dl1x, onDownloadCompleteHandler);
            download = dl1x;
            queue.add(dl1x);
            // While the 1x image downloads, a cached thumbnail fills the view; without one the
            // indicator keeps spinning.
            HttpDownload dlthumb = new HttpDownload(thumbnailURL, thumbnailURL);
            if(dlthumb.isCompleteFileAvailable){
                LoadFileTask task = new LoadFileTask(dlthumb.dstPath, imageView,
                        Model.getInstance().deviceWidth, Model.getInstance().deviceHeight);
                Model.getInstance().subscribe(LoadFileTask.FILE_LOADED, task, onImageLoaded);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }else{
                showIndicator();
            }
        }
        if(queue.size()>0)
            Model.getInstance().cacheMgr.initiateForegroundDownloads(queue);

    }

    private View.OnClickListener btnHandler = new View.OnClickListener(){
        public void onClick(View v){
            if(v.equals(btnBackImage)) {
                long endTime = System.nanoTime();
                // Integer division gives whole seconds: 2,700,000,000 ns becomes 2.
                long time = (endTime-startTime)/1000000000;
                Model.getInstance().eventTracker.track(CONSTANTS.EVENT_PHOTO_VIEWED, "PHOTO", document.docId, Model.getInstance().readerId,
                        document.docId, "0", "", "", "", String.valueOf(time), document.clientid);
                //clear all the pending foreground downloads
                Model.getInstance().cacheMgr.clearForegroundQueue();
                finish();
            } else if(v.equals(btnToggle)) {
                // The toggle slides the nav bar up to hide it or down to show it, depending on its
                // current visibility.
                int vis = navBar.getVisibility();
                if(vis == View.VISIBLE) {
                    navBar.setAnimation(AnimationUtils.loadAnimation(ImageViewer.this, R.anim.slide_up));
                    navBar.setVisibility(View.GONE);
                } else {
                    navBar.setAnimation(AnimationUtils.loadAnimation(ImageViewer.this, R.anim.slide_down_from_top));
                    navBar.setVisibility(View.VISIBLE);
                }
            } else if(v.equals(btnInfo)) {
                Utils.infoDialog(document, ImageViewer.this);
            } else if(v.equals(btnLikes)) {
                Utils.likesHandler(document, v);
            } else if(v.equals(btnShare)) {
                Utils.shareHandler(document, ImageViewer.this);
            } else if(v.equals(btnReview)) {
                ReviewUtils.reviewHandler(document, ImageViewer.this, 0);
            } else if(v.equals(btnSettings)) {
                SettingsUtils.settingshandler(ImageViewer.this);
            }
        }
    };

    public void showIndicator(){
        // The indicator's background must be an AnimationDrawable, or this cast throws.
        AnimationDrawable frameAnimation = (AnimationDrawable)indicator.getBackground();
        frameAnimation.start();
        indicator.setVisibility(View.VISIBLE);
    }

    public void hideIndicator(){
        AnimationDrawable frameAnimation = (AnimationDrawable)indicator.getBackground();
        frameAnimation.stop();
        indicator.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        Drawable d = imageView.getDrawable();
        Bitmap bitmap = null;
        if(d!=null) {
            // The drawable must be a BitmapDrawable; the bitmap is detached from the view before
            // recycling so the view never draws a recycled bitmap.
            bitmap = ((BitmapDrawable) d).getBitmap();
        }
        imageView.setImageBitmap(null);

        if(bitmap!=null){
            bitmap.recycle();
        }
        // A download still pending no longer loads into this screen.
        if(download != null)
            download.unsubscribe("DOWNLOAD_COMPLETE", download, onDownloadCompleteHandler);

        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back runs the back button's path, which logs time and finishes, except in the publisher
        // app with one stored document, where returning false leaves the screen open.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(Model.getInstance().isPublisherApp) {
                int count = Model.getInstance().facade.getAllDocuments().size();
                if(count==1 && Model.getInstance().facade.getDocument(document.docId)!=null)
                    return false;
            }
            btnBackImage.performClick();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.image_view, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

}
