/*
 * Shows a document either as a live web page or as an HTML5 package that is downloaded as a zip,
 * unpacked and loaded from local storage. onCreate picks the path from the document's contenttype.
 * For WEBPAGE it loads the URL extra directly. Otherwise it records the view, queues a foreground
 * download if the zip is not yet complete, and on DOWNLOAD_COMPLETE unpacks it and loads
 * index.html. The WebView client catches qr.php and document.php links and opens the linked
 * document locally or asks the web service, whose reply arrives in onDocumentHandler. startTime,
 * set when loading starts, lets the back button report the seconds spent before finishing.
 */
package com.valrelia.community.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class HTMLViewer extends BaseActivity {

	/**
	 * Zip download for HTML5 documents; stays null on the WEBPAGE path.
	 */
	HttpDownload download;
	/**
	 * Relative paths resolved through FileUtils.getCompletePath; for clientid "c1" and docId "d9"
	 * they are "c1/d9/" and "c1/d9/d9.zip".
	 */
	String zipPath, unzipFolder;
	RelativeLayout navBar;
	Button btnBack, btnLikes, btnShare, btnInfo, btnReview, btnSettings, btnToggle;
	WebView webView;
	ProgressBar progress, progressBarWebpage;
	TextView estTime;
	/**
	 * docID parsed from the most recently intercepted document link.
	 */
	String AnnotationDocId;
	DocumentEntity document;
	/**
	 * Taken from System.nanoTime() when loading begins and used by the back handler to measure
	 * reading time.
	 */
	long startTime;
	/**
	 * Passed to Helper.getSearchTags on every tracked event so each event records whether the
	 * document was opened from search.
	 */
	boolean isSearchResult;
	private static final String TAG = "HTMLViewer";
	
	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_html_viewer);

		navBar = (RelativeLayout) findViewById(R.id.navBarHTML5);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnLikes = (Button) findViewById(R.id.btnLikes);
		btnShare = (Button) findViewById(R.id.btnShare);
		btnInfo = (Button) findViewById(R.id.btnInfo);
		btnReview = (Button) findViewById(R.id.btnRatings);
		btnSettings = (Button) findViewById(R.id.btnSettings);
		btnToggle = (Button) findViewById(R.id.btnToggleHTML5);

		btnBack.setOnClickListener(btnHandler);
		btnInfo.setOnClickListener(btnHandler);
		btnLikes.setOnClickListener(btnHandler);
		btnShare.setOnClickListener(btnHandler);
		btnReview.setOnClickListener(btnHandler);
		btnSettings.setOnClickListener(btnHandler);
		btnToggle.setOnClickListener(btnHandler);

		webView = (WebView) findViewById(R.id.html5View);
		progress = (ProgressBar) findViewById(R.id.progressDownloadHTML5);
		progressBarWebpage = (ProgressBar) findViewById(R.id.progressWebpage);
		estTime = (TextView) findViewById(R.id.estTimeHTML5);

		// In the publisher app, likes are hidden; with only one stored document, back is replaced
		// by settings, which matches the back-key case in onKeyDown.
		if(Model.getInstance().isPublisherApp) {
			btnLikes.setVisibility(View.GONE);
			if(Model.getInstance().facade.getAllDocuments().size() == 1) {
				btnBack.setVisibility(View.GONE);
				btnSettings.setVisibility(View.VISIBLE);
			}
		}

		Intent intent = getIntent();
		String docId = intent.getStringExtra("docid");
		// The document is dereferenced without a null check below, so the DOCUMENT parcelable
		// extra must be supplied.
		document = intent.getExtras().getParcelable( "DOCUMENT" );
		isSearchResult = intent.getBooleanExtra("fromSearch", false);

			 // Web pages load the URL extra, not a field of the document, and are tracked as
			 // EVENT_WEBPAGE_VIEWED.
			 if(document.contenttype.equals("WEBPAGE")){
				 Log.d("Content Type html,", "document.contenttype:"+document.contenttype+"document.weburl:"+intent.getStringExtra("URL"));
				 startTime = System.nanoTime();
				 loadWebViewithURl(intent.getStringExtra("URL"));
				 Model.getInstance().eventTracker.track(CONSTANTS.EVENT_WEBPAGE_VIEWED, "WEBPAGE", docId, Model.getInstance().readerId, docId, "0", "", "", Helper.getSearchTags(isSearchResult),"0", document.clientid);
						 
			 }else{
					unzipFolder = document.clientid + "/" + document.docId + "/";
					 zipPath = unzipFolder + document.docId + ".zip";

					 ArrayList<HttpDownload> queue = new ArrayList<HttpDownload>();
					 // The same relative zip path is passed as both arguments.
					 download = new HttpDownload(zipPath, zipPath);
					startTime = System.nanoTime();

					// Only documents already in the local store get lastviewedon refreshed;
					// copying stored.downloaded keeps saving the intent's copy from overwriting
					// the stored download state.
					DocumentEntity stored = Model.getInstance().facade.getDocument(docId);
					if (stored != null) {
						SimpleDateFormat s = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);
						Date date = new Date();
						String timeStamp = s.format(date);
						document.lastviewedon = timeStamp;
						document.downloaded = stored.downloaded;
						Model.getInstance().facade.saveDocument(document);
					}

					// Background caching is cleared and the download manager reset before this
					// document's download is queued.
					Model.getInstance().cacheMgr.clearBackgroundQueue();
					Model.getInstance().downloadMgr.resetCurrentObject();

					// Both handlers are attached before the download is handed to
					// initiateForegroundDownloads below, and the progress views stay visible until
					// the complete handler hides them.
					if (!download.isCompleteFileAvailable) {
						download.subscribe("DOWNLOAD_COMPLETE", download, onZipDownloadHandler);
						download.subscribe("DOWNLOAD_PROGRESS", download, onZipDownloadingHandler);
						queue.add(download);
						progress.setVisibility(View.VISIBLE);
						estTime.setVisibility(View.VISIBLE);
					} else {
						// With the zip already complete, unpacking happens only when index.html is
						// missing, so an earlier unpacked package is reused.
						if (!FileUtils.doesFileExist(FileUtils.getCompletePath(unzipFolder + "index.html")))
							unzip();

						loadWebView();
					}

					// The queue holds at most this one download; it is empty when the zip was
					// already complete.
					if (queue.size() > 0) {
						Model.getInstance().cacheMgr.initiateForegroundDownloads(queue);
					} else {
						System.err.println("Download complete");
					}
					Model.getInstance().eventTracker.track(CONSTANTS.EVENT_HTML5_VIEWED, "HTML5", docId, Model.getInstance().readerId, docId, "0", "", "", Helper.getSearchTags(isSearchResult),"0", document.clientid);
			 }



			// A favourite document shows the remove-like background.
			if(document.isFavourite == 1)
				btnLikes.setBackgroundResource(R.drawable.btn_like_delete);

			// Documents not in the local store cannot be reviewed or liked, so both buttons are
			// hidden.
			if (Model.getInstance().facade.getDocument(docId) == null) {
				btnReview.setVisibility(View.GONE);
				btnLikes.setVisibility(View.GONE);
			}


	}

	/**
	 * Unpacks the zip into unzipFolder; an IOException is shown as an alert instead of being
	 * thrown.
	 */
	private void unzip() {
		String zipFile = FileUtils.getCompletePath(zipPath);
		String unzipLocation = FileUtils.getCompletePath(unzipFolder);
		System.err.println(unzipLocation);
		try {
			Helper.unpack(zipFile, unzipLocation);
		} catch (IOException e) {
			e.printStackTrace();
			Utils.displayAlert("Error", "Encountered error while opening \nthe downloaded files", this);
		}
	}

	/**
	 * Configures the WebView for the unpacked package; file access is enabled because the page is
	 * loaded from a file URL.
	 */
	private void loadWebView() {

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setAppCacheEnabled(false);

		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setAllowFileAccess(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDisplayZoomControls(false);
		
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WVClient());

		String url = "file:///" + FileUtils.getCompletePath(unzipFolder + "index.html");
			webView.loadUrl(url);
	}
	
	/**
	 * Same settings as loadWebView, but file access, including from file URLs, is turned off for a
	 * remote page.
	 */
	private void loadWebViewithURl(String webViewUrl) {

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setAppCacheEnabled(false);

		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setAllowFileAccess(false);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDisplayZoomControls(false);
		
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WVClient());
		webView.loadUrl(webViewUrl);
	}


	/**
	 * One listener serves every navigation button and dispatches by comparing the clicked view
	 * with each field.
	 */
	private View.OnClickListener btnHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v.equals(btnBack)) {
				long currentTime = System.nanoTime();
				// Integer division turns nanoseconds into whole seconds, e.g. 95,500,000,000 ns
				// gives 95.
				long timeSpent = (currentTime - startTime) / 1000000000;
				Model.getInstance().eventTracker.track(CONSTANTS.EVENT_DOCUMENT_READ, document.contenttype, document.docId, Model.getInstance().readerId, document.docId, "0", "", "", Helper.getSearchTags(isSearchResult), String.valueOf(timeSpent),document.clientid);
				// Pending foreground downloads are cleared before the activity finishes.
				Model.getInstance().cacheMgr.clearForegroundQueue();
				finish();
			} else if (v.equals(btnToggle)) {
				// Toggles the nav bar with a slide animation in the matching direction.
				if (navBar.getVisibility() == View.VISIBLE) {
					navBar.setAnimation(AnimationUtils.loadAnimation(HTMLViewer.this, R.anim.slide_up));
					navBar.setVisibility(View.GONE);
				} else {
					navBar.setAnimation(AnimationUtils.loadAnimation(HTMLViewer.this, R.anim.slide_down_from_top));
					navBar.setVisibility(View.VISIBLE);
				}
			} else if (v.equals(btnInfo)) {
				Utils.infoDialog(document, HTMLViewer.this);
			} else if (v.equals(btnLikes)) {
				Utils.likesHandler(document, v);
			} else if (v.equals(btnShare)) {
				Utils.shareHandler(document, HTMLViewer.this);
			} else if (v.equals(btnReview)) {
				ReviewUtils.reviewHandler(document, HTMLViewer.this, 0);
			} else if (v.equals(btnSettings)) {
				SettingsUtils.settingshandler(HTMLViewer.this);
			}
		}
	};
	/**
	 * Only the sender-carrying overload does work; it removes both listeners, unpacks, loads the
	 * page and hides the progress views.
	 */
	private IEventListener onZipDownloadHandler = new IEventListener() {

		@Override
		public void onEventHandler(EventData obj) {
		}

		@Override
		public void onEventHandler(Object sender, EventData obj) {
			HttpDownload download = (HttpDownload) sender;
			download.unsubscribe("DOWNLOAD_COMPLETE", download, onZipDownloadHandler);
			download.unsubscribe("DOWNLOAD_PROGRESS", download, onZipDownloadingHandler);
			System.err.println("Download complete");
			unzip();
			loadWebView();
			progress.setVisibility(View.GONE);
			estTime.setVisibility(View.GONE);
		}

	};

	/**
	 * Per the format string, progData[0] is parsed as the integer progress value, progData[1] is
	 * shown as the rate and progData[2] as the remaining time.
	 */
	private IEventListener onZipDownloadingHandler = new IEventListener() {
		public void onEventHandler(EventData obj) {
		}

		public void onEventHandler(Object sender, EventData obj) {
			String[] progData = (String[]) obj.data;
			progress.setProgress(Integer.parseInt(progData[0]));
			HttpDownload download = (HttpDownload) sender;

			// "@@@@" forces four significant digits: 5,242,880 bytes gives "5.000 MB" and 1,536
			// gives "1.500 KB". The thresholds are strict, so exactly 1024 prints as "1024 Bytes".
			DecimalFormat df = new DecimalFormat("@@@@");
			String totalbytes, receivedbytes;

			if (download.totalBytes > 1048576) {
				totalbytes = df.format(download.totalBytes / 1048576.00).concat(" MB");
			} else if (download.totalBytes > 1024) {
				totalbytes = df.format(download.totalBytes / 1024.00).concat(" KB");
			} else {
				totalbytes = df.format(download.totalBytes).concat(" Bytes");
			}

			if (download.receivedBytes > 1048576) {
				receivedbytes = df.format(download.receivedBytes / 1048576.00).concat(" MB");
			} else if (download.receivedBytes > 1024) {
				receivedbytes = df.format(download.receivedBytes / 1024.00).concat(" KB");
			} else {
				receivedbytes = df.format(download.receivedBytes).concat(" Bytes");
			}

			estTime.setText(String.format("Downloading at %s (%s of %s) Estimated time remaining is %s", progData[1], receivedbytes, totalbytes, progData[2]));
		}
	};

	/**
	 * Intercepts in-app document links and drives the page-loading progress bar.
	 */
	public class WVClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			System.err.println(url);
			
			boolean shouldOverride = false;
			
			// Document links are opened in the app instead of the web view
			if (url.contains("qr.php") || url.contains("document.php")) {
				// A locally stored target opens at once; otherwise the URL is remembered and a
				// GET_LINKED_DOCUMENT request carrying the base64 URL and reader email is sent,
				// with the reply handled by onDocumentHandler.
				HashMap<String, String> parsedQR = Helper.parseQRcode(url);
				AnnotationDocId = parsedQR.get("docID");
				DocumentEntity newDoc = Model.getInstance().facade.getDocument(AnnotationDocId);
				
				if(newDoc != null) {
					Helper.launchContentViewer(HTMLViewer.this, newDoc, false);
				} else {
					Model.getInstance().lastValreliaURL = url;
					Model.getInstance().subscribe("GETDOCUMENT", onDocumentHandler);
					ValreliaWS zws = new ValreliaWS(Model.getInstance().ZOOMIFIERWS, "GETDOCUMENT");
					String reqXml = "<request><operation opcode=\"GET_LINKED_DOCUMENT\"><params linkvalue=\"" + Utils.base64Encode(url) + "\" reader=\"" + Model.getInstance().readerEmail + "\" share=\"1\"/></operation></request>";
					zws.execute(reqXml);
					
					System.err.println(reqXml);
				}
				
				// Returning true stops the WebView from navigating to document links; all other
				// URLs load normally.
				shouldOverride = true;
			}

			return shouldOverride;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Shown at the start of every page load and hidden in onPageFinished.
			progressBarWebpage.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.d(TAG, "onPageFinished");
			progressBarWebpage.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Only the single-argument overload does work. It unsubscribes first so one response is
	 * handled once. An empty responseXml is treated as a connection failure.
	 */
	private IEventListener onDocumentHandler = new IEventListener() {

		@Override
		public void onEventHandler(Object sender, EventData obj) {
			
		}

		@Override
		public void onEventHandler(EventData obj) {
			WSData data = (WSData) obj;
			Model.getInstance().unsubscribe("GETDOCUMENT", onDocumentHandler);
			if(!data.responseXml.isEmpty())
				Utils.parseAndLaunchContent(data, HTMLViewer.this);
			else
				Utils.displayAlert("Connection Error", "Encountered error while \n connecting to server", HTMLViewer.this);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In the publisher app with a single stored document, back returns false without calling
		// super, so both the back-button path and the default handling are skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (Model.getInstance().isPublisherApp)
				if (Model.getInstance().facade.getAllDocuments().size() == 1 && Model.getInstance().facade.getDocument(document.docId) != null)
					return false;

			// Otherwise back goes through the button handler, which tracks reading time and
			// finishes, before the superclass also handles the key.
			btnBack.performClick();
		}

		return super.onKeyDown(keyCode, event);
	}
}
