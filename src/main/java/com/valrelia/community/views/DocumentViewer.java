/*
 * Shows a document's cover thumbnail and a download screen, gets the document's PDF into the local
 * cache, pre-renders page previews, then hands the file to the MuPDF viewer activity and closes
 * itself. onCreate reads the document from the intent or saved state and queues the thumbnail
 * download if the thumbnail isn't cached. onResume either opens a cached PDF through initPdf or
 * queues the PDF through setDownloadQueue, whose completion handler also calls initPdf. initPdf
 * starts GetPagetask, which stores every page size, renders up to ten preview images and reports
 * progress through the shared Model's GET_PROGRESS event; when it ends it launches the viewer. A
 * search bar sends a query to the search web service and marks the session as a search result when
 * the reply holds a Page element.
 */
package com.valrelia.community.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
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

import com.artifex.mupdf.MuPDFCore;
import com.bralevo.activity.MuPDFActivityEx;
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
import com.valrelia.community.foundation.event.WSData;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.HttpDownload;
import com.valrelia.community.foundation.network.ValreliaWS;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Events arrive through subscriptions on the shared Model and on each HttpDownload; the handlers
 * below are fields so the same instance can be passed to both subscribe and unsubscribe.
 */
public class DocumentViewer extends BaseActivity {

	// Directory and filename
	String filepath;
	/**
	 * Relative cache path of the PDF, in the form clientid/docId/docId.pdf, set in onResume.
	 * setDownloadQueue, initPdf and GetPagetask.onPostExecute all rely on it, and
	 * FileUtils.getCompletePath turns it into a full path.
	 */
	String docId;
	MuPDFCore core;
	/**
	 * Held so onDestroy can cancel it; a cancelled task skips launching the viewer in
	 * onPostExecute.
	 */
	GetPagetask sizingTask;
	/**
	 * Downloads handed together to the cache manager. It can hold the thumbnail download from
	 * onCreate and the PDF download from setDownloadQueue.
	 */
	ArrayList<HttpDownload> queue = null;
	/**
	 * Parcelable document from the intent or saved state. refreshDocHandler may replace it with
	 * the stored copy.
	 */
	public DocumentEntity document = null;
	public RelativeLayout navBar;
	LinearLayout iconContainer;
	/**
	 * Starts from the intent or saved state and is set to true by a search reply containing a Page
	 * element. It is passed on as fromSearch when the viewer starts.
	 */
	boolean isSearchResult;
	ValreliaWS zws;

	// ui controls
	ProgressBar progress;
	TextView estTime;
	Button btnBack, btnClose, btnSearch, btnLikes, btnShare, btnInfo,
			btnReview, btnToggle, btnRetry, btnSettings;
	EditText searchDocument;
	ImageView docThumb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_document_viewer);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		navBar = (RelativeLayout) findViewById(R.id.navBarDocument);
		iconContainer = (LinearLayout) findViewById(R.id.iconContainerDoc);
		docThumb = (ImageView) findViewById(R.id.docThumbnail);

		progress = (ProgressBar) findViewById(R.id.docDownloadProgress);
		estTime = (TextView) findViewById(R.id.estTimeDocument);

		btnBack = (Button) findViewById(R.id.btnBackDocument);
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnClose = (Button) findViewById(R.id.btnCloseSearch);
		btnLikes = (Button) findViewById(R.id.btnLikesDocument);
		btnShare = (Button) findViewById(R.id.btnShareDocument);
		btnInfo = (Button) findViewById(R.id.btnInfoDocument);
		btnReview = (Button) findViewById(R.id.btnRatingsDocument);
		btnToggle = (Button) findViewById(R.id.btnToggleDocViewer);
		btnRetry = (Button) findViewById(R.id.btnRetryDoc);
		btnSettings = (Button) findViewById(R.id.btnSettingsDocument);

		searchDocument = (EditText) findViewById(R.id.textSearch);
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

		/*
		 * HIDE IF PUBLISHER APP
		 */
		if (Model.getInstance().isPublisherApp) {
			// In the publisher app likes are always hidden. With exactly one document, back is
			// hidden and settings shown in its place, since there is no list to return to.
			btnLikes.setVisibility(View.GONE);
			if (Model.getInstance().facade.getAllDocuments().size() == 1) {
				btnBack.setVisibility(View.GONE);
				btnSettings.setVisibility(View.VISIBLE);
			}
		}

		// Background cache downloads are cleared before this screen queues its own thumbnail and
		// PDF downloads.
		Model.getInstance().cacheMgr.clearBackgroundQueue();
		Model.getInstance().downloadMgr.resetCurrentObject();

		// A null bundle means a fresh launch, so the values come from the intent. Otherwise they
		// come back under the same keys that onSaveInstanceState writes.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			docId = intent.getStringExtra("docid");
			document = intent.getExtras().getParcelable("DOCUMENT");
			isSearchResult = intent.getBooleanExtra("fromSearch", false);
		} else {
			docId = savedInstanceState.getString("docid");
			document = savedInstanceState.getParcelable("DOCUMENT");
			isSearchResult = savedInstanceState.getBoolean("fromSearch");
		}

		// A value of 1 marks a favourite, so the like button shows its remove style.
		if (document.isFavourite == 1) {
			btnLikes.setBackgroundResource(R.drawable.btn_like_delete);
		}

		// A document that the local facade doesn't hold (for example one opened from outside the
		// stored list) gets neither review nor like buttons.
		if (Model.getInstance().facade.getDocument(docId) == null) {
			btnReview.setVisibility(View.GONE);
			btnLikes.setVisibility(View.GONE);
		}

		queue = new ArrayList<HttpDownload>();
		
		String thumbPath;
		if (!Model.getInstance().isPublisherApp)
			/*
			 * CREATE DOWNLOAD LINK FOR THUMBNAIL IN NON PUBLISHER APP*/
			thumbPath = document.clientid + "/" + document.docId
					+ "/ipad/Thumbnail.jpg";
		else
			/*
			 * CREATE DOWNLOAD LINK FOR THUMBNAIL IN PUBLISHER APP*/
			thumbPath = document.clientid + "/" + document.docId
					+ "/ipad/Page1-1x.jpg";
		
		// The same relative path is passed for both arguments; dstPath is later resolved with
		// FileUtils.getCompletePath to read the cached image.
		HttpDownload download = new HttpDownload(thumbPath, thumbPath);
		
		/*
		 * CHECK IF THUMBNAIL FILE IS AVAILABLE IN CACHE*/
		if (download.isCompleteFileAvailable) {
			
			/*IN CASE THUMBNAIL FILE IS PRESENT, LOAD ITS BITMAP FROM CACHE*/
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getCompletePath(download.dstPath), options);
			// decodeFile yields null when the file cannot be decoded, in which case the view keeps
			// its current image.
			if (bitmap != null)
				docThumb.setImageBitmap(bitmap);
		} else {
			
			/*
			 * SHOW LOADER IMAGE, UNTIL THUMBNAIL IS DOWNLOADED*/
			docThumb.setImageResource(R.drawable.loader_icon);
			// CENTER keeps the small loader icon unscaled; thumbDownloadHandler switches to
			// FIT_CENTER once the real image arrives.
			docThumb.setScaleType(ImageView.ScaleType.CENTER);
			download.subscribe("DOWNLOAD_COMPLETE", download,
					thumbDownloadHandler);
			// The thumbnail download only starts when setDownloadQueue passes the queue to the
			// cache manager. If the PDF is already cached, onResume never calls it and the loader
			// icon stays.
			queue.add(download);
		}
	}

	private IEventListener refreshDocHandler = new IEventListener() {
		public void onEventHandler(Object sender, EventData obj) {
		}

		public void onEventHandler(EventData obj) {
			WSData data = (WSData) obj;
			// The check below is a plain substring test on the raw response text, so any
			// occurrence of the docId characters counts as a match.
			String modDocs = data.responseXml; 	

			/*
			 * CHECK IF MODIFIED DOCUMENT, IS THE CURRENTLY OPENED DOCUMENT IN
			 * THE DOCUMENTVIEWER*/
			
			if (modDocs.contains(docId)) {

				Toast.makeText(DocumentViewer.this, "Modifying the document",
						Toast.LENGTH_LONG).show();
				
				/*
				 * UPDATE THE CURRENT DOCUMENT TO THE NEW MODIFED OR OUTDATED
				 * DOCUMENT */
				document = Model.getInstance().facade.getDocument(docId);
			}
		}
	};

	private IEventListener thumbDownloadHandler = new IEventListener() {
		public void onEventHandler(Object sender, EventData obj) {
			// Unsubscribing first makes the handler run once per download.
			HttpDownload download = (HttpDownload) sender;
			download.unsubscribe("DOWNLOAD_COMPLETE", sender,
					thumbDownloadHandler);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeFile(
					FileUtils.getCompletePath(download.dstPath), options);
			// Only a decodable file replaces the loader; otherwise the loader icon stays centered.
			if (bitmap != null) {
				docThumb.setImageBitmap(bitmap);
				docThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		}

		public void onEventHandler(EventData obj) {
		}
	};

	private IEventListener pdfDownloadCompleteHandler = new IEventListener() {
		public void onEventHandler(Object sender, EventData obj) {
			HttpDownload download = (HttpDownload) sender;
			// All three subscriptions made in setDownloadQueue are removed before initPdf runs, so
			// a finished download no longer reports progress or errors.
			download.unsubscribe("DOWNLOAD_COMPLETE", sender,
					pdfDownloadCompleteHandler);
			download.unsubscribe("DOWNLOAD_PROGRESS", sender,
					pdfDownloadProgressHandler);
			download.unsubscribe("DOWNLOAD_ERROR", sender,
					pdfDownloadErrorHandler);
			initPdf();
		}

		public void onEventHandler(EventData obj) {
		}
	};

	private IEventListener pageSizeHandler = new IEventListener() {

		public void onEventHandler(Object sender, EventData obj) {
		}

		public void onEventHandler(EventData obj) {
			// data[0] is the page index just rendered and data[1] the number of pages to render.
			// Index 0 is skipped, which also avoids dividing by zero on the final event {0, 0}
			// when the page count is zero.
			int[] data = (int[]) obj.data;
			// Integer division runs first. With 10 pages and index 3 the result is 100/10*3 = 30.
			// With 3 pages the final event {3, 3} gives 33*3 = 99, not 100.
			if (data[0] != 0)
				progress.setProgress(100 / data[1] * data[0]);
		}
	};

	private IEventListener pdfDownloadProgressHandler = new IEventListener() {
		public void onEventHandler(Object sender, EventData obj) {
			String[] progData = (String[]) obj.data;
			// progData[0] is the percent as text, progData[1] the speed text and progData[2] the
			// time remaining.
			progress.setProgress(Integer.parseInt(progData[0]));
			HttpDownload download = (HttpDownload) sender;
			// Four significant digits are always shown. For example, 2,621,440 bytes is above
			// 1048576, so it becomes 2.5 and prints as "2.500 MB". Exactly 1048576 bytes falls
			// into the KB branch as "1024 KB".
			DecimalFormat df = new DecimalFormat("@@@@");
			String totalbytes, receivedbytes;
			if (download.totalBytes > 1048576) {
				totalbytes = df.format(download.totalBytes / 1048576.0D)
						.concat(" MB");
			} else if (download.totalBytes > 1024) {
				totalbytes = df.format(download.totalBytes / 1024.0).concat(
						" KB");
			} else {
				totalbytes = df.format(download.totalBytes).concat(" Bytes");
			}
			if (download.receivedBytes > 1048576) {
				receivedbytes = df
						.format(download.receivedBytes / 1048576.0D)
						.concat(" MB");
			} else if (download.receivedBytes > 1024) {
				receivedbytes = df.format(download.receivedBytes / 1024.0D)
						.concat(" KB");
			} else {
				receivedbytes = df.format(download.receivedBytes).concat(
						" Bytes");
			}
			// The first update has no speed yet ("null"), so only the bar moves.
			if (!progData[1].equals("null"))
				estTime.setText(String.format(
						"Downloading at %s (%s of %s) Estimated time remaining is %s",
						new Object[] { progData[1], receivedbytes, totalbytes,
								progData[2] }));
		}

		public void onEventHandler(EventData obj) {
		}
	};

	private IEventListener pdfDownloadErrorHandler = new IEventListener() {
		public void onEventHandler(Object sender, EventData obj) {
			// When the network is up and the cache manager isn't already downloading, a fresh PDF
			// download is queued at once. Otherwise the user gets the alert and the Try Again
			// button.
			if ((Helper.isNetworkAvailable())
					&& (!Model.getInstance().cacheMgr.downloadInProgress)) {
				setDownloadQueue();
			} else {
				Utils.displayAlert(
						"Download Error",
						"Encountered error while retrieving \nfiles. Please try again by \nclicking \"Try Again\".",
						DocumentViewer.this);
				btnRetry.setVisibility(View.VISIBLE);
			}
		}

		public void onEventHandler(EventData obj) {
		}
	};

	private TextView.OnEditorActionListener keyBoardListener = new TextView.OnEditorActionListener() {
		// Only the search action sends a query.
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The listener returns true for every action, so all editor actions are consumed.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            	// getCurrentFocus() supplies the window token, normally the search field that
            	// raised this action.
            	InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);       
            	inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
                String query = searchDocument.getText().toString().trim();
                // The query is kept in app state so that onResume puts it back into the search
                // field.
                Model.getInstance().appState.lastSearched = query;
                // The subscription is made before the request starts so the reply cannot arrive
                // unheard; onSearchResultsHandler removes it on the first reply.
                Model.getInstance().subscribe("SEARCH", onSearchResultsHandler);
                ValreliaWS zws = new ValreliaWS(Model.getInstance().SEARCHWS, "SEARCH");
                // The query is HTML-encoded because it sits inside an XML attribute (a & b becomes
                // a &amp; b). The docId, clientid and readerId values are inserted as they are.
                String reqXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<request><operation opcode=\"READER_QUERY\">"
                        + "<params text=\""+TextUtils.htmlEncode(query)+"\" catid=\"\" docid=\""+docId+"\""
                        + " clientid=\""+document.clientid+"\" readerid=\""+Model.getInstance().readerId+"\"/></operation></request>";

                // The thread-pool executor lets this request run alongside other AsyncTasks rather
                // than waiting behind them in the serial queue.
                zws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { reqXml });
            }
            return true;
        }
	};

	private IEventListener onSearchResultsHandler = new IEventListener() {

		public void onEventHandler(Object sender, EventData obj) {
		}

		public void onEventHandler(EventData obj) {
			// Removed first, so each subscription made in keyBoardListener handles exactly one
			// reply.
			Model.getInstance().unsubscribe("SEARCH", onSearchResultsHandler);
			WSData data = (WSData) obj;
			// An empty response is treated as a failed connection.
			if (!data.responseXml.isEmpty()) {
				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(new StringReader ( data.responseXml ));
                    int eventType = xpp.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                    	if(eventType == XmlPullParser.START_TAG) {
            				 // A single Page element anywhere in the reply is enough to mark the
            				 // document as a search result; the rest of the content is not read.
            				 if (xpp.getName().equals("Page")) {
            					 isSearchResult = true;
            				 }
            			 }		
                    	eventType = xpp.next();
                    }
				} catch (Exception e) {
					// A parse error leaves isSearchResult as it was.
					e.printStackTrace();
				}
			} else {
				Utils.displayAlert("Connection Error", "Encountered error while \n connecting to server", DocumentViewer.this);
			}
		}
	};

	private View.OnClickListener btnHandler = new View.OnClickListener() {
		public void onClick(View v) {

			// The animations are built on each click. The translations move 50 pixels up or down,
			// and the scales grow the width from 0 to 1 or shrink it from 1 to 0.
			TranslateAnimation btnUp = new TranslateAnimation(0, 0, 0, -50);
			TranslateAnimation btnDown = new TranslateAnimation(0, 0, -50, 0);
			ScaleAnimation btnRight = new ScaleAnimation(0, 1, 1, 1);
			ScaleAnimation btnLeft = new ScaleAnimation(1, 0, 1, 1);

			btnUp.setDuration(150);
			btnDown.setDuration(150);
			btnLeft.setDuration(250);
			btnRight.setDuration(150);

			if (v.equals(btnBack))
				finish();
			else if (v.equals(btnInfo))
				Utils.infoDialog(document, DocumentViewer.this);
			else if (v.equals(btnLikes))
				Utils.likesHandler(document, v);
			else if (v.equals(btnShare))
				Utils.shareHandler(document, DocumentViewer.this);
			else if (v.equals(btnReview))
				ReviewUtils.reviewHandler(document, DocumentViewer.this, 0);
			else if (v.equals(btnToggle)) {

				// The nav bar slides up as it hides and slides down as it shows.
				if (navBar.getVisibility() == View.VISIBLE) {
					navBar.setAnimation(btnUp);
					navBar.setVisibility(View.GONE);
				} else {
					navBar.setAnimation(btnDown);
					navBar.setVisibility(View.VISIBLE);
				}
			}

			else if (v.equals(btnRetry)) {
				// Retry only queues the PDF again when the network is up; the button stays visible
				// until then.
				if (Helper.isNetworkAvailable()) {
					setDownloadQueue();
					btnRetry.setVisibility(View.GONE);
				} else {
					Utils.displayAlert(
							"Download Error",
							"Encountered error while retrieving \nfiles. Please try again by \nclicking \"Try Again\".",
							DocumentViewer.this);
				}

			} else if (v.equals(btnSettings)) {
				SettingsUtils.settingshandler(DocumentViewer.this);
			}

			else if (v.equals(btnSearch)) {
				// Search mode swaps the back button, search button and icon row for the close
				// button and the search field.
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
				
		// Closing search shows back again, then hides it once more in the publisher app when there
		// is only one document, the same rule onCreate applies.
		if (!Model.getInstance().isPublisherApp) {
					if (Model.getInstance().facade.getDocument(docId) != null) {
					}
				} else {
					
					/*
					 * HIDE BACK BUTTON IF PUBLISHER APP AND THERE IS ONLY ONE
					 * DOCUMENT*/
					
					if (Model.getInstance().facade.getAllDocuments().size() == 1)
						btnBack.setVisibility(View.GONE);
				}
				
				// The icon row slides back down last, restoring the bar to its state before search
				// mode.
				iconContainer.setAnimation(btnDown);
				iconContainer.setVisibility(View.VISIBLE);

			}

		}
	};

	/**
	 * Opens the PDF in MuPDFActivityEx, passing the document parcel, its title, its id, the search
	 * flag and whether to show thumbnails. SCREEN_CONTENT is the request code sent back to
	 * onActivityResult.
	 */
	public void startPDFActivity(String filePath, boolean showThumbnails) {
		try {
			Bundle bundle = new Bundle();
			bundle.putParcelable("DOCUMENT", document);
			
			Uri uri = Uri.parse(filePath);
			Intent intent = new Intent(this, MuPDFActivityEx.class);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setData(uri);
			intent.putExtra("title", document.name);
			intent.putExtra("docid", document.docId);
			intent.putExtras(bundle);
			intent.putExtra("fromSearch", isSearchResult);
			intent.putExtra("show_thumbnails", showThumbnails);
			startActivityForResult(intent, CONSTANTS.SCREEN_CONTENT);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys match the ones onCreate reads when it is given a saved bundle.
		outState.putBoolean("fromSearch", isSearchResult);
		outState.putString("docid", docId);
		outState.putParcelable("DOCUMENT", document);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so the subscription, path and load-or-download
		// choice are rebuilt each time.
		searchDocument.setText(Model.getInstance().appState.lastSearched);
		Model.getInstance().subscribe("REFRESH_DOCUMENT", refreshDocHandler);
		// The path is derived from the current document, which refreshDocHandler may have
		// replaced.
		filepath = document.clientid + "/" + document.docId + "/"
				+ document.docId + ".pdf";

		// Both branches show the progress bar: one for preview rendering, the other for the
		// download.
		if (FileUtils.isFileCached(filepath)) {
			progress.setVisibility(View.VISIBLE);
			initPdf();
		} else {
			progress.setVisibility(View.VISIBLE);
			if (Helper.isNetworkAvailable())
				setDownloadQueue();
			else {
				Utils.displayAlert(
						"Download Failed",
						"Internet connection not available. \nPlease try again by clicking \"Try Again\"",
						this);
				btnRetry.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onPause() {
		// Undoes the onResume subscription; onResume adds it again on return.
		Model.getInstance().unsubscribe("REFRESH_DOCUMENT", refreshDocHandler);
		Model.getInstance().cacheMgr.clearForegroundQueue();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Model.getInstance().cacheMgr.clearForegroundQueue();
		// Cancelling here stops onPostExecute from launching the viewer after this screen is gone.
		if (sizingTask != null) {
			sizingTask.cancel(true);
		}
		// Pairs with the subscription made in initPdf.
		Model.getInstance().unsubscribe("GET_PROGRESS", pageSizeHandler);
		super.onDestroy();
	}

	private void setDownloadQueue() {
		// Any PDF entry already in the queue with the same destination is replaced by this one
		// below.
		HttpDownload pdfdownload = new HttpDownload(filepath, filepath);

		pdfdownload.subscribe("DOWNLOAD_COMPLETE", pdfdownload,
				pdfDownloadCompleteHandler);
		pdfdownload.subscribe("DOWNLOAD_PROGRESS", pdfdownload,
				pdfDownloadProgressHandler);
		pdfdownload.subscribe("DOWNLOAD_ERROR", pdfdownload,
				pdfDownloadErrorHandler);

		// The queue can also still hold the thumbnail download added in onCreate. A PDF download
		// left in it by an earlier call is dropped, so only this one runs.
		for (int i = queue.size() - 1; i >= 0; i--)
			if (queue.get(i).dstPath.equals(filepath))
				queue.remove(i);
		// The queue may also still hold the thumbnail download, so both are handed to the cache
		// manager together.
		queue.add(pdfdownload);
		if (queue.size() > 0)
			Model.getInstance().cacheMgr.initiateForegroundDownloads(queue);
	}

	private void initPdf() {
		estTime.setText("Creating thumbnails...");
		try {
			// Opening fails with an exception when the cached file isn't a PDF the renderer can
			// read; that case is handled in the catch block.
			core = new MuPDFCore(FileUtils.getCompletePath(filepath));
			core.docId = document.docId;
			progress.setProgress(0);
			
			// At most ten pages get pre-rendered previews. A 25-page document renders 10; a 4-page
			// one renders 4.
			int pagecount = 10;
			if (document.pagecount < 10) {
				pagecount = document.pagecount;
			}
			
			sizingTask = new GetPagetask();
			// The subscription must exist before the task starts, or the early progress events are
			// lost. It is made once, however often this runs.
			Model.getInstance().unsubscribe("GET_PROGRESS", pageSizeHandler);
			Model.getInstance().subscribe("GET_PROGRESS", pageSizeHandler);
			sizingTask.execute(new Integer[] { pagecount });
		} catch (Exception e) {
			e.printStackTrace();
			// A file the renderer cannot open is removed, so Try Again downloads it anew.
			FileUtils.deleteFile(new File(FileUtils.getCompletePath(filepath)));
			Utils.displayAlert(
					"Download Error",
					"Encountered error while retrieving \nfiles. Please try again by \nclicking \"Try Again\".",
					this);
			btnRetry.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Runs off the main thread over every page of the open core: it saves each page size, renders
	 * preview files for the first params[0] pages and fires GET_PROGRESS after each one.
	 */
	public class GetPagetask extends AsyncTask<Integer, Integer, Void> {

		protected Void doInBackground(Integer... params) {
			// The loop uses the page count of the opened file; document.pagecount only capped the
			// preview count.
			int totalpg = core.countPages();

			for (int i = 0; i < totalpg; i++) {
				PointF result = core.getPageSize(i);
				// Every page's size is saved, including pages that get no preview.
				Model.getInstance().facade.savePagesize(core.docId, i, result);
				
				if (i < params[0]) {
					// Previews go into a previewcache folder next to the PDF, created on first
					// use.
					String mPath = core.getFileDirectory() + "/previewcache/";
					File mCacheDirectory = new File(mPath);
					if (!mCacheDirectory.exists())
						mCacheDirectory.mkdirs();

					// For page 3 the files are "3size1.jpg" (full width) and "3.jpg" (thumbnail).
					String mCachedBitmapFilePath = mPath + i+ "size1.jpg";
					String mCachedThumbFilePath = mPath + i + ".jpg";
					File mCachedBitmapFile = new File(mCachedBitmapFilePath);
					File mCachedThumbFile = new File(mCachedThumbFilePath);

					// ar is height over width. A 612 x 792 page gives about 1.294; on a
					// 1080-pixel-wide device dh is about 1397.6, so the preview is 1080 x 1397.
					float ar = result.y / result.x;
					float dw = Model.getInstance().deviceWidth;
					float thbHeight = getResources().getDimensionPixelSize(R.dimen.page_preview_size);
					// The thumbnail keeps the aspect ratio at the fixed preview height. A height
					// of 200 pixels with ar 1.294 gives a width of about 154.
					float thbWidth = thbHeight / ar;

					float dh = dw * ar;

					int bitmapWidth = (int) dw;
					int bitmapHeight = (int) dh;

					try {
						// The full-width preview is saved as JPEG at quality 100 and recycled
						// before the thumbnail bitmap is made, so only one bitmap is held at a
						// time.
						Bitmap preview = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
						core.drawSinglePage(i, preview, (int) dw, (int) dh);
						FileOutputStream out = new FileOutputStream(mCachedBitmapFile);
						preview.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.close();
						preview.recycle();
						// The thumbnail is saved as JPEG at quality 50.
						preview = Bitmap.createBitmap((int) thbWidth, (int) thbHeight, Bitmap.Config.ARGB_8888);
						core.drawSinglePage(i, preview, (int) thbWidth, (int) thbHeight);
						out = new FileOutputStream(mCachedThumbFile);
						preview.compress(Bitmap.CompressFormat.JPEG, 50, out);
						out.close();
						preview.recycle();
						if (mCachedBitmapFile.exists())
							System.out.println("1x exixts at" + mCachedBitmapFilePath);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// A failure removes only the full-width file; a thumbnail already written
						// stays.
						mCachedBitmapFile.delete();
					} catch (Exception e) {
						e.printStackTrace();
						mCachedBitmapFile.delete();
					}
					
					EventData progdata = new EventData();
					// Reports {index, preview count} to pageSizeHandler through the shared Model.
					progdata.data = new int[] { i, params[0] };
					Model.getInstance().fireEvent("GET_PROGRESS", progdata);
				}
			}
			EventData progdata = new EventData();
			// The closing event reports the count as done, pushing the bar to its end value.
			progdata.data = new int[] { params[0], params[0] };
			Model.getInstance().fireEvent("GET_PROGRESS", progdata);
			return null;
		}

		protected void onProgressUpdate(Integer... values) {
		}

		protected void onPostExecute(Void result) {
			// Unless onDestroy cancelled the task, the viewer opens with thumbnails and this
			// screen closes, so back from the viewer does not return here.
			if (!isCancelled()) {
				startPDFActivity(FileUtils.getCompletePath(filepath), true);
				DocumentViewer.this.finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In the publisher app with only one document, which the facade holds, the key returns
			// false before performClick and the superclass call, so neither finish nor the default
			// handling runs here.
			if (Model.getInstance().isPublisherApp) {
				if ((Model.getInstance().facade.getAllDocuments().size() == 1)
						&& (Model.getInstance().facade
								.getDocument(document.docId) != null))
					return false;
			}

			// Otherwise back goes through the same path as the on-screen back button, which calls
			// finish.
			btnBack.performClick();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.document_view, menu);
		return true;
	}
}
