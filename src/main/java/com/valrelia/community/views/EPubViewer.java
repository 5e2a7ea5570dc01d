/*
 * Shows a cover thumbnail and download progress for one EPUB document, then hands the book to the
 * Readium reader activity and closes itself. onCreate reads the document from the launching intent
 * or from saved state, derives the local paths, and queues the thumbnail and EPUB downloads on the
 * shared cache manager when the files are not already complete. The download listeners drive the
 * progress bar, retry on error, and call initiatePager when the file arrives. initiatePager opens
 * the book, registers its container for the reader, starts the reader and finishes this activity.
 * While this screen is open, the Model's blankBgDownload flag is held true, and it is reset on
 * every exit path.
 */
package com.valrelia.community.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrelia.community.R;
import com.valrelia.community.foundation.FileUtils;
import com.valrelia.community.foundation.Helper;
import com.valrelia.community.foundation.ReviewUtils;
import com.valrelia.community.foundation.SettingsUtils;
import com.valrelia.community.foundation.Utils;
import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.event.IEventListener;
import com.valrelia.community.foundation.event.WSData;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.HttpDownload;
import com.valrelia.community.foundation.network.ValreliaWS;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.readium.sdk.android.Container;
import org.readium.sdk.android.EPub3;
import org.readium.sdk.android.SpineItem;
import org.readium.sdk.android.launcher.ContainerHolder;
import org.readium.sdk.android.launcher.WebViewActivity;
import org.readium.sdk.android.launcher.model.OpenPageRequest;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class EPubViewer extends BaseActivity {
	ProgressBar progress;
	TextView estTime;
	String docId;
	/**
	 * Folder clientid/docId/ shared by the EPUB and thumbnail paths; for clientid 12 and docId 345
	 * it is "12/345/".
	 */
	String unzipFolder;
	
	/**
	 * Relative path of the EPUB inside unzipFolder, used as both download source and destination,
	 * e.g. "12/345/ipad/345.epub".
	 */
	String zipPath;
	public DocumentEntity document = null;
	Button btnBack, btnSearch, btnClose, btnLikes, btnShare, btnInfo, btnReview, btnToggle, btnRetry, btnSettings;
	public RelativeLayout navBar; 
	 EditText searchDocument;
	 /**
	  * Downloads collected for one foreground batch; this whole list is what gets handed to the
	  * cache manager in setDownloadQueue.
	  */
	 ArrayList<HttpDownload> queue = null;
	 ImageView ePubThumb;
	 /**
	  * Only restored from and written back to the saved instance state here, so it survives
	  * recreation unchanged.
	  */
	 ArrayList<Integer> searchPages = null;
	 /**
	  * Passed to the reader as "fromSearch"; set from the intent, from saved state, or by a search
	  * response that contains a Page element.
	  */
	 boolean isSearchResult;
	 LinearLayout iconContainer;
	
	 
	 
	 /**
	  * Runs when a queued thumbnail finishes: it stops listening, then decodes the file and swaps
	  * the loader icon for the image.
	  */
	 private IEventListener thumbDownloadHandler = new IEventListener() {
		 
			@Override
			public void onEventHandler(Object sender, EventData obj) {
				HttpDownload download = (HttpDownload)sender;
				download.unsubscribe("DOWNLOAD_COMPLETE", sender, thumbDownloadHandler);
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getCompletePath(download.dstPath), options);
				
				if (bitmap != null) {
					ePubThumb.setImageBitmap(bitmap);
					// The loader icon was shown with CENTER, so the scale type is switched back to
					// fit the real image.
					ePubThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
			}
			
			@Override
			public void onEventHandler(EventData obj) {
				
			}
	 };
	 
	    protected static final String TAG = "EPUBViewer";
	 	
	    /**
	     * Progress listener for the EPUB download. The first element of the event's string array
	     * is parsed as the bar's progress, and the second and third are shown as rate and
	     * remaining time.
	     */
	    private IEventListener onZipDownloadingHandler = new IEventListener() {
	    	 
			@Override
			public void onEventHandler(Object sender, EventData obj) {
				String[] progData = (String[])obj.data;
				progress.setProgress(Integer.parseInt(progData[0]));
			
				HttpDownload download = (HttpDownload)sender;
				// Four significant digits: 1536 bytes gives 1.5 and prints "1.500 KB". Exactly
				// 1048576 bytes is not above the MB limit, so it prints "1024 KB".
				DecimalFormat df = new DecimalFormat("@@@@");
				
				String totalbytes;
				if (download.totalBytes > 1048576)
					totalbytes = df.format(download.totalBytes / 1048576.0).concat(" MB");
				else if (download.totalBytes > 1024)
					totalbytes = df.format(download.totalBytes / 1024.0).concat(" KB");
				else
					totalbytes = df.format(download.totalBytes).concat(" Bytes");
				
				
				String receivedbytes;
				if (download.receivedBytes > 1048576)
					receivedbytes = df.format(download.receivedBytes / 1048576.0).concat(" MB");
				else if (download.receivedBytes > 1024)
					receivedbytes = df.format(download.receivedBytes / 1024.0).concat(" KB");
				else
					receivedbytes = df.format(download.receivedBytes).concat(" Bytes");
				
				estTime.setText(String.format("Downloading at %s (%s of %s) Estimated time remaining is %s", progData[1], receivedbytes, totalbytes, progData[2]));
				
			}
			
			@Override
			public void onEventHandler(EventData obj) {
				
			}
	    }; 
	    
	/**
	 * Runs when the EPUB finishes. It drops both EPUB listeners, then opens the book, which also
	 * finishes this activity.
	 */
	private IEventListener onZipDownloadHandler = new IEventListener() {
		 
		@Override
		public void onEventHandler(Object sender, EventData obj) {
			HttpDownload download = (HttpDownload)sender;
			download.unsubscribe("DOWNLOAD_COMPLETE", download, onZipDownloadHandler);
			download.unsubscribe("DOWNLOAD_PROGRESS", download, onZipDownloadingHandler);
			System.err.println("Download complete");
			
			initiatePager(null);
			progress.setVisibility(View.GONE);
			estTime.setVisibility(View.GONE);
		}
		
		@Override
		public void onEventHandler(EventData obj) {
			
		}
	}; 
	
	/**
	 * If the network is up and the cache manager is idle, the EPUB is queued again at once.
	 * Otherwise the user gets an alert and the retry button.
	 */
	private IEventListener onZipDownloadErrorHandler = new IEventListener() {
		 
		@Override
		public void onEventHandler(Object sender, EventData obj) {
			if (Helper.isNetworkAvailable() && !Model.getInstance().cacheMgr.downloadInProgress)
				setDownloadQueue();
			else {
				
				Utils.displayAlert("Download Error", "Encountered error while retrieving \nfiles. Please try again by \nclicking \"Try Again\".", EPubViewer.this);
				btnRetry.setVisibility(View.VISIBLE);
				
			}
		}
		
		@Override
		public void onEventHandler(EventData obj) {
			
		}
	}; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_epub_viewer);
		
		navBar = (RelativeLayout)findViewById(R.id.navBarEPub);
		iconContainer = (LinearLayout)findViewById(R.id.iconContainerDoc);
		ePubThumb = (ImageView)findViewById(R.id.ePubThumbnail);
		
		progress = (ProgressBar)findViewById(R.id.ePubDownloadProgress);
		estTime = (TextView)findViewById(R.id.estTimeEPub);
		
		btnBack = (Button)findViewById(R.id.btnBackDocument);
		btnSearch = (Button)findViewById(R.id.btnSearch);
		btnClose = (Button)findViewById(R.id.btnCloseSearch);
		btnLikes = (Button)findViewById(R.id.btnLikesDocument);
		btnShare = (Button)findViewById(R.id.btnShareDocument);
		btnInfo = (Button)findViewById(R.id.btnInfoDocument);
		btnReview = (Button)findViewById(R.id.btnRatingsDocument);
		btnToggle = (Button)findViewById(R.id.btnToggleEPubViewer);
		
		btnRetry = (Button)findViewById(R.id.btnRetryEPub);
		btnSettings = (Button)findViewById(R.id.btnSettingsDocument);
		
		 searchDocument = (EditText)findViewById(R.id.textSearch);
		 
		 searchDocument.addTextChangedListener(queryEditListener);
		 searchDocument.setOnEditorActionListener(keyBoardListener);
		 
		 
		 
		btnBack.setOnClickListener(btnHandler);
		btnSearch.setOnClickListener(btnHandler);
		btnClose.setOnClickListener(btnHandler);
		btnInfo.setOnClickListener(btnHandler);
		btnLikes.setOnClickListener(btnHandler);
		btnShare.setOnClickListener(btnHandler);
		btnReview.setOnClickListener(btnHandler);
		btnRetry.setOnClickListener(btnHandler);
		btnToggle.setOnClickListener(btnHandler);
		btnSettings.setOnClickListener(btnHandler);
		
		
		
		// A publisher app showing a single document has nowhere to go back to, so the back button
		// gives way to settings; the same rule is applied again when the search bar closes and in
		// onKeyDown.
		if (Model.getInstance().isPublisherApp) {
			btnLikes.setVisibility(View.GONE);
			if (Model.getInstance().facade.getAllDocuments().size() == 1) {
				btnBack.setVisibility(View.GONE);
				btnSettings.setVisibility(View.VISIBLE);
			}
		}
		
		// A fresh launch reads everything from the intent; a recreation takes the same values from
		// the bundle written in onSaveInstanceState.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			docId = intent.getStringExtra("docid");
			
			document = intent.getExtras().getParcelable("DOCUMENT");
			
			isSearchResult = intent.getBooleanExtra("fromSearch", false);
			
			//saving current date in document's lastviewedon field
			
			DocumentEntity stored = Model.getInstance().facade.getDocument(docId);
			// Only documents already stored locally get a last-viewed stamp. The stored downloaded
			// flag is copied onto the intent's copy so that saving it does not overwrite that
			// flag.
			if (stored != null) {
				SimpleDateFormat sdfDate = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);
				Date now = new Date();
				String timeStamp = sdfDate.format(now);
				
				document.lastviewedon = timeStamp;
				document.downloaded = stored.downloaded;
				Model.getInstance().facade.saveDocument(document);
			}
			
			// Background downloads are cleared and blocked while this screen is open;
			// initiatePager and the back button release them again.
			Model.getInstance().cacheMgr.clearBackgroundQueue();
			Model.getInstance().blankBgDownload = true;
			Model.getInstance().downloadMgr.resetCurrentObject();
			
		} else {
			 searchPages =savedInstanceState.getIntegerArrayList("pagenumbers");
			 
			docId = savedInstanceState.getString("docid");
			
			document = savedInstanceState.getParcelable("DOCUMENT");
			isSearchResult = savedInstanceState.getBoolean("fromSearch");
		}
		
		if (document.isFavourite == 1) {
			btnLikes.setBackgroundResource(R.drawable.btn_like_delete);
		}
		
		// Reviews and likes are offered only for documents present in the local store.
		if (Model.getInstance().facade.getDocument(docId) == null) {
			btnReview.setVisibility(View.GONE);
			btnLikes.setVisibility(View.GONE);
		}
		
		unzipFolder = document.clientid + "/" + document.docId + "/";
		zipPath = unzipFolder + "ipad/"+document.docId + ".epub";
		
		queue = new ArrayList<HttpDownload>();
		
		//set thumbnail
		String thumbPath;
		
		// The thumbnail image differs by app type: Thumbnail.jpg normally, the first page image in
		// a publisher app.
		if (!Model.getInstance().isPublisherApp)
			thumbPath = document.clientid + "/" + document.docId + "/ipad/Thumbnail.jpg";
		else {
			thumbPath = document.clientid + "/" + document.docId + "/ipad/Page1-1x.jpg";
		}
		
		HttpDownload thbDownload = new HttpDownload(thumbPath, thumbPath);
		// An already-complete thumbnail is decoded right away. Otherwise a loader icon is shown
		// and the download is only added to the queue; it starts together with the EPUB when
		// setDownloadQueue submits the list.
		if (thbDownload.isCompleteFileAvailable) {
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getCompletePath(thbDownload.dstPath), options);
			
			if (bitmap != null) {
				ePubThumb.setImageBitmap(bitmap);
			}
			
		} else {
			ePubThumb.setImageResource(R.drawable.loader_icon);
			ePubThumb.setScaleType(ImageView.ScaleType.CENTER);
			
			thbDownload.subscribe("DOWNLOAD_COMPLETE", thbDownload, thumbDownloadHandler);
			queue.add(thbDownload);
		}
		
		
		HttpDownload download = new HttpDownload(zipPath, zipPath);
		
		// Without a complete EPUB the progress views are shown even when offline, next to the
		// retry button. With a complete EPUB the reader opens immediately.
		if (!download.isCompleteFileAvailable) {

			if (Helper.isNetworkAvailable())
				setDownloadQueue();
			else {
				Utils.displayAlert("Download Failed", "Internet connection not available. \nPlease try again by clicking \"Try Again\"", this);
				btnRetry.setVisibility(View.VISIBLE);
			}
			
			progress.setVisibility(View.VISIBLE);
			estTime.setVisibility(View.VISIBLE);
		} else {
			initiatePager(savedInstanceState);
		}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		 outState.putIntegerArrayList("pagenumbers",searchPages);
		 outState.putBoolean("fromSearch", isSearchResult);
		 outState.putString("docid", docId);
		 outState.putParcelable("DOCUMENT", document);
		 
		 super.onSaveInstanceState(outState);
	}
	
	/**
	 * Opens the downloaded EPUB and launches the reader on its first spine item. Both branches
	 * then clear the foreground queue, release background downloads, and finish this activity.
	 */
	private void initiatePager(Bundle savedInstanceState) {
		// The cache path is set before the book is opened.
		EPub3.setCachePath(getCacheDir().getAbsolutePath());
		
		Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
		// The intent is started from the application context, which needs the NEW_TASK flag.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("DOCUMENT", document);
		String path = FileUtils.getCompletePath(zipPath);
		if (EPub3.isEpub3Book(path)) {
			Container container = EPub3.openBook(path);
			// The container is registered under its native pointer, and the reader receives that
			// pointer as "container_id" to find the same container.
			ContainerHolder.getInstance().put(container.getNativePtr(), container);
			intent.putExtra("container_id", container.getNativePtr());
			intent.putExtra("fromSearch", isSearchResult);
			
			org.readium.sdk.android.Package pckg = container.getDefaultPackage();
			List<SpineItem> spineItems = new ArrayList<SpineItem>();
			if (pckg != null) {
				spineItems = pckg.getSpineItems();
			}
			// The reader opens at the first spine item; the request travels as JSON in the intent
			// extra.
			final OpenPageRequest request = OpenPageRequest.fromIdref(spineItems.get(0).getIdRef());

			try {
				intent.putExtra("openPageRequestData", request.toJSON().toString());
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			} catch (JSONException e) {
				Log.e(TAG, "" + e.getMessage(), e);
			}
		} else {
			Toast.makeText(this, "Sorry, but only EPUB3 books are accepted for now...", Toast.LENGTH_LONG).show();
		}
		
		Model.getInstance().cacheMgr.clearForegroundQueue();
		Model.getInstance().blankBgDownload = false;
		
		finish();
	}

	/**
	 * Builds the EPUB download with listeners for completion, progress and errors, then submits
	 * the whole queue. The queue is not cleared here, so earlier entries such as a pending
	 * thumbnail download go out with it, and each retry appends another EPUB download.
	 */
	private void setDownloadQueue() {
		HttpDownload epubDownload = new HttpDownload(zipPath,  zipPath);
		epubDownload.subscribe("DOWNLOAD_COMPLETE", epubDownload, onZipDownloadHandler);
		epubDownload.subscribe("DOWNLOAD_PROGRESS", epubDownload, onZipDownloadingHandler);
		epubDownload.subscribe("DOWNLOAD_ERROR", epubDownload, onZipDownloadErrorHandler);
		queue.add(epubDownload);
				
		if(queue.size() > 0) {
			Model.getInstance().cacheMgr.initiateForegroundDownloads(queue);
		}
	}
	
	/**
	 * One listener for every button, dispatching on the clicked view. The animations slide 50
	 * pixels vertically over 150 ms, or stretch horizontally from the left edge (150 ms in, 250 ms
	 * out).
	 */
	private View.OnClickListener btnHandler  = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			TranslateAnimation btnUp = new TranslateAnimation(0, 0, 0, -50);
			TranslateAnimation btnDown = new TranslateAnimation(0, 0, -50, 0);
			
			ScaleAnimation btnRight = new ScaleAnimation(0, 1, 1, 1);
			ScaleAnimation btnLeft = new ScaleAnimation(1, 0, 1, 1);
			
			btnUp.setDuration(150);
			btnDown.setDuration(150);
			btnLeft.setDuration(250);
			btnRight.setDuration(150);
			
			// Leaving releases the foreground queue and the background block set in onCreate,
			// mirroring what initiatePager does.
			if (v.equals(btnBack)) {
				Model.getInstance().cacheMgr.clearForegroundQueue();
				Model.getInstance().blankBgDownload = false;
				finish();
			} else if (v.equals(btnInfo)) {
				Utils.infoDialog(document, EPubViewer.this);
			} else if (v.equals(btnLikes)) {
				Utils.likesHandler(document, v);
			} else if (v.equals(btnShare)) {
				Utils.shareHandler(document, EPubViewer.this);
			} else if (v.equals(btnReview)) {
				ReviewUtils.reviewHandler(document, EPubViewer.this, 0);
			} else if (v.equals(btnToggle)) {
				if (navBar.getVisibility() == View.VISIBLE) {
					hideButtons();
				} else {
					showButtons();
				}
			} else if (v.equals(btnRetry)) {
				
				// A retry happens only when the network is up; the button hides only when a new
				// download was queued.
				if (Helper.isNetworkAvailable()) {
					setDownloadQueue();
					btnRetry.setVisibility(View.GONE);
				} else {
					Utils.displayAlert("Download Error", "Encountered error while retrieving \nfiles. Please try again by \nclicking \"Try Again\".", EPubViewer.this);
				}
				
			} else if (v.equals(btnSettings)) {
				SettingsUtils.settingshandler(EPubViewer.this);
			} else if (v.equals(btnSearch)) {
				// Search mode slides the back button and icons away and grows the close button and
				// query field in their place.
				btnBack.setAnimation(btnUp);
				iconContainer.setAnimation(btnUp);
					
				btnSearch.setVisibility(View.GONE);
				btnBack.setVisibility(View.GONE);
				iconContainer.setVisibility(View.GONE);
				
				btnClose.setAnimation(btnRight);
				searchDocument.setAnimation(btnRight);
				
				btnClose.setVisibility(View.VISIBLE);
				searchDocument.setVisibility(View.VISIBLE);
					
			} else if (v.equals(btnClose)) {
				searchDocument.setAnimation(btnLeft);
				btnClose.setAnimation(btnLeft);
				
				searchDocument.setVisibility(View.GONE);
				btnClose.setVisibility(View.GONE);
				
				btnSearch.setVisibility(View.VISIBLE);
				
				btnBack.setAnimation(btnDown);
				btnBack.setVisibility(View.VISIBLE);
				
				if (Model.getInstance().isPublisherApp && 
						Model.getInstance().facade.getAllDocuments().size() == 1) {
					btnBack.setVisibility(View.GONE);
				}
				
				iconContainer.setAnimation(btnDown);
				iconContainer.setVisibility(View.VISIBLE);
				
			}
		}
	};
	
	 /**
	  * Only afterTextChanged has a body; it trims the text and compares it with the last stored
	  * search.
	  */
	 private TextWatcher queryEditListener = new TextWatcher() {

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }

	        @Override
	        public void afterTextChanged(Editable s) {
	            String text = s.toString().trim();
	            if (text.equals("") &&
	                    !Model.getInstance().appState.lastSearched.equals("")) {
	            }
	        }
	    };
	    
	    /**
	     * Acts only on the keyboard's search action with non-blank text, and returns true in every
	     * case so the action is always consumed.
	     */
	    private TextView.OnEditorActionListener keyBoardListener = new TextView.OnEditorActionListener() {
	       
	    	@Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if(actionId == EditorInfo.IME_ACTION_SEARCH){
	                if(!searchDocument.getText().toString().trim().isEmpty()){
	                	
	                	InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
	    				// The soft keyboard is hidden using the window token of the view that
	    				// currently has focus.
	    				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    				
	    				String query = searchDocument.getText().toString().trim();
	    					Model.getInstance().appState.lastSearched = query;
	    				
	    				 // The listener is subscribed before the request runs so that the SEARCH
	    				 // result event reaches it.
	    				 Model.getInstance().subscribe("SEARCH", onSearchResultsHandler);
	    		            
	    		            ValreliaWS zws = new ValreliaWS(Model.getInstance().SEARCHWS, "SEARCH");
	    		            // the query is user text placed inside an XML attribute
	    		            String reqXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
	    		                    "<request><operation opcode=\"READER_QUERY\"><params getrect=\"false\" text=\"" + TextUtils.htmlEncode(query)
	    		                    + "\" catid=\"" + "" + "\" docid=\"" + docId +
	    		                    "\" clientid=\"" + document.clientid + "\" readerid=\"" + 
	    		                    Model.getInstance().readerId + "\"/></operation></request>";

	    		            // The request runs on the shared thread-pool executor rather than the
	    		            // default serial executor.
	    		            zws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqXml);
	    				
	                }
	            }
	            return true;
	        }
	    };
	    
	    /**
	     * Handles one search response: it unsubscribes first, so each keyboard search gets exactly
	     * one callback.
	     */
	    private IEventListener onSearchResultsHandler = new IEventListener() {

	        @Override
	        public void onEventHandler(Object sender, EventData obj) {
	            
	        }

	        @Override
	        public void onEventHandler(EventData obj) {
	            Model.getInstance().unsubscribe("SEARCH", onSearchResultsHandler);
	            
	            WSData data = (WSData) obj;
	            // An empty response counts as a connection failure. Otherwise any Page element
	            // marks the document as opened from a search, and parse errors are only printed.
	            if (!data.responseXml.isEmpty()) {
	                
	                try{
	                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	                    factory.setNamespaceAware(true);
	                    XmlPullParser xpp = factory.newPullParser();
	                   
	                    	xpp.setInput(new StringReader(data.responseXml));
	                    
	                    int eventType = xpp.getEventType();
	                    
	                    while (eventType != XmlPullParser.END_DOCUMENT) {
	                        if (eventType == XmlPullParser.START_TAG) {
	                            if(xpp.getName().equals("Page")){
	                                isSearchResult = true;
	                            }
	                        }
	                        eventType = xpp.next();
	                    }
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            } else {
	                Utils.displayAlert("Connection Error",
	                        "Encountered error while \n connecting to server", EPubViewer.this);
	            }
	        }
	    };
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		 // In a single-document publisher app with the document stored, back returns false without
		 // calling super. In every other case it runs the back button's handler, which finishes,
		 // and then the default handling.
		 if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (Model.getInstance().isPublisherApp && 
					Model.getInstance().facade.getAllDocuments().size() == 1
					&& Model.getInstance().facade.getDocument(document.docId) != null) {
				return false;
			 }
			 btnBack.performClick(); 
		 }
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Slides the navigation bar up and hides it; the visibility check keeps a second call from
	 * replaying the animation.
	 */
	private void hideButtons()
	{
		if(navBar.getVisibility()==View.VISIBLE)
		{
			final TranslateAnimation btnUp = new TranslateAnimation(0, 0, 0, -50);
			btnUp.setDuration(150);
			navBar.setAnimation(btnUp);
			navBar.setVisibility(View.GONE);
			
		}
	}
	/**
	 * shows the buttons when the user taps on the screen
	 */
	private void showButtons() {
		// The mirror of hideButtons: it acts only when the bar is gone, sliding it down into view.
		if(navBar.getVisibility()==View.GONE) {
			final TranslateAnimation btnDown = new TranslateAnimation(0, 0, -50, 0);
			btnDown.setDuration(150);
			navBar.setAnimation(btnDown);
			navBar.setVisibility(View.VISIBLE);
			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.epub_viewer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings menu item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
