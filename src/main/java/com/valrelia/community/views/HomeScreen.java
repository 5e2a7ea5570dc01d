/*
 * Runs the home screen. It builds the header, swaps library, likes, folder and publication
 * fragments in one container, and turns scanned codes or incoming links into opened documents.
 * After sign-in, onLoggedIn registers for push messages and sends a contents request. The reply
 * reaches one of two listeners, chosen by whether this is the publisher app, and that listener
 * reloads whichever fragment field still matches the container. Scan results come back through
 * onActivityResult: known documents open at once, and others go to parseQRCode or a barcode
 * request whose reply onScannerHandler parses, stores and opens. The fragment fields must mirror
 * what the container shows, so the button handler nulls fields of replaced views, and
 * onSaveInstanceState and onCreate carry the fields across recreation.
 */
package com.valrelia.community.views;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valrelia.community.CONSTANTS;
import com.valrelia.community.R;
import com.valrelia.community.foundation.Helper;
import com.valrelia.community.foundation.NetworkStateReceiver;
import com.valrelia.community.foundation.SettingsUtils;
import com.valrelia.community.foundation.TextProgressBar;
import com.valrelia.community.foundation.Utils;
import com.valrelia.community.foundation.database.entity.ClientEntity;
import com.valrelia.community.foundation.database.entity.DeviceEntity;
import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.event.IEventListener;
import com.valrelia.community.foundation.event.WSData;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.DocumentsWS;
import com.valrelia.community.foundation.network.ValreliaWS;
import com.valrelia.community.views.homescreen.ClientGridView;
import com.valrelia.community.views.homescreen.DocGridView;
import com.valrelia.community.views.homescreen.LibraryView;
import com.valrelia.community.views.homescreen.PublicationGridView;
import com.valrelia.community.views.homescreen.PublicationLibraryView;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Shared state such as the sign-in flag, reader, document store and event subscriptions lives on
 * the Model singleton. The activity keeps only view references, the fields for the fragment on
 * screen, and a staged link.
 */
public class HomeScreen extends FragmentActivity {

	/**
	 * Header and bottom-bar buttons; all of them route to btnHandler, which tells them apart by
	 * comparing the clicked view with each field.
	 */
	public Button btnSettings , btnSearch , btnLikes , btnLibrary , btnScanHome ,btnClose , btnBack , btnFolders;
	TextView title;
	ImageView indicator;
	/**
	 * Search field, hidden until btnSearch is pressed; onResume refills it from the last search
	 * kept in the app state.
	 */
	EditText searchHome;
	/**
	 * A new receiver is created in every onResume and unregistered in onPause, so a registration
	 * exists only while the activity is resumed.
	 */
	NetworkStateReceiver networkReceiver;
	
	/*Home screen fragments*/
	LibraryView list = null;
	/**
	 * A non-null field marks the view the user last navigated to; the content listeners and
	 * onSaveInstanceState act only on non-null fields.
	 */
	LibraryView likes = null;
	/**
	 * grid is used when brandedClientId is "0" and dgrid otherwise; both are added under the
	 * fragment tag "grid" and saved under the same key.
	 */
	ClientGridView grid = null;
	DocGridView dgrid = null ;
	/**
	 * Publisher-app views: pubList is used when there are at most three stored documents, and
	 * pubGrid is used when there are more.
	 */
	PublicationLibraryView pubList = null;
	PublicationGridView pubGrid = null;
	/**
	 * Shown while a scan or link lookup is in flight; onScannerHandler dismisses it after parsing
	 * and also when parsing throws.
	 */
	ProgressDialog dialogParsingQRCode;
	
	/*New universal valrelia settings*/
	Dialog settingsDialog,userinfoDialog;
	public Button btnSave, btnCancel;
	Switch enableCaching, wifiOnly;
	TextView btnLogout, cachingComplete, cachedFiles, readerEmail;
	TextProgressBar docProgress;
	ProgressBar pageProgress;
	public Button btnUserInfo;
	EditText firstName, lastName, currPassword, newPassword,verifyPassword ;
	/**
	 * Taken from the launching intent; when true, onLoggedIn clicks the scan button once and then
	 * clears the flag so a later login does not reopen the scanner.
	 */
	boolean fromScanner;
	/**
	 * Link passed in the launching intent under "url". It is parsed after sign-in, either at once
	 * or when the welcome screen returns, and parseQRCode resets it to "" so it is handled only
	 * once.
	 */
	String stageUrl;
	/*********************************/
	
	public static DocumentsWS dws = null ;
	GoogleCloudMessaging gcm;
    static final String TAG = "GCMNotifications";
    /**
     * Request code given to the Play Services error dialog shown by checkPlayServices.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	//Async Callback Handler after getContents
	private IEventListener onGetBrandedContentsHandler = new IEventListener(){
		public void onEventHandler(Object sender, EventData eventData) {}
		// Handles the contents reply in the publisher app and chooses the layout by stored
		// document count. One document opens the viewer directly, up to three show pubList, and
		// more show pubGrid. A view that already exists is reloaded in place rather than
		// recreated.
		public void onEventHandler (EventData eventData) {
			  // Unsubscribing makes each subscription serve one reply; onLoggedIn subscribes again
			  // before every request, so listeners do not pile up across restarts.
			  Model.getInstance().unsubscribe("GETCONTENTS", onGetBrandedContentsHandler);
			  hideIndicator();
			  // The reader's enable flag switches background downloading. A value of 1 turns it on
			  // and resets the download manager; any other value turns it off and empties the
			  // background cache queue.
			  if( Model.getInstance().readerEnt.enable == 1 ) {
				  Model.getInstance().bgDownloadEnabled = true;
				  Model.getInstance().downloadMgr.reset();
			  } else {
				  Model.getInstance().bgDownloadEnabled = false;
				  Model.getInstance().cacheMgr.clearBackgroundQueue();
			  }
			  // Example: with 1 stored document the viewer opens and no fragment changes, with 3
			  // the list is used, and with 4 the grid replaces whatever the container holds.
			  if (Model.getInstance().facade.getAllDocuments().size() == 1) {
				  Helper.launchContentViewer(HomeScreen.this, Model.getInstance().facade.getAllDocuments().get(0) , false);
				  
	          } else if (Model.getInstance().facade.getAllDocuments().size() <= 3) {
				  // The list is created only once; later replies run its loadlist runnable and
				  // hide its own indicator instead of adding a second copy.
				  if (pubList == null) {
					  pubList = new PublicationLibraryView();
					  getSupportFragmentManager()
					  .beginTransaction()
					  .setCustomAnimations(R.anim.fade_out, R.anim.fade_in)
					  .add(R.id.fragment_container, pubList, "publication").commit();
				  }
				  else {
					  pubList.loadlist.run();
					  pubList.hideIndicator();
				  } 
				  
			  } else {
				  if (pubGrid == null) {
					  pubGrid = new PublicationGridView();
					  getSupportFragmentManager()
					  .beginTransaction()
					  .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
					  .replace(R.id.fragment_container, pubGrid, "pubGrid").commit(); 
					  // The grid takes the place of the list onCreate may have added.
					  pubList = null;
				  }
				  else {
					  // The grid refresh is posted through runOnUiThread, whereas the list reload
					  // above runs directly in the listener.
					  runOnUiThread( new Runnable() {
				            public void run() {
				                pubGrid.refreshData(); 
				            } 
				       }); 
				  }
			  }
		}
	};
	
	//Async Callback Handler after getContents
	private IEventListener onGetAllContentsHandler = new IEventListener(){
		public void onEventHandler(Object sender, EventData eventData) {}
		// Handles the contents reply outside the publisher app. It applies the same
		// background-download switch as the publisher listener, then reloads only the list, grid
		// or likes view that is both in the container and held by its field.
		public void onEventHandler (EventData eventData) {
			  Model.getInstance().unsubscribe("GETCONTENTS", onGetAllContentsHandler);
			  hideIndicator();
		if( Model.getInstance().readerEnt.enable == 1 ) {
			Model.getInstance().bgDownloadEnabled = true;
			Model.getInstance().downloadMgr.reset();
		} else {
			Model.getInstance().bgDownloadEnabled = false;
			Model.getInstance().cacheMgr.clearBackgroundQueue();
          }
		// A view being replaced keeps its tag until it is gone, so each view found is reloaded
		// only when it is the one its field holds.
		Fragment coverlist = getSupportFragmentManager().findFragmentByTag("list");
		
	    if (coverlist != null && coverlist == list) {
	    	list.hideIndicator();
	    	list.loadlist.run();
	    }
	    
	    // ClientGridView and DocGridView share the "grid" tag; brandedClientId decides which field
	    // is refreshed, with "0" meaning grid.
	    Fragment clientgrid = getSupportFragmentManager().findFragmentByTag("grid"); 
	    if (clientgrid != null && (clientgrid == grid || clientgrid == dgrid)) {
	    	if( Model.getInstance().brandedClientId.equals("0")){
	    		grid.refreshData();
	    	}
	    	else {
	    		dgrid.refreshData();
	    	}
	    }
	    
	    Fragment mylikes = getSupportFragmentManager().findFragmentByTag("likes");
	    if (mylikes != null && mylikes == likes) {
	    	likes.hideIndicator();
	    	likes.loadlist.run();
	    }
	}
	};
	
	
	private TextView.OnEditorActionListener keyBoardListener = new TextView.OnEditorActionListener()
	{
		// Only the keyboard's search action starts a search; every action, including other ones,
		// returns true, so it is marked as handled.
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		{
			if(actionId==EditorInfo.IME_ACTION_SEARCH)
			{
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is closed before the search screen starts, so it does not stay open
				// over that screen.
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				// The trimmed query is stored in the app state so that onResume can put it back
				// into the field when the user returns.
				String query = searchHome.getText().toString().trim();
					
				Model.getInstance().appState.lastSearched = query;
				Intent intent = new Intent(HomeScreen.this, SearchScreen.class);
				intent.putExtra("query", query);
				startActivity(intent);
			}
			return true;
		}
	};
	
	private View.OnClickListener btnHandler = new View.OnClickListener()
	{
		// Dispatches each header button by comparing the view with every field in turn. Navigation
		// branches replace the container's fragment, set the title and the Library, Likes, Folders
		// and Back buttons, and null the fields of views that are no longer shown.
		public void onClick(View v)
		{
			// Animations are rebuilt on every click. The slides move the header 50 pixels up or
			// down over 150 ms, and the scales grow the search field from zero width at its left
			// edge over 150 ms or shrink it back over 250 ms.
			TranslateAnimation btnUp = new TranslateAnimation(0,0,0,-50);
			TranslateAnimation btnDown = new TranslateAnimation(0,0,-50,0);
			ScaleAnimation btnRight = new ScaleAnimation(0, 1f, 1f, 1f);
			ScaleAnimation btnLeft = new ScaleAnimation(1, 0f, 1f, 1f);
			btnUp.setDuration(150);
			btnDown.setDuration(150);
			btnLeft.setDuration(250); 
			btnRight.setDuration(150);
			
			if( v.equals(btnLibrary) ) {
				list = new LibraryView();
				FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
				// The flip direction depends on the view being left: coming from likes it flips
				// right-in and left-out, and otherwise it flips left-in and right-out.
				if( likes == null ) {
					trans.setCustomAnimations(R.anim.flip_left_in, R.anim.flip_right_out);
			    } else {
			    	trans.setCustomAnimations(R.anim.flip_right_in, R.anim.flip_left_out);
			    }
				trans.replace(R.id.fragment_container, list, "list").commit();
				
				title.setText("Library");
				btnLikes.setVisibility(View.VISIBLE);
				btnLibrary.setVisibility(View.GONE);
				// Folders is offered only when brandedClientId is "0"; onCreate hides it for every
				// other value.
				if(Model.getInstance().brandedClientId.equals("0")){
					btnFolders.setVisibility(View.VISIBLE);
				}
				btnBack.setVisibility(View.GONE);
				// Clearing the other fields keeps the content listeners from reloading a fragment
				// that this transaction removes.
				likes = null;
				grid = null;
				dgrid = null;	
				} else if ( v.equals(btnLikes) ) {
					// Likes reuses LibraryView under the tag "likes"; the content listener tells
					// it apart from the library only by tag and field.
					likes = new LibraryView() ;
					getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.anim.flip_left_in, R.anim.flip_right_out)
					.replace(R.id.fragment_container, likes,"likes").commit();
					title.setText("My Likes");
					btnLikes.setVisibility(View.GONE);
					btnLibrary.setVisibility(View.VISIBLE);
					if(Model.getInstance().brandedClientId.equals("0")){
						btnFolders.setVisibility(View.VISIBLE);
					}
					// Back shows on every view except the library. The close-search branch and
					// onKeyDown use list == null to decide whether it applies.
					btnBack.setVisibility(View.VISIBLE);
					list = null;
					grid = null;
					dgrid = null;	
					} else if ( v.equals(btnBack) ) {
						// Back repeats the Library branch and also empties the foreground cache
						// queue, so downloads queued for the view being left stop.
						list = new LibraryView();
						FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
						if( likes == null ) {
							trans.setCustomAnimations(R.anim.flip_left_in, R.anim.flip_right_out);
						}
						else{
							trans.setCustomAnimations(R.anim.flip_right_in, R.anim.flip_left_out);  
						}
						trans.replace(R.id.fragment_container, list, "list").commit();
						
						Model.getInstance().cacheMgr.clearForegroundQueue();
						title.setText("Library");
						btnLikes.setVisibility(View.VISIBLE);
						btnLibrary.setVisibility(View.GONE);
						if(Model.getInstance().brandedClientId.equals("0")){
							btnFolders.setVisibility(View.VISIBLE);
						}
						btnBack.setVisibility(View.GONE);
						likes = null;
						grid = null;
						dgrid = null;
					}else if( v.equals(btnScanHome)) {
						// Cancels the contents request, if this process sent one, before scanning.
						// Request code 4 routes the result to the scanner case in onActivityResult.
						if( dws != null )
							dws.cancel(true);
						Intent intent = new Intent(HomeScreen.this, ZBarScannerActivity.class);
						HomeScreen.this.startActivityForResult(intent, CONSTANTS.SCREEN_SCANNER);
						
					} else if (v.equals(btnFolders) ) {
						// brandedClientId picks the folder view: ClientGridView titled "My
						// Folders" when it is "0", and DocGridView titled "My Documents"
						// otherwise.
						if(Model.getInstance().brandedClientId.equals("0")){
						grid = new ClientGridView() ;
						getSupportFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.flip_right_in, R.anim.flip_left_out)
						.replace(R.id.fragment_container, grid,"grid").commit();
						title.setText("My Folders");
						}
						else{
							dgrid = new DocGridView() ;
							getSupportFragmentManager()
							.beginTransaction()
							.setCustomAnimations(R.anim.flip_right_in, R.anim.flip_left_out)
							.replace(R.id.fragment_container, dgrid,"grid").commit();
							title.setText("My Documents");
						}
						
						btnLikes.setVisibility(View.GONE);
						btnLibrary.setVisibility(View.VISIBLE);
						btnFolders.setVisibility(View.GONE);
						btnBack.setVisibility(View.VISIBLE);
						// Only list and likes are cleared, because this branch has just set grid
						// or dgrid.
						list = null;
						likes = null;
					}
					else if (v.equals(btnSettings) )
					{
						// Settings handling is delegated to SettingsUtils with this activity as
						// its context.
						SettingsUtils.settingshandler(HomeScreen.this);
					}
					else if( v.equals(btnSearch)) {
			            // Opening search slides the header controls up and hides them, then scales
			            // the search field and close button in from the left.
			            btnSettings.setAnimation(btnUp);
			            btnBack.setAnimation(btnUp);
			            btnScanHome.setAnimation(btnUp);
			            title.setAnimation(btnUp);
			            btnSearch.setVisibility(View.GONE);
			            btnBack.setVisibility(View.GONE);
			            btnScanHome.setVisibility(View.GONE);
			            title.setVisibility(View.GONE);
			            btnSettings.setVisibility(View.GONE);
			            
			            btnClose.setAnimation(btnRight);
			            searchHome.setAnimation(btnRight);
			            btnClose.setVisibility(View.VISIBLE);
			            searchHome.setVisibility(View.VISIBLE);
					}
					else if( v.equals(btnClose) ) {
						searchHome.setAnimation(btnLeft);
			            btnClose.setAnimation(btnLeft);
			            searchHome.setVisibility(View.GONE);
			            btnClose.setVisibility(View.GONE);
			            
			            btnSettings.setAnimation(btnDown);
			            btnScanHome.setAnimation(btnDown);
			            title.setAnimation(btnDown);
			            btnSettings.setVisibility(View.VISIBLE);
			            // Back returns with the other header controls only when the library is not
			            // the current view, matching the navigation branches that show it.
			            if( list == null ) {
									btnBack.setAnimation(btnDown);
									btnBack.setVisibility(View.VISIBLE);
								}
			            btnScanHome.setVisibility(View.VISIBLE);
			            btnSearch.setVisibility(View.VISIBLE);
			            title.setVisibility(View.VISIBLE);
					}
				}
				
			};
			
		//Async Callback Handler 
		public IEventListener onScannerHandler = new IEventListener(){
			// Parses the lookup reply for a scanned barcode or a link. Each document element is
			// saved with its client, and the last one parsed becomes the document to open. The
			// listener then tracks a share event if the link's parameters call for it, and finally
			// opens the viewer.
			public void onEventHandler (EventData eventData) {
				DocumentEntity de = null;
				String ownerid = "";
				WSData data = (WSData)eventData;
				System.out.println(data.responseXml);
				// It unsubscribes before the try block, so the listener is detached even when
				// parsing throws.
				Model.getInstance().unsubscribe("SCANNERCODE", onScannerHandler);
				
				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		            factory.setNamespaceAware(true);
		            XmlPullParser xpp = factory.newPullParser();
		            xpp.setInput( new StringReader ( data.responseXml) );
		            int eventType = xpp.getEventType();
		            while( eventType != XmlPullParser.END_DOCUMENT ) {
		               if( eventType == XmlPullParser.START_DOCUMENT ) { }
		               else if( eventType == XmlPullParser.START_TAG ) {
		                  // The documents wrapper element is skipped; only document elements carry
		                  // attributes to store.
		                  if( ! xpp.getName().equals("documents") ) {
		                     if( xpp.getName().equals("document") ) {
		                        // Rating, download state and last-viewed time are not read from
		                        // the reply; the document is stored with fixed defaults and marked
		                        // local.
		                        String averagerating = "0";
		                        String contentheight = xpp.getAttributeValue(null,"contentheight");
		                        String contenttype   = xpp.getAttributeValue(null,"contenttype");
		                        String contentwidth  = xpp.getAttributeValue(null,"contentwidth");
		                        String desc          = xpp.getAttributeValue(null,"desc");
		                        String docId         = xpp.getAttributeValue(null,"id");
		                        int downloaded       = 0;
		                        int isLocal = 1;
		                        String isshared    = xpp.getAttributeValue(null,"isshared");
		                        String lastviewedon = "";
		                        String metadata      = xpp.getAttributeValue(null,"metadata");
		                        int isFavourite           = 0;
		                        
		                        // favorite stays 0 when the attribute is absent; otherwise its
		                        // text is parsed, so "1" marks the document as a favourite.
		                        if(xpp.getAttributeValue(null,"favorite")!=null)
		                        	isFavourite      = Integer.parseInt(xpp.getAttributeValue(null,"favorite"));
		                       
		                        String name          = xpp.getAttributeValue(null,"name");
		                        String originalidstr = xpp.getAttributeValue(null,"originalid");
		                        int pagecount = 0;
		                        // The page count may arrive as the text "null" or as an empty
		                        // string, and both leave 0; for example, pagecount="12" gives 12.
		                        if( ! xpp.getAttributeValue(null,"pagecount").equals("null") && ! xpp.getAttributeValue(null,"pagecount").equals("") ) {
		                          pagecount        = Integer.parseInt(xpp.getAttributeValue(null,"pagecount"));
		                        }
		                        String ratingcount = "0";
		                        // ownerid is kept outside the loop so it can serve as the sharer
		                        // id in event tracking after parsing ends.
		                        ownerid           = xpp.getAttributeValue(null,"ownerid");
		                        String sharedon    = xpp.getAttributeValue(null,"sharedon");
		                        String sharerid    = xpp.getAttributeValue(null,"sharerid");
		                        String clientid    = xpp.getAttributeValue(null,"clientid");
		                        String sharername   = xpp.getAttributeValue(null,"sharername");
		                        String clientname = xpp.getAttributeValue(null,"clientname");
		                        String clientformat = xpp.getAttributeValue(null,"clientformat");
		                        String webUrl = xpp.getAttributeValue(null,"weburl");
		                        
		                        // Each document also saves a client entity built from its
		                        // clientname, clientformat and clientid attributes.
		                        ClientEntity ce = new ClientEntity( clientname, clientformat, clientid );
		                        Model.getInstance().facade.saveClient(ce);
		                        
		                        de = new DocumentEntity(averagerating, contentheight, contenttype, contentwidth, desc, docId, 
		                                        downloaded,isFavourite, isLocal, isshared, lastviewedon, metadata, name, originalidstr, 
		                                        pagecount, ratingcount, sharedon, sharerid, clientid, clientname, sharername, webUrl);
		                        
		                        Model.getInstance().facade.saveDocument(de);
		                     }
		                  }
		               }
		               else if( eventType == XmlPullParser.END_TAG ) { }
		               eventType = xpp.next();
		            }
		            dialogParsingQRCode.dismiss();
		            // lastValreliaURL is the URL that parseQRCode stored before sending this
		            // request, or "" for a barcode. Its query parameters decide which sharing
		            // event is tracked.
		            HashMap<String, String> queryStringDictionary = Helper.parseQRcode(Model.getInstance().lastValreliaURL);
		            
		            if (queryStringDictionary != null) {
		            	
		            	// The sharer id falls back to the owner id when the reply carries no
		            	// sharerid attribute.
		            	String sharingUserid = de.sharerid;
		            	if(de.sharerid==null)
		            		sharingUserid = ownerid;
				            	
		            	String tenantID = queryStringDictionary.get("tenantID");
		            	String email = queryStringDictionary.get("email");
		            	// A non-numeric s value throws here and lands in the catch, so the dialog
		            	// closes and no viewer opens.
		            	int urlType = Integer.parseInt(queryStringDictionary.containsKey("s") ? queryStringDictionary.get("s") : "0");
		            	/*
		            	 * If url is type 3 i.e. an authorize document url then track SHARE_AUTHORIZE_USER event
		            	 * If url is share type and if email is not empty then first check if the email is same as 
		            	 * current user email if it is then do not track the event else track share authorize event
		            	 * if url is share type and if email is empty then no event is tracked
		            	 * 
		            	 */
		            	if(urlType == 3){
		            		Model.getInstance().eventTracker.track(CONSTANTS.EVENT_FORWARD_DOCUMENT, "DOCUMENT", de.docId, sharingUserid, de.docId, "",
		       					Model.getInstance().readerEmail , "SHARE_AUTHORIZE_USER", "", "0", tenantID);
		            	}
		            	else if (email != null){
		            		Log.e("campaign url-email", email);
		            		// The email is compared ignoring case, so an address that differs from
		            		// the reader's only in capitals is treated as the same reader and
		            		// nothing is tracked.
		            		if(!email.equalsIgnoreCase(Model.getInstance().readerEmail))
		            		{		            	
		            				Model.getInstance().eventTracker.track(CONSTANTS.EVENT_FORWARD_DOCUMENT, "DOCUMENT", de.docId, sharingUserid, de.docId, "",
			       					Model.getInstance().readerEmail, "SHARE_AUTHORIZE_USER", "" , "0", tenantID);
		         	
		            		}
		            	}
		            }
		            // The viewer opens with the last parsed document whether or not an event was
		            // tracked.
		            Helper.launchContentViewer(HomeScreen.this, de, false);
		         } catch ( Exception e ) {
		             // On any parsing or tracking failure the progress dialog is closed and
		             // nothing is opened.
		             e.printStackTrace(); 
		             dialogParsingQRCode.dismiss();
		         }
				  		
			}
			public void onEventHandler(Object sender, EventData eventData){};
		};
		
	
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A null appCtx means the Model was not initialized in this process. In that case it is
			// initialized again before anything reads it, and a stored reader entity restores the
			// signed-in state.
			if( Model.getInstance().appCtx == null ) {
				Model model = Model.getInstance();
				model.initialize(getApplicationContext());
				if( model.readerEnt != null ){
					model.bSignedIn = true;
					model.setReader(model.readerEnt);
				}
			}
			// The layout is set only after the Model is ready, because the code that follows reads
			// brandedClientId and isPublisherApp from it.
			setContentView(R.layout.act_home_screen);
			
			indicator = (ImageView) findViewById(R.id.activityindicatorHome);
			btnLikes = (Button)findViewById(R.id.btnLikesHome);
			btnFolders = (Button)findViewById(R.id.btnFoldersHome);
			btnLibrary = (Button)findViewById(R.id.btnLibraryHome);
			btnBack = (Button)findViewById(R.id.btnBackHome);
			btnSettings = (Button)findViewById(R.id.btnSettingsHome);
			btnScanHome = (Button)findViewById(R.id.btnScanHome);
			title = (TextView)findViewById(R.id.titleHome);
			searchHome = (EditText) findViewById(R.id.textSearch);
			btnSearch = (Button) findViewById(R.id.btnSearch);
			btnClose = (Button) findViewById(R.id.btnCloseSearch);
			if(Model.getInstance()!=null){
				if(!Model.getInstance().brandedClientId.equals("0")){
					btnFolders.setVisibility(View.GONE);
				}
			}
			
			// The indicator keeps running until one of the content listeners hides it when the
			// reply arrives.
			showIndicator();
			
			searchHome.setOnEditorActionListener( keyBoardListener );
			
			btnSearch.setOnClickListener(btnHandler);
			btnClose.setOnClickListener(btnHandler);
			btnScanHome.setOnClickListener(btnHandler);
			btnSettings.setOnClickListener(btnHandler);
			btnBack.setOnClickListener(btnHandler);
			btnLikes.setOnClickListener(btnHandler);
			btnFolders.setOnClickListener(btnHandler);
			btnLibrary.setOnClickListener(btnHandler);
			
			/* Hide scanning, search and bottom bar for the publisher app */
			if(Model.getInstance().isPublisherApp) {		
				btnScanHome.setVisibility(View.GONE);
				findViewById(R.id.searchHome).setVisibility(View.GONE);
				findViewById(R.id.bottomBarHome).setVisibility(View.GONE);
			}
			
			// Fragments are created only on a fresh start; after recreation the fragment manager
			// restores them, and adding them again would stack duplicates in the container.
			if(savedInstanceState == null){
				if(Model.getInstance().isPublisherApp) {

					if( Model.getInstance().bSignedIn ){
						// Counts come from documents already stored on the device, before any
						// contents request. With one document no fragment is added because the
						// reply opens the viewer; up to three use the list, and more use the grid.
						if (Model.getInstance().facade.getAllDocuments().size() == 1) {
							// a single document is opened once the contents arrive
				          } else if (Model.getInstance().facade.getAllDocuments().size() <= 3) {
				    		    pubList = new PublicationLibraryView();
				    			getSupportFragmentManager()
				    			.beginTransaction()
				    			.add(R.id.fragment_container, pubList ,"publication").commit();
				      		} else {
				      			pubGrid = new PublicationGridView();
				    			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, pubGrid ,"pubGrid").commit();
				      		}
						
					}

				} else {
					// On a fresh start these fields are still null, so the library list is the
					// first view outside the publisher app.
					if( list == null && grid == null && likes == null ) {
						  list = new LibraryView();
				          getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, list,"list").commit(); 
				          System.err.println("library");
					  }
				}
				
				Intent intent = getIntent();
				fromScanner = intent.getBooleanExtra("fromScanner", false);
				stageUrl = intent.getStringExtra("url");
							  
				// Not signed in: the welcome screen starts for a result and the publisher layout
				// stays hidden meanwhile. onActivityResult parses any staged link once that screen
				// returns.
				if( ! Model.getInstance().bSignedIn ) {
					if(Model.getInstance().isPublisherApp) {
						findViewById(R.id.rootLayoutHome).setVisibility(View.GONE);
					}
					Intent welcomescreen = new Intent(this, WelcomeScreen.class);
					startActivityForResult(welcomescreen, CONSTANTS.SCREEN_WELCOME);
				} else {
					// onLoggedIn runs before the staged link is parsed, so the contents request
					// and push registration are under way when the link lookup starts.
					onLoggedIn();
					
						  if( stageUrl != null && !stageUrl.isEmpty() ) {
					    	  parseQRCode(stageUrl);
					      }
					      
					  
				  }
			  
		} else { // SavedInstance stored  
			
			// The keys match those written in onSaveInstanceState; an absent key yields null, so
			// only views that were showing get their fields back.
			pubList = (PublicationLibraryView) getSupportFragmentManager().getFragment(savedInstanceState,"pubList");
			pubGrid = (PublicationGridView) getSupportFragmentManager().getFragment(savedInstanceState,"pubGrid");
			likes = (LibraryView) getSupportFragmentManager().getFragment(savedInstanceState,"likes");
			list = (LibraryView) getSupportFragmentManager().getFragment(savedInstanceState,"list");
			// The same brandedClientId rule used when the grid was created decides whether the
			// "grid" entry is cast to ClientGridView or DocGridView.
			if( Model.getInstance().brandedClientId.equals("0")){
				grid = (ClientGridView) getSupportFragmentManager().getFragment(savedInstanceState,"grid");
			}
			else {
				dgrid = (DocGridView) getSupportFragmentManager().getFragment(savedInstanceState,"grid");
			}
			stageUrl = savedInstanceState.getString("url");
			
			// The title and the three button visibilities are the values onSaveInstanceState
			// stored, passed back as View visibility ints.
			title.setText(savedInstanceState.getString("title"));
			btnLibrary.setVisibility(savedInstanceState.getInt("libBtnVisibility"));
			btnLikes.setVisibility(savedInstanceState.getInt("likBtnVisibility"));
			btnFolders.setVisibility(savedInstanceState.getInt("folBtnVisibility"));
			}
		}


		@Override
		protected void onResume() {
		   super.onResume();
			// Restores the last query so the search field shows what the user searched before
			// leaving.
			searchHome.setText ( Model.getInstance().appState.lastSearched );
			networkReceiver = new NetworkStateReceiver();
			registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		
		@Override
		protected void onPause() {
			// Unregisters the receiver registered in onResume before the base pause runs.
			unregisterReceiver(networkReceiver);
			super.onPause();
		}
	    
		@Override																											
		protected void onSaveInstanceState(Bundle outState) {
			// Saves the non-null fragments under fixed keys for onCreate to read back. It also
			// makes rootLayoutHome visible, undoing the hide applied in the publisher app while
			// signed out.
			super.onSaveInstanceState(outState);
			findViewById(R.id.rootLayoutHome).setVisibility(View.VISIBLE);
			if( pubList != null )
				getSupportFragmentManager().putFragment(outState, "pubList", pubList);
			if( pubGrid != null )
				getSupportFragmentManager().putFragment(outState, "pubGrid", pubGrid);
			if( list != null )
				getSupportFragmentManager().putFragment(outState, "list", list);
			if( likes != null )
				getSupportFragmentManager().putFragment(outState, "likes", likes);
			if( grid != null )
				getSupportFragmentManager().putFragment(outState, "grid", grid);
			if(dgrid !=null)
				{
				// dgrid is written under the same "grid" key as grid, matching the single key that
				// onCreate reads for both.
				getSupportFragmentManager().putFragment(outState, "grid", dgrid);
				}
			outState.putString("url", stageUrl);
			// The title text is cast to String for the bundle; onCreate passes the stored
			// visibility ints straight back to setVisibility.
			outState.putString("title", (String)title.getText());
			outState.putInt("libBtnVisibility", btnLibrary.getVisibility());
			outState.putInt("likBtnVisibility", btnLikes.getVisibility());
			outState.putInt("folBtnVisibility", btnFolders.getVisibility());
		}
		
		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState) {
			// Nothing is restored here; onCreate already read the fragments and header state from
			// the same bundle.
			super.onRestoreInstanceState(savedInstanceState);
					}
		
		@Override
		protected void onRestart() {
			// When a signed-in user returns, the reader entity is reloaded from the store and
			// onLoggedIn sends a new contents request, so the views reload with fresh data.
			super.onRestart();
			if( Model.getInstance().bSignedIn ) {
				Model.getInstance().readerEnt = Model.getInstance().facade.getReader();
				   onLoggedIn();
			}
		}
		
		public void showIndicator() {
				// The indicator's background must be an AnimationDrawable for this cast; the
				// frames start before the view is shown.
				AnimationDrawable frameAnimation = (AnimationDrawable) indicator.getBackground();
			    frameAnimation.start();
			    indicator.setVisibility(View.VISIBLE);
		}
			
			public void hideIndicator() {
				// INVISIBLE keeps the indicator's layout space, so hiding it does not shift the
				// header.
				AnimationDrawable frameAnimation = (AnimationDrawable) indicator.getBackground();
			    frameAnimation.stop();
			    indicator.setVisibility(View.INVISIBLE);
			}
			
			/**
			 * Runs after sign-in and on every restart. It checks Play Services and registers for
			 * push messages when no usable id is stored, sends the contents request with the
			 * listener for the app type, and opens the scanner once if the intent asked for it.
			 */
			private void onLoggedIn() {
				
				if( checkPlayServices() ) {
				  gcm = GoogleCloudMessaging.getInstance(this);
		          String regid = getRegistrationId(this);
		          // getRegistrationId returns "" when there is no device record, the id is empty,
		          // or it belongs to another app version; each of these cases starts a fresh
		          // registration.
		          if( regid.isEmpty() ) {
		        	  registerInBackground();
		          }
		        } else {
		          Log.i(HomeScreen.TAG, "No valid Google Play Services APK found.");
		        }
				
				/*Query getAllContents from Server*/							
				dws =  new DocumentsWS ( Model.getInstance().ZOOMIFIERWS ,"GETCONTENTS" );
				String reqXml = Helper.getRequestForAllDocuments() ;
				
				// The listener is subscribed before the request is executed, so it is in place
				// when the reply is published under "GETCONTENTS".
				if( ! Model.getInstance().isPublisherApp ){
					Model.getInstance().subscribe("GETCONTENTS", onGetAllContentsHandler);
				}
				else {
					Model.getInstance().subscribe("GETCONTENTS", onGetBrandedContentsHandler);
				}
				dws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqXml);
				Log.d("docs-query", reqXml);							
				
				if( fromScanner ){
						btnScanHome.performClick();
						// Inside this block the flag is always true, so the expression sets it to
						// false and the scanner opens only on the first login.
						fromScanner = (fromScanner) ? ! fromScanner : true;
				 }
				
					}
			
			@Override 																				 
			protected void onActivityResult (int activityCode, int resultCode ,Intent data)
			{
				switch (activityCode)
				{
					case CONSTANTS.SCREEN_WELCOME:
						  // After the welcome screen the library indicator is started again while
						  // the contents request is under way.
						  if( list != null ) {
							  list.showIndicator(); 
						  }
						  if ( stageUrl != null && ! stageUrl.isEmpty() ) {
					    	  parseQRCode(stageUrl);
					        }
						break;
					case CONSTANTS.SCREEN_SCANNER: 
						if( resultCode == CONSTANTS.RESCODE_QRCODE ) {
					      String qrCode = data.getStringExtra("SCAN_RESULT");
					      // Only codes containing qr.php or document.php go through the link
					      // lookup; any other QR text is used directly as a document id under a
					      // "Scanned" client.
					      if( qrCode.contains("qr.php" ) || qrCode.contains("document.php" ) ) {
					    	  parseQRCode(qrCode);
					      } else {
					    	  ClientEntity ce = new ClientEntity("Scanned", "png", "Scanned");
					    	  Model.getInstance().facade.saveClient(ce);
					    	  
					          // An existing document with that id is reused. Otherwise a new one
					          // is created with the scan time, in US MM-dd-yyyy HH:mm:ss format,
					          // as its shared date and the code itself as its web URL.
					          DocumentEntity de = Model.getInstance().facade.getDocument(qrCode);
					          
					          if( de == null ) {
							          SimpleDateFormat sdfDate = new SimpleDateFormat( "MM-dd-yyyy HH:mm:ss" ,Locale.US);
							          Date now = new Date();
							          String strDate = sdfDate.format(now); 
							          de = new DocumentEntity("0", "", "", "", "", qrCode, 0, 0,  1, "", "", "", "", "", 0, "0", strDate, "", "Scanned", "Scanned" ,"" , qrCode);
							      }
							      Model.getInstance().facade.saveDocument(de);
							      System.err.println("non-valrelia qr code");
							      Helper.launchContentViewer(this, de, false);
							     
					      }   
					    } else if ( resultCode == CONSTANTS.RESCODE_BARCODE ) {
				      	String barCode = data.getStringExtra("SCAN_RESULT");
				      	// lastValreliaURL is reset so onScannerHandler does not read the
				      	// parameters of an earlier link for this barcode.
				      	Model.getInstance().lastValreliaURL = "";
				      	Model.getInstance().subscribe("SCANNERCODE", onScannerHandler);	
				      	ValreliaWS zws = new ValreliaWS ( Model.getInstance().ZOOMIFIERWS , "SCANNERCODE");  	
				    	// The barcode is HTML-escaped before it is placed in the barcodevalue
				    	// attribute of the GET_SCANNED_DOCUMENT request.
				    	String reqXml =
				    			 "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
				    			 "<request>" +
				    			    "<operation opcode=\"GET_SCANNED_DOCUMENT\">" +
				    			      "<params barcodevalue=\"" +  (barCode == null ? null : TextUtils.htmlEncode(barCode)) + "\" reader=\"" + Model.getInstance().readerEmail + "\" share=\"1\"/>" +
				    			    "</operation>" +
				    			 "</request>";	
				    	zws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqXml);	
				    	// The dialog is indeterminate and cannot be cancelled, so it stays until
				    	// onScannerHandler dismisses it.
				    	dialogParsingQRCode = ProgressDialog.show(this, "", "Retrieving Content...", true, false);
				      	}
				    break;
				  case CONSTANTS.SCREEN_CONTENT: 
					  // The logout result is forwarded with the same code, so the screen that
					  // started this one can also react to the logout.
					  if( resultCode == CONSTANTS.RESCODE_LOGOUT ) {
						Intent intent = new Intent();
			            setResult(CONSTANTS.RESCODE_LOGOUT, intent);
			            finish();
					  }
					
				}
			}
			
			/**
			 * Looks up the link's docID parameter in the local store and opens a known document at
			 * once. Otherwise it keeps the link in lastValreliaURL for onScannerHandler and sends
			 * it base64-encoded in a GET_DOCUMENT_FOR_URL request while a non-cancelable dialog
			 * waits. stageUrl is cleared in both cases, so a staged link is handled only once.
			 */
			public void parseQRCode (String url) {
				String docId = Helper.parseQRcode(url).get( "docID" ); 
		        DocumentEntity newDoc = Model.getInstance().facade.getDocument( docId );	
		        

			
				if( newDoc != null )
					{
					  Helper.launchContentViewer(this, newDoc, false);
					}				      
				else 
				{ 
					// The link is stored before the request is sent, because onScannerHandler
					// reads it to decide which sharing event to track.
					Model.getInstance().lastValreliaURL = url;
					Log.e("homescreen-parseQRCode", url);
					Model.getInstance().subscribe("SCANNERCODE", onScannerHandler);	
					ValreliaWS zws = new ValreliaWS ( Model.getInstance().ZOOMIFIERWS , "SCANNERCODE");  
					
					String reqXml =
						    "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
						    "<request>" +
						    "<operation opcode=\"GET_DOCUMENT_FOR_URL\">" +
						    "<params url=\"" + Utils.base64Encode(url) + "\" reader=\"" + Model.getInstance().readerEmail + "\" retrieveedid=\"true\" />" +
						    "</operation></request>";

				zws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqXml);	
				System.err.println(reqXml);
				// A new dialog replaces the field on each lookup, and onScannerHandler dismisses
				// whichever dialog the field holds when the reply arrives.
				dialogParsingQRCode = new ProgressDialog( HomeScreen.this );	
				 dialogParsingQRCode.setMessage("Retrieving Content...");
				 dialogParsingQRCode.setIndeterminate(true);
				 dialogParsingQRCode.setCancelable(false);
				 dialogParsingQRCode.show();
				}
				stageUrl = "";
			}
			
			@Override
			public boolean onCreateOptionsMenu(Menu menu) {
				getMenuInflater().inflate(R.menu.home_screen, menu);
				return true;
			}
			
			/**
			 * The back key never reaches super, so it does not finish this activity. In the
			 * non-publisher app, when the library is not showing, it acts as the header back
			 * button. Other keys go to super, and that result is returned.
			 */
			public boolean onKeyDown(int keyCode, KeyEvent event) {
		        boolean exitApplication = false;
		            if( (keyCode == KeyEvent.KEYCODE_BACK) ) {
		                if( list == null && !Model.getInstance().isPublisherApp ) {
		                	btnBack.performClick();
		                }
		               
		            } else
		                exitApplication = super.onKeyDown(keyCode, event);
		        return exitApplication;
		    }
			
			/**
			 * Returns true only when Play Services is available. A recoverable problem shows the
			 * platform's resolution dialog; any other problem finishes the activity.
			 */
			private boolean checkPlayServices() {
		        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		        if (resultCode != ConnectionResult.SUCCESS) {
		            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
		                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
		                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
		            } else {
		                Log.i(HomeScreen.TAG, "This device is not supported.");
		                finish();
		            }
		            return false;
		        }
		        return true;
		    }

		    /**
		     * Returns the stored push id, or "" when there is no device record, the id is empty,
		     * or the id was stored under a different app version code. When the id is current but
		     * senttoserver is 0, it is sent to the server again in the background, and the id is
		     * still returned unchanged.
		     */
		    private String getRegistrationId(Context context) {
		    	String deviceid = "";
		    	
		    	DeviceEntity devEnt = Model.getInstance().facade.getDeviceInfo();
				if( devEnt != null ) { 
					
					deviceid = devEnt.deviceid;
		            if( deviceid .isEmpty() ) {
		                Log.i(HomeScreen.TAG, "Registration not found.");
		               deviceid = "";
		            } else {
		            	// Check if app was updated; if so, it must clear the registration ID
		                // since the existing regID is not guaranteed to work with the new
		                // app version.
		            	int registeredVersion = devEnt.version;
		            	int currentVersion = getAppVersion(context);
		            	if( registeredVersion != currentVersion ) {
		            		Log.i(HomeScreen.TAG, "App version changed.");
				            deviceid = "";
		            	} else {
		            	     // senttoserver stays 0 until notificationStatusHandler sees a success
		            	     // reply, so every login retries the send until one succeeds.
		            	     if( devEnt.senttoserver == 0 ) {
		            	    	 final String registrationId = deviceid;
		            	    	 new AsyncTask<Void, Void, String>() {
		                            @SuppressWarnings("unused")
									protected String doInBackground(Void... params) {
		            	    		  registerToServer(HomeScreen.this, registrationId);
		            	    		  return "";
		            	    	 }
		                         }.execute(null, null, null);
		                     }	
		            	}
		            }
				}
		           
		        return deviceid;
		    }

		    /**
		     * @return Application's version code from the {@code PackageManager}.
		     */
		    private static int getAppVersion(Context context) {
		        // The app's own package name is looked up, and a lookup failure is rethrown as an
		        // unchecked exception.
		        try {
		            PackageInfo packageInfo = context.getPackageManager()
		                    .getPackageInfo(context.getPackageName(), 0);
		            return packageInfo.versionCode;
		        } catch (PackageManager.NameNotFoundException e) {
		            throw new RuntimeException("Could not get package name: " + e);
		        }
		    }

		    /**
		     * Registers the application with GCM servers asynchronously
		     * and sends the registration ID to the server.
		     */
		    private void registerInBackground() {
		    	// Registration and the server send run on a background task because the register
		    	// call does network work. The resulting message is only logged after the task
		    	// finishes.
		    	final HomeScreen screen = HomeScreen.this;
		    	new AsyncTask<Void, Void, String>() {
		            @Override
		            protected String doInBackground(Void... params) {
		                String msg = "";
		                try {
		                    // The instance is created here if onLoggedIn did not already set it.
		                    if (gcm == null) {
		                        gcm = GoogleCloudMessaging.getInstance(screen);
		                    }
		                    String regid = gcm.register("YOUR_GCM_SENDER_ID");
		                    msg = "Device registered, registration ID=" + regid;

		                    // Persist the regID - no need to register again.
		                    registerToServer(screen, regid);
		                } catch (IOException ex) {
		                    msg = "Error :" + ex.getMessage();
		                }
		                return msg;
		            }

		            @Override
		            protected void onPostExecute(String msg) {
		            	Log.i(TAG, msg);
		            }
		        }.execute(null, null, null);
		    }

		    /**
		     * Sends the push token with ANDROID_ID as the device uid and an appkey made of the
		     * package name plus "-android". The token is then stored with senttoserver 0, and
		     * notificationStatusHandler sets it to 1 when the server reports success.
		     */
		    private void registerToServer (Context context, String regid) {
		    	
		    	String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		    	
		    	Model.getInstance().subscribe("SERVER_NOTIFICATION", notificationStatusHandler);
		    	ValreliaWS serverReg = new ValreliaWS( Model.getInstance().PUBLISHINGWS, "SERVER_NOTIFICATION");
		    	
		    	String reqXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
		                        "<request>" +
		                           "<operation opcode=\"SET_NOTIFICATION_STATUS\">" +
		                            "<params appkey=\"" + getPackageName() + "-android\" deviceuid=\"" + deviceId + "\" token=\"" + regid + "\" notifications=\"true\"/>" +
		                        "</operation>" +
		                        "</request>";
		    	
		    	// This request uses execute rather than the thread-pool executor used by the other
		    	// requests in this screen.
		    	serverReg.execute(reqXml);
		    	// The token is stored right after the request is queued, before the server
		    	// replies, so a later getRegistrationId finds it and can resend it.
		    	storeRegistrationId(context, regid, 0);
		    }
		    
		    /**
		     * Stores the registration ID and the app versionCode in the
		     * device info of the local database.
		     *
		     * @param context application's context.
		     * @param regId registration ID
		     */
		    private void storeRegistrationId(Context context, String regId, int code) {
		         	    	
		    	// Updates the existing device record or creates one. Both branches stamp the
		    	// current version code, which lets getRegistrationId detect an app update.
		    	DeviceEntity devEnt = Model.getInstance().facade.getDeviceInfo();
		    	int appVersion = getAppVersion(context);
		        if( devEnt != null ) { 
		        	devEnt.deviceid = regId;
		        	devEnt.senttoserver = code;
		        	devEnt.version = appVersion;
		        }
		        else {
		        	devEnt = new DeviceEntity(regId, code, appVersion);
		        }
		        Model.getInstance().facade.saveDeviceInfo(devEnt);
		        
		    }
		    
		    //Async Callback Handler 
		    private IEventListener notificationStatusHandler = new IEventListener(){
		    	public void onEventHandler(Object sender, EventData eventData) {}
				// Marks the device record as sent when a response element has result "success" in
				// any letter case. An empty reply or any other result leaves senttoserver at 0, so
				// the next login sends the token again.
				public void onEventHandler (EventData eventData) {
					
					Model.getInstance().unsubscribe("SERVER_NOTIFICATION", notificationStatusHandler);
					
					WSData data = (WSData)eventData;

					System.err.println(data.responseXml);
					
					// An empty reply skips parsing entirely, and the record is left as stored.
					if( ! data.responseXml.isEmpty() ) {
						try {
							XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				            factory.setNamespaceAware(true);
				            XmlPullParser xpp = factory.newPullParser();
				            xpp.setInput( new StringReader ( data.responseXml) );
				            int eventType = xpp.getEventType();
				            while( eventType != XmlPullParser.END_DOCUMENT ) {
				               if( eventType == XmlPullParser.START_DOCUMENT ) { }
				               else if( eventType == XmlPullParser.START_TAG ) {
				            	   if( xpp.getName().equals("response") ) {
				            		   // Only the response element's result attribute is checked;
				            		   // the rest of the reply is not read.
				            		   if( xpp.getAttributeValue(null,"result").equalsIgnoreCase("success")  ) {
				            			   DeviceEntity devEnt = Model.getInstance().facade.getDeviceInfo();
				            			   if( devEnt != null ) {
				            				   devEnt.senttoserver = 1;
				            			   }
				            			   Model.getInstance().facade.saveDeviceInfo(devEnt);
				            		   }   
				            	   }
				            	   
				                  }
				               else if( eventType == XmlPullParser.END_TAG ) { }
				               eventType = xpp.next();
				            }
				         } catch ( Exception e ) {
				             e.printStackTrace(); 
				         }
						 
					}
				}
		    	};

		    	
}
