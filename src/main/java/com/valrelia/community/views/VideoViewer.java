/*
 * Plays a document's video from a locally cached file if there is one, otherwise from the file
 * server. The cached thumbnail and an animated indicator stay visible until the player is
 * prepared. A viewing event is tracked on open with zero seconds and again on Back with the
 * seconds elapsed since startTime. Opening also stamps lastviewedon on documents already in the
 * local store, and the nav bar sends info, like, share and review taps to shared helpers. The back
 * key goes through the Back button, except in a publisher app whose store holds only this
 * document.
 */
package com.valrelia.community.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.valrelia.community.CONSTANTS;
import com.valrelia.community.R;
import com.valrelia.community.foundation.FileUtils;
import com.valrelia.community.foundation.ReviewUtils;
import com.valrelia.community.foundation.Utils;
import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.model.Model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoViewer extends BaseActivity {
    ImageView firstFrame ;
    Button btnBack, btnInfo , btnLikes, btnShare, btnReview, btnToggle;
	VideoView videoView ;
    /**
     * System.nanoTime taken at open; it is used only to measure viewing time.
     */
    long startTime ;
    DocumentEntity document ;
    RelativeLayout navBar;
    ImageView indicator;
    
    private OnClickListener btnHandler = new OnClickListener() {
 		
 		@Override
 		public void onClick(View v) {
 			if ( v.equals(btnBack)) {
 				long currentTime = System.nanoTime() ; 
 				// Integer division gives whole seconds, truncating: 90.7 s of viewing, which is
 				// 90,700,000,000 ns, is reported as 90.
 				long timeSpent  = (currentTime - startTime) / 1000000000L ; 
 				Model.getInstance().eventTracker.track(CONSTANTS.EVENT_VIDEO_VIEWED, "VIDEO", 
 	        			document.docId, Model.getInstance().readerId, document.docId, 
 	        			"0", "", "",
 	        			"",
 	        			String.valueOf(timeSpent), document.clientid) ;
 				// Clears the cache manager's foreground queue before leaving the player.
 				Model.getInstance().cacheMgr.clearForegroundQueue() ;
 				finish() ;
 		    } else if (v.equals(btnToggle)) {
 		    	// Toggles the nav bar, sliding it up when hiding and down from the top when
 		    	// showing.
 		    	if (navBar.getVisibility() == View.VISIBLE) {
 		    		navBar.setAnimation(AnimationUtils.loadAnimation(VideoViewer.this, R.anim.slide_up)) ;
 		    		navBar.setVisibility(View.GONE) ;
 		    	} else {
 		    		navBar.setAnimation(AnimationUtils.loadAnimation(VideoViewer.this, R.anim.slide_down_from_top)) ;
 		    		navBar.setVisibility(View.VISIBLE);
 		    	}
 		    } else if (v.equals(btnInfo)) {
 		    	Utils.infoDialog(document, VideoViewer.this);
 		    } else if (v.equals(btnLikes)) {
 		    	Utils.likesHandler(document, v) ; 
 		    } else if (v.equals(btnShare)) {
 		    	Utils.shareHandler(document, VideoViewer.this);
 		    } else if (v.equals(btnReview)) {
 		    	ReviewUtils.reviewHandler(document, VideoViewer.this, 0);
 		    }
 		}
 	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_video_viewer);
        navBar = (RelativeLayout) findViewById(R.id.navBarVideo) ;
        btnBack = (Button) this.findViewById(R.id.btnBack)  ; 
        btnLikes = (Button) this.findViewById(R.id.btnLikes)  ; 
        btnShare = (Button) this.findViewById(R.id.btnShare)  ; 
        btnInfo = (Button) this.findViewById(R.id.btnInfo) ;
        btnReview = (Button) this.findViewById(R.id.btnRatings) ;
        btnToggle = (Button) this.findViewById(R.id.btnToggleVideo) ;
        btnBack.setOnClickListener(btnHandler);
        btnInfo.setOnClickListener(btnHandler) ;
        btnLikes.setOnClickListener(btnHandler) ;
        btnShare.setOnClickListener(btnHandler) ;
        btnReview.setOnClickListener(btnHandler) ;
        btnToggle.setOnClickListener(btnHandler);
        this.firstFrame = (ImageView)findViewById(R.id.videoImage); 
        indicator = (ImageView)findViewById(R.id.activityindicatorVideo) ;
        
        if (Model.getInstance().isPublisherApp) {
    		this.btnLikes.setVisibility(View.GONE);
    	}
        
        Intent intent = getIntent();
    	String docId = intent.getStringExtra("docid") ;
    	// The Parcelable DOCUMENT extra supplies the entity, while docid is used for store lookups
    	// and the opening event.
    	document = intent.getExtras().getParcelable("DOCUMENT") ;
    	videoView = (VideoView) this.findViewById(R.id.myVideo);
    	
    	// A favourite document shows the like button in its remove state.
    	if (document.isFavourite ==  1) {
    		btnLikes.setBackgroundResource(R.drawable.btn_like_delete) ;
    	}
    	
    	// For a document not in the local store, review and likes are hidden, and so is share in a
    	// publisher app.
    	if (Model.getInstance().facade.getDocument(docId) ==  null) {
    		this.btnReview.setVisibility(View.GONE) ;
    		this.btnLikes.setVisibility(View.GONE) ;
    		if (Model.getInstance().isPublisherApp) {
    			this.btnShare.setVisibility(View.GONE);
    		}
    	}
    	
    	// The indicator keeps running until onPrepared hides it.
    	showIndicator() ; 
		
		this.startTime =  System.nanoTime() ;
        Model.getInstance().eventTracker.track(CONSTANTS.EVENT_VIDEO_VIEWED, "VIDEO", 
    			docId, Model.getInstance().readerId, docId, 
    			"0", "", "",
    			"",
    			"0", document.clientid) ;
        
        // For a stored document, lastviewedon is set to the current time in MM-dd-yyyy HH:mm:ss
        // with the US locale. The stored downloaded flag is copied onto the passed entity before
        // saving, so the save keeps the stored flag.
        DocumentEntity stored = Model.getInstance().facade.getDocument(docId);
        if (stored != null) {
        	SimpleDateFormat sdfDate = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);
        	Date now = new Date();
        	String timeStamp = sdfDate.format(now);
        	document.lastviewedon = timeStamp ;
        	document.downloaded = stored.downloaded ;
        	Model.getInstance().facade.saveDocument(document) ;
        }
        // Background cache work is cleared and the download manager's current object is reset
        // before playback starts.
        Model.getInstance().cacheMgr.clearBackgroundQueue() ;
        Model.getInstance().downloadMgr.resetCurrentObject() ;
         
        String path = String.format("/%s/%s/ipad/Thumbnail.jpg", document.clientid, document.docId) ;  
        
        // A cached thumbnail is decoded at ARGB_8888 into the first-frame view, which covers the
        // video until it is ready.
        if (FileUtils.isFileCached(path)) {
        	BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getCompletePath(path), options);
            firstFrame.setImageBitmap(bitmap);
        }
        
        // For clientid c1 and docId d9, the relative path is c1/d9/ipad/d9.mp4. If that file is
        // not cached, the player gets FILE_SERVER_PATH followed by /c1/d9/ipad/d9.mp4.
        path = String.format("%s/%s/ipad/%s.mp4", document.clientid, document.docId, document.docId) ; 
        String videoPath = "" ;
        if (FileUtils.isFileCached(path)) {
        	videoPath = FileUtils.getCompletePath(path) ;
        } else {
        	videoPath = Model.getInstance().FILE_SERVER_PATH + "/" + path ;
        }
        
        videoView.setZOrderOnTop(true);
        
        MediaController mc = new MediaController(this) ; 
        mc.setAnchorView(videoView);
        
        videoView.setVideoPath(videoPath);
        
        videoView.setMediaController(mc);
        System.err.println("videotime");
        // Once the player is ready, the thumbnail is removed, playback starts and the indicator
        // stops.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
            	firstFrame.setVisibility(View.GONE);
    			videoView.start();
    			hideIndicator();
            }
        });
    }
    
    public void showIndicator() {
		// The indicator's background must be an AnimationDrawable, or the cast throws.
		AnimationDrawable frameAnimation = (AnimationDrawable) indicator.getBackground(); 
		frameAnimation.start();
		indicator.setVisibility(View.VISIBLE);    			
    }
    
    public void hideIndicator() {
    	AnimationDrawable frameAnimation = (AnimationDrawable) indicator.getBackground(); 
		frameAnimation.stop();
		indicator.setVisibility(View.GONE); 
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
   	    // Returning false here skips both the Back button and super. So in a publisher app that
   	    // holds only this one stored document, the key does not close the player.
   	    if (Model.getInstance().isPublisherApp && Model.getInstance().facade.getAllDocuments().size() == 1 && Model.getInstance().facade.getDocument(document.docId) != null) {
 			  return false ;
 		  } else {
 			  // Otherwise back reuses the Back button's tracking and finish.
 			  btnBack.performClick() ;
 		  }
       }
       return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.media_view, menu);
        return true;
    }
        
}
