/*
 * Shows a linked web address inside the app's WebView and handles links that point back to
 * platform documents. Plain links load in place, while a URL containing qr.php or document.php
 * opens the local document if it is already stored, or asks the web service for it and opens the
 * reply in onDocumentHandler. The buttons drive back, forward, reload/stop, external-browser and
 * close, and they share mUrl and isLoaded with the WebViewClient callbacks that update the reload
 * icon. The host activity must implement LinkedDialogListener to be told when the view is closed.
 */
package com.valrelia.community.views.documentview;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.valrelia.community.R;
import com.valrelia.community.foundation.Helper;
import com.valrelia.community.foundation.Utils;
import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.event.IEventListener;
import com.valrelia.community.foundation.event.WSData;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.ValreliaWS;

import java.util.List;

public class LinkedHttpViewFragment extends Fragment implements View.OnClickListener {

  /**
   * Loaded just before the WebView is torn down, so the linked page is replaced by an empty local
   * page first.
   */
  private static final String READER_SKELETON = "file:///android_asset/empty.html";
  
  /**
   * Address of the page being shown; set in onCreate and overwritten by onPageStarted and by
   * in-place navigations. It is compared in onPageFinished and opened by the browser button.
   */
  String mUrl;
  WebView webview;
  Button btnFinish, btnPrev, btnNext, btnRefresh, btnBrowser;
  
  /**
   * True while the reload icon is shown and false while the stop icon is shown; the refresh button
   * uses it to choose between reload and stop.
   */
  boolean isLoaded = false;
  
  /**
   * onClick casts the host activity to this type, so an activity that does not implement it throws
   * on close.
   */
  public interface LinkedDialogListener {
    void onFinishLinkedDialog();
  }
  
  public static LinkedHttpViewFragment newInstance(String url) {
       
    LinkedHttpViewFragment f = new LinkedHttpViewFragment();
    Bundle args = new Bundle();
    
    // Stored under the "url" key that onCreate reads, so the fragment must be built through this
    // factory; a missing url makes the matches call throw.
    args.putString("url", url);
    f.setArguments(args);
     
    return f;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
      
      super.onCreate(savedInstanceState);
      
      mUrl = getArguments().getString("url");
      if(!mUrl.matches("^\\w+?://.*")) {
        mUrl = "http://"+mUrl;
      }
  }
  

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      
       View view = inflater.inflate(R.layout.frag_linkedhttpview, container, false);
       
      
       this.btnFinish = (Button) view.findViewById(R.id.btnBackLinkedhttpview);
       this.btnPrev = (Button) view.findViewById(R.id.btnPrevLinkedhttpview);
       this.btnNext = (Button) view.findViewById(R.id.btnNextLinkedhttpview);
       this.btnRefresh = (Button) view.findViewById(R.id.btnRefreshLinkedhttpview);
       this.btnBrowser = (Button) view.findViewById(R.id.btnPopUpLinkedhttpview);
       
       this.btnFinish.setOnClickListener(this);
       this.btnPrev.setOnClickListener(this);
       this.btnNext.setOnClickListener(this);
       this.btnRefresh.setOnClickListener(this);
       this.btnBrowser.setOnClickListener(this);
       
       this.webview = (WebView)view.findViewById(R.id.webViewLinkedhttpview);
        
       WebSettings webSettings = this.webview.getSettings();
      
       // JavaScript and DOM storage are on and caching is off; wide-viewport plus overview mode
       // fit the page to the screen width, and zoom gestures stay enabled.
       webSettings.setJavaScriptEnabled(true);
       webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
       webSettings.setAppCacheEnabled(false);
       webSettings.setPluginState(WebSettings.PluginState.ON);
       webSettings.setAllowFileAccess(true);
       webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
       webSettings.setLoadWithOverviewMode(true);
       webSettings.setUseWideViewPort(true);
       webSettings.setSupportZoom(true);
       webSettings.setBuiltInZoomControls(true); //to enable zoom gestures and the zoom control
       webSettings.setDomStorageEnabled(true);
       webSettings.setDisplayZoomControls(false);  //to remove the zoom control
       
       this.webview.setWebChromeClient(new WebChromeClient());
       
       // Without this client, link clicks would leave the app, and the document interception and
       // button-state updates below would not run.
       this.webview.setWebViewClient(new WVClient());
       
       this.webview.loadUrl(mUrl);
       
       return view;
  }

  
  /**
   * Intercepts link clicks and tracks page start and finish to keep mUrl, isLoaded and the
   * navigation buttons in step.
   */
  public class WVClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)  {
      System.err.println(url);
      
      // Document links never load in the WebView; this branch always returns true.
      if(url.contains("qr.php") || url.contains("document.php")) 
      {
        // The docID parameter is looked up in local storage first, so an already stored document
        // opens without a network request.
        String AnnotationDocId = Helper.parseQRcode(url).get("docID");
        DocumentEntity newDoc = Model.getInstance().facade.getDocument(AnnotationDocId);
        if (newDoc != null) 
        {
          Helper.launchContentViewer(getActivity(), newDoc, false);
          return true;
        }
        
        Model.getInstance().lastValreliaURL = url;
        // Subscribes before execute so the handler is registered before the service can answer;
        // onDocumentHandler removes itself on its first event.
        Model.getInstance().subscribe("GETDOCUMENT", onDocumentHandler); //Event registered
        
        ValreliaWS zws = new ValreliaWS(Model.getInstance().ZOOMIFIERWS, "GETDOCUMENT");
        
        // The clicked URL is sent base64-encoded as linkvalue, together with the reader's email.
        String reqXml = "<request><operation opcode=\"GET_LINKED_DOCUMENT\"><params linkvalue=\""+Utils.base64Encode(url)+"\" reader=\""+Model.getInstance().readerEmail+"\" share=\"1\"/></operation></request>";
        zws.execute(new String[] { reqXml });
        
        System.err.println(reqXml);
        return true;
      }
      else
      {
        // A fresh in-place navigation shows the stop icon and marks the page as loading. Back is
        // enabled because there is now a page to return to. Forward is disabled because the new
        // page becomes the newest history entry.
        mUrl = url;
          
        btnRefresh.setBackgroundResource(R.drawable.ic_btn_stop_load);
        
        isLoaded = false;
        btnPrev.setEnabled(true); 
        btnNext.setEnabled(false);
        return false;
      }
      
    }    
    
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      Utils.displayAlert("Error", "Page Not Found", getActivity());
      super.onReceivedError(view, errorCode, description, failingUrl);
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      super.onPageStarted(view, url, favicon);
      
      // Recording the started URL lets onPageFinished ignore the finish of any page that was
      // superseded by a later start.
      mUrl = url;
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      
      // Only the finish of the most recently started URL restores the reload icon; a stale finish
      // for an older URL leaves the stop icon showing.
      if(url.equals(mUrl)) {
        LinkedHttpViewFragment.this.btnRefresh.setBackgroundResource(R.drawable.ic_btn_reload);
        isLoaded = true;
      }
    }
  }

  public void onClick(View v) {
    // Close order: load the blank page, detach the WebView from its parent, clear it and destroy
    // it, then notify the host. After this the WebView must not be used again.
    if(v.equals(this.btnFinish)) {
      webview.loadUrl(READER_SKELETON);
      
      ((ViewGroup)webview.getParent()).removeView(webview);
      webview.removeAllViews();
      webview.clearCache(true);
      webview.clearHistory();
      webview.destroy();

      ((LinkedDialogListener)getActivity()).onFinishLinkedDialog();
    }
    else if(v.equals(this.btnPrev)) {
      
      // Any load in progress is stopped before stepping back.
      webview.stopLoading();
      
      if(webview.canGoBack()) {
        
        webview.goBack();
        btnRefresh.setBackgroundResource(R.drawable.ic_btn_stop_load);
        
        isLoaded = false;
        
        // Forward becomes possible after stepping back; back is disabled once no older entry
        // remains.
        btnNext.setEnabled(true);
        if( !webview.canGoBack() ) {
          btnPrev.setEnabled(false);
        }
      }
    }
    else if(v.equals(this.btnNext)) { 
      webview.stopLoading();
      if(webview.canGoForward() ) {
        
        webview.goForward();
        btnRefresh.setBackgroundResource(R.drawable.ic_btn_stop_load);
        isLoaded = false;
        
        // This mirrors the back button: back is re-enabled and forward is disabled at the newest
        // entry.
        btnPrev.setEnabled(true);
        if( !webview.canGoForward() ) {
          btnNext.setEnabled(false);
        }
      }
    }
    else if(v.equals(this.btnRefresh)) {
      
      webview.stopLoading();
      
      // A single button toggles: if the page is loaded it reloads and shows the stop icon,
      // otherwise it acts as stop and shows the reload icon.
      if(isLoaded) {
        webview.reload();
        
        btnRefresh.setBackgroundResource(R.drawable.ic_btn_stop_load);
        isLoaded = false;
      } 
      else 
      {
        webview.stopLoading();
        
        btnRefresh.setBackgroundResource(R.drawable.ic_btn_reload);
        isLoaded = true;
      }
    }
    else if(v.equals(this.btnBrowser)) { //Pop up linked webpage in Android default browser
      
      if(Uri.parse(mUrl).getScheme() == null) 
      {  
        mUrl = "http://"+mUrl;
      }
      
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
      PackageManager packageManager = getActivity().getPackageManager();
      // Resolves the view intent first so that, when no installed app can open the URL, an alert
      // is shown instead of startActivity being called.
      List<ResolveInfo> activities = packageManager.queryIntentActivities(browserIntent, 0);
      
      // Check if there is any application to handle the intent
      boolean isIntentSafe = activities.size() > 0;
      if(isIntentSafe) {
        getActivity().startActivity(browserIntent);
      } else {
        Utils.displayAlert("Error", "No Application Configured to Handle the Link", getActivity());
      }
    }
  }
  
  //Event Handlers
  private IEventListener onDocumentHandler = new IEventListener() {
    
    public void onEventHandler(Object sender, EventData obj) {
      
    }
    
    public void onEventHandler(EventData obj) {
      WSData data = (WSData) obj;
      
      // One-shot handler: it unsubscribes on the first GETDOCUMENT event, so each intercepted link
      // gets exactly one response handled.
      Model.getInstance().unsubscribe("GETDOCUMENT", onDocumentHandler);
      
      // An empty response body is treated as a failed connection; any other body is parsed and the
      // content is launched.
      if (!data.responseXml.isEmpty())
      {
        Utils.parseAndLaunchContent(data, getActivity());
      } 
      else 
      {
        Utils.displayAlert("Connection Error", "Encountered error while \n connecting to server", getActivity());
      }
    }
  };
}
