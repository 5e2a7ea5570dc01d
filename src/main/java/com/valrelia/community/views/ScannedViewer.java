/*
 * Shows a web page for a document in a WebView, with a title bar, a back button, a like toggle and
 * a button that slides the nav bar in and out. The WVClient intercepts QR and document links: it
 * opens the linked document if it is stored locally, or requests it through DocumentsWS and opens
 * it when the GETDOCUMENT event arrives. After each page load, it updates the title and, for
 * stored documents, writes a thumbnail of at most 150 pixels per side. The document from the
 * intent is shared by the like button and the page-load code.
 */
package com.valrelia.community.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelia.community.R;
import com.valrelia.community.foundation.Helper;
import com.valrelia.community.foundation.Utils;
import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.event.IEventListener;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.DocumentsWS;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public class ScannedViewer extends BaseActivity
{
	LinearLayout navBar;
	TextView title;
	Button btnBack;
	Button btnLikes;
	Button btnToggle;
	WebView webView;
	/**
	 * Set from the last intercepted QR or document link; onDocumentHandler reads it when the fetch
	 * reply arrives.
	 */
	String AnnotationDocId;

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_scanned_viewer);
		navBar = (LinearLayout)findViewById(R.id.navBarScanned);
		title = (TextView)findViewById(R.id.titleScannedView);
		btnBack = (Button)findViewById(R.id.btnBackScanned);
		btnLikes = (Button)findViewById(R.id.btnLikesScanned);
		btnToggle = (Button)findViewById(R.id.btnToggleScanned);

		btnBack.setOnClickListener(btnHandler);
		btnLikes.setOnClickListener(btnHandler);
		btnToggle.setOnClickListener(btnHandler);
		webView = (WebView) findViewById(R.id.ScannedView);
		Intent intent = getIntent();
		// The docid extra is used twice: as the id looked up in the local store and as the URL
		// loaded into the web view.
		String docId = intent.getStringExtra("docid");
		// The DOCUMENT parcelable gives the starting title, and its isFavourite value chooses the
		// like button image.
		document = intent.getExtras().getParcelable("DOCUMENT");
		title.setText(document.name);
		if(document.isFavourite == 1)
		{
			btnLikes.setBackgroundResource(R.drawable.btn_like_delete);
		}
		{
			// The like button is hidden when no stored document exists for docid.
			DocumentEntity d = Model.getInstance().facade.getDocument(docId);
			if (d == null)
				btnLikes.setVisibility(View.GONE);
		}
		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		// Caching is disabled so each load fetches the page again; file access is off, while
		// JavaScript and DOM storage are on.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setAppCacheEnabled(false);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setAllowFileAccess(false);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true); 
        webSettings.setBuiltInZoomControls(true); 
        webSettings.setDomStorageEnabled(true);
        webSettings.setDisplayZoomControls(false);

		webView.setWebChromeClient(new WebChromeClient());
		// Setting web view client object
		webView.setWebViewClient(new WVClient());
		webView.loadUrl(docId);

	}
	private void hideButtons() {
		// Acts only when the bar is VISIBLE; the slide animation is attached before the bar is set
		// to GONE.
		if(navBar.getVisibility() == View.VISIBLE){
		Animation bottomDown = AnimationUtils.loadAnimation(this,R.anim.slide_up);
			navBar.setAnimation(bottomDown);
			navBar.setVisibility(View.GONE);
		}
		
	}
 
	private void showButtons() {
		// Acts only when the bar is GONE, so a bar that is INVISIBLE stays as it is.
		if(navBar.getVisibility() == View.GONE){
		Animation bottomUp = AnimationUtils.loadAnimation(this,R.anim.slide_down_from_top );
	
			navBar.setAnimation(bottomUp);
			navBar.setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back goes back in the page's history, or closes the viewer when there is none.
			btnBack.performClick();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.scanned_viewer, menu);
		return true;
	}
	
	DocumentEntity document;
	
	/**
	 * Intercepts QR and document links so they open as content, shows load errors, and after each
	 * page load updates the title and saves a thumbnail.
	 */
	public class WVClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			System.err.println(url);
			// Matching is by substring, so any URL that contains document.php matches;
			// Helper.parseQRcode supplies the docID entry.
			if (url.contains("qr.php") || url.contains("document.php"))
			{
				HashMap<String, String> parsedQR = Helper.parseQRcode(url);
				AnnotationDocId = parsedQR.get("docID");
				DocumentEntity newDoc = Model.getInstance().facade.getDocument(AnnotationDocId);
				if (newDoc != null)
				{
					Helper.launchContentViewer(ScannedViewer.this, newDoc, false);
				}
				else
				{
					// Subscribes before the request runs so the GETDOCUMENT reply finds the
					// handler; the link itself is sent base64-encoded together with the reader's
					// email and share=1.
					Model.getInstance().subscribe("GETDOCUMENT", onDocumentHandler);
					DocumentsWS dws = new DocumentsWS(Model.getInstance().ZOOMIFIERWS, "GETDOCUMENT");
					String  reqXml = "<request>" +
										"<operation opcode=\"GET_LINKED_DOCUMENT\">" +
											"<params linkvalue=\"" + Utils.base64Encode(url) + "\" reader=\"" + Model.getInstance().readerEmail + "\" share=\"1\"/>" +
										"</operation>" +
									"</request>";
					dws.execute (reqXml);
					System.err.println(reqXml);
				}
				// Returning true keeps the web view on the current page for matched links; all
				// other links load normally.
				return true;
			}
			else
			{
				return false;
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl)
		{
			// Every reported load error shows the same generic alert.
			Utils.displayAlert("Error","Page Not Found",ScannedViewer.this);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			
			// When the title text equals an empty string, this is not the publisher app and the
			// document is stored, the page's title becomes the document's name and is saved.
			if(title.getText().equals("") && !Model.getInstance().isPublisherApp)
			{
				DocumentEntity doc = Model.getInstance().facade.getDocument(document.docId);
				if (doc != null)
				{
					document.name = view.getTitle();
					Model.getInstance().facade.saveDocument(document);
				}
			}
			
			title.setText(view.getTitle());
			// The thumbnail is written only for documents found in the local store.
			if (Model.getInstance().facade.getDocument(document.docId) != null)
			{
				// The file ends up at the app files directory under
				// Scanned/docId/ipad/Thumbnail.jpg and overwrites any earlier thumbnail.
				String filePath = "/Scanned/" + document.docId + "/ipad/";
				
				// Measuring with unspecified specs gives the content's natural size; a result of
				// zero or less falls back to 100 pixels.
				view.measure(
				    View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
				    View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
				);
				
				int width;
				if(view.getMeasuredWidth() <= 0.0)
				{
				          width = 100;
				}
				else
				{
				    	 width = view.getMeasuredWidth();
				}
				int height;
				if(view.getMeasuredHeight() <= 0.0)
				{
				          height = 100;
				}
				else
				{
				    	 height = view.getMeasuredHeight();
				}
				
				// The smaller ratio keeps the aspect ratio within a 150-pixel box: for example,
				// 1080x1920 gives min(0.139, 0.078) = 0.078125, so the thumbnail is 84x150, while
				// the 100x100 fallback scales up to 150x150.
				float scaleWidth = 150 / (float)width;
				float scaleHeight = 150 / (float)height;
				float scale = Math.min(scaleWidth, scaleHeight);
				int scaledWidth = (int) (width * scale);
				int scaledHeight = (int) (height * scale);
				
				// The view is laid out at the measured size and then drawn into a full-size ARGB
				// bitmap, which is scaled down afterwards.
				view.layout(0, 0, width, height);
				view.setDrawingCacheEnabled(true);
				view.buildDrawingCache();
				Bitmap bm = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);

				Canvas bigcanvas = new Canvas(bm);
				Paint paint = new Paint();

				int iHeight = bm.getHeight();
				bigcanvas.drawBitmap(bm, 0, iHeight, paint);
				
				view.draw(bigcanvas);
				
				Bitmap scaled = Bitmap.createScaledBitmap(bm, scaledWidth, scaledHeight, true);

				if(scaled!=null){
					try
					{
						File dir = new File(ScannedViewer.this.getFilesDir(), filePath);
						dir.mkdirs();
						File file = new File(dir, "Thumbnail.jpg");
						
						FileOutputStream fOut = new FileOutputStream(file);

						// The JPEG is written at quality 100, and both bitmaps are recycled only
						// after the write succeeds.
						scaled.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
						fOut.flush();
						fOut.close();
						
						bm.recycle();
						scaled.recycle();
					}
					catch (Exception e)
					{
				    	e.printStackTrace();
				   	}
				}
			}
		}
	}


	private View.OnClickListener btnHandler = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// One listener serves all three buttons, so the clicked view is compared against each
			// field.
			if(v.equals(btnBack))
			{
				if (webView.canGoBack())
					webView.goBack();
				else
					finish();
			}
			else if(v.equals(btnLikes))
			{
				// isFavourite switches between 0 and 1 and is saved on each click; any other value
				// leaves both the document and the button unchanged.
				switch (document.isFavourite)
				{
					case 0:
						document.isFavourite = 1;
						Model.getInstance().facade.saveDocument(document);
						btnLikes.setBackgroundResource(R.drawable.btn_like_delete);
						break;
					case 1:
						document.isFavourite = 0;
						Model.getInstance().facade.saveDocument(document);
						btnLikes.setBackgroundResource(R.drawable.btn_like_add);
						break;
				}	
			}
			else if(v.equals(btnToggle))
			{
				if(navBar.getVisibility() ==  View.VISIBLE)
				{
					ScannedViewer.this.hideButtons();
				}
				else
				{
					ScannedViewer.this.showButtons();
				}
			}
		}
	};
	
	private IEventListener onDocumentHandler = new IEventListener()
	{
		@Override
		public void onEventHandler(Object sender, EventData obj)
		{
		}

		@Override
		public void onEventHandler(EventData obj)
		{
			// Removes itself first so that one reply opens one viewer, then reads the document
			// again by the id from the last intercepted link and passes it to launchContentViewer.
			Model.getInstance().unsubscribe("GETDOCUMENT", onDocumentHandler);
	    	final DocumentEntity newDoc = Model.getInstance().facade.getDocument(AnnotationDocId);

			Helper.launchContentViewer(ScannedViewer.this, newDoc, false);
		}
	};
}
