/*
 * Runs a document search and shows the results as a paged grid of thumbnails. onCreate sends the
 * query and client filter to the search web service and subscribes to the "SEARCH" event. The
 * reply handler parses the result XML, stores unknown documents through the model facade and fills
 * the shared static documents list. Only then is the ViewPager adapter set. Each PageFragment lays
 * out its slice of that list using the static grid sizes from setDisplayParams, and queues
 * thumbnail downloads that repaint their frames when each one completes.
 */
package com.valrelia.community.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrelia.community.CONSTANTS;
import com.valrelia.community.R;
import com.valrelia.community.foundation.FileUtils;
import com.valrelia.community.foundation.Helper;
import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.event.IEventListener;
import com.valrelia.community.foundation.event.WSData;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.HttpDownload;
import com.valrelia.community.foundation.network.ValreliaWS;
import com.valrelia.community.views.homescreen.DotsProgressBar;
import com.valrelia.community.views.homescreen.GridFrame;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SearchScreen extends FragmentActivity {

	ViewPager searchPager;
	PagerAdapter searchPagerAdapter;
	/**
	 * These are static so the static nested PageFragment can read them. The 3x3 defaults are
	 * replaced by setDisplayParams before any page is built.
	 */
	static int display_Width=0,  display_Height=0,  noColumns=3, noRows=3 , itemsPerPage = 0; 
	static int item_width = 0, item_height = 0;
	static int pagenumber=0;
	TextView title;
	DotsProgressBar pagination ;
	String clientid = null;
	/**
	 * Filled in response order by onSearchResultsHandler, then read by getCount, shelfView and
	 * setQueue.
	 */
	static ArrayList<DocumentEntity> documents;
	static String query;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_search_screen);

		title = (TextView) findViewById(R.id.titleSearchResults);
		pagination = (DotsProgressBar) findViewById(R.id.paginationBarSearch);

		// get the intent to check if a filter is applied for this search or not
		Intent intent = getIntent();
		// A missing query shows as "null" in the title and is sent as "null" through
		// String.valueOf.
		query = intent.getStringExtra("query");
		clientid = intent.getStringExtra("clientid");
		if(clientid == null){
			// no client filter given, so clientid defaults to 0
			clientid = "0";
		}

		searchPager = (ViewPager) findViewById(R.id.spager);
		searchPager.setOffscreenPageLimit(1);
		searchPagerAdapter = new PagerAdapter(getSupportFragmentManager());
		
		//set the display parameters
		setDisplayParams();
		title.setText("Search results for \""+query+"\"");
		documents = new ArrayList<DocumentEntity>();
		// A new search starts on its first page, whatever page an earlier search was left on.
		pagenumber = 0;

		//get the search results using the web service
		Model.getInstance().subscribe("SEARCH", onSearchResultsHandler);
		// The "SEARCH" subscription is made before the request is started, so the handler is in
		// place when the reply arrives. Query and clientid are HTML-encoded to fit inside XML
		// attribute quotes; readerId is inserted as it is.
		ValreliaWS zws = new ValreliaWS(Model.getInstance().SEARCHWS, "SEARCH");
		String reqXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><request><operation opcode=\"READER_QUERY\"><params text=\"" + TextUtils.htmlEncode(String.valueOf(query)) + "\" catid=\"\" docid=\"\" clientid=\"" + TextUtils.htmlEncode(clientid) + "\" readerid=\""+Model.getInstance().readerId+"\"/></operation></request>";
		zws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqXml);

		// track search_query 
		Model.getInstance().eventTracker.track(CONSTANTS.EVENT_SEARCH, "DOCUMENT", Model.getInstance().readerId, "0", "0", "0", "", "", query, "0", clientid);
	}

	/**
	 * Called from onCreate and again from onConfigurationChanged, so the grid follows the current
	 * screen size and orientation.
	 */
	public void setDisplayParams(){
		Display display = this.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		display_Width = outMetrics.widthPixels;
		display_Height = outMetrics.heightPixels;
		int StatusBarHeight = Model.getInstance().statusBarHeight;
		float ppi = outMetrics.density;
		noColumns = display_Width/200;
		// Rows use the height left after a 100 dp header and the status bar, in 200 px cells. For
		// example, 1080x1920 at density 3 with a 75 px status bar gives (1920-300-75)/200 = 7
		// rows, 1080/200 = 5 columns and 35 items per page. The width needs at least 200 px, or
		// the divisions below are by zero; a lower height still gets one row.
		noRows = Math.max(1, (display_Height - (int)(100*ppi) - StatusBarHeight)/200);
		// Usable height is shared evenly among the rows, e.g. 1545/7 = 220 px per item in the
		// example above.
		item_height = (display_Height - (int)(100*ppi) - StatusBarHeight)/noRows;
		item_width = display_Width/noColumns;
		itemsPerPage=noRows*noColumns;
	}

	/**
	 * Keeps one PageFragment per position, so onResume and gridListener can reach the same
	 * instance the pager was given.
	 */
	public class PagerAdapter extends FragmentStatePagerAdapter {

		HashMap<String ,PageFragment> pages = new HashMap<String ,PageFragment>();

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			
			// Positions are keyed as strings, and a fragment is created only on the first request
			// for its position.
			PageFragment fragment = pages.get(String.valueOf(position));
			if (fragment == null) {
                fragment = new PageFragment();
                pages.put(String.valueOf(position), fragment);
                fragment.ctx=SearchScreen.this; //context
        	    Bundle args = new Bundle();
                args.putInt(PageFragment.ARG_SECTION_NUMBER, position);
                fragment.setArguments(args);
            }
			return fragment;
		}
		
		@Override
	    public int getItemPosition(Object object) {
	        // POSITION_NONE makes the pager treat every page as changed, so resetting the adapter
	        // lays the pages out again.
	        return POSITION_NONE;
	    }
		
		
		@Override
		public int getCount() {
			// Pages are rounded up: 50 documents at 35 per page gives ceil(1.43) = 2. With no
			// results there is still one empty page, so the pagination max is never below zero.
			int count = (int) Math.ceil((float)documents.size() / itemsPerPage);
			if (count == 0) {
				count = 1;
			}
			return count;
			
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This also runs right after onCreate, before any results exist. setQueue then builds an
		// empty queue and startDownload does nothing.
		PageFragment forPF = (PageFragment) searchPagerAdapter.getItem(pagenumber);
		forPF.setQueue(pagenumber);
		forPF.startDownload();
	}

	public static class PageFragment extends Fragment {

		/**
		 * Set by the adapter before the view is created, and used by shelfView to build its views.
		 */
		public Context ctx;
		String docid ;
        public static final String ARG_SECTION_NUMBER = null;
        /**
         * Maps each thumbnail path to the frame that shows it, so a finished download can find its
         * frame.
         */
        private HashMap<String, GridFrame> itemHash;
    	ArrayList<HttpDownload> queue=null;
    	/**
    	 * Static, so it holds the page last written by any fragment's shelfView or setQueue, not
    	 * this fragment's own page.
    	 */
    	public static int current_page;

    	public PageFragment(){
        	itemHash = new HashMap<String, GridFrame>();

    	}
    	
		/**
		 * queue must already be set by shelfView or setQueue; an empty queue starts nothing.
		 */
		public void startDownload(){
			if(queue.size()>0){
				Model.getInstance().cacheMgr.initiateForegroundDownloads(queue);
			}
		}
		
		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return shelfView();
        }
		
		/**
		 * Places frames on a FrameLayout with margins and no row or column layout. Each frame gets
		 * a left margin of its column times item_width, a matching right margin for the columns
		 * after it, and top and bottom margins the same way for rows.
		 */
		public FrameLayout shelfView() {
			FrameLayout shelves=new FrameLayout(ctx);
			int lOffset=0,tOffset=0;
			int rOffset=(noColumns-1)*item_width;
			int bOffset=(noRows-1)*item_height;
			int items=0,i=0;
			current_page = getArguments().getInt(ARG_SECTION_NUMBER);
			// The page covers indexes [itemsPerPage*page, min(itemsPerPage*(page+1), size)). With
			// 35 per page and 50 documents, page 1 covers 35 to 49.
			items=(itemsPerPage)*(current_page+1);
			if(items>documents.size()){
				items=documents.size();
			}
			queue = new ArrayList<HttpDownload>();
			for(i=itemsPerPage*current_page ; i < items ; i++){
				DocumentEntity de = documents.get(i);
				// The same relative thumbnail path is used as both the download source and the
				// local destination.
				String filePath = de.clientid +"/"+de.docId+"/ipad/Thumbnail.jpg";
				HttpDownload download=new HttpDownload(filePath,filePath);
				download.subscribe("DOWNLOAD_COMPLETE",download,onDocumentDownloadHandler);	
				GridFrame frame=new GridFrame(ctx,item_width,item_height-5);
				FrameLayout.LayoutParams flp=new FrameLayout.LayoutParams(item_width,item_height-5);
				flp.setMargins(lOffset,tOffset+5,rOffset,bOffset);
				frame.setTag(de);
				frame.setLayoutParams(flp);

				// A thumbnail not yet fully on disk gets a placeholder and is queued. One already
				// on disk is decoded at once, and a failed decode leaves the frame blank.
				if(!download.isCompleteFileAvailable) {
					frame.setImageResource(R.drawable.index);
					if(documents.size()!=0){
						queue.add(download);
					}	
				} else {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getCompletePath(download.dstPath), options);       		
					if(bitmap != null) {
						frame.setBitmapDocument(bitmap);
					}
				}
				
				frame.setName(de.name);
				shelves.addView(frame);
				itemHash.put(download.dstPath, frame);
				frame.setOnClickListener(documentHandler);
				lOffset+=item_width;
				rOffset-=item_width;
				// i is a global index, but each page starts at a multiple of itemsPerPage, which
				// is rows times columns. With 5 columns, i = 4 therefore ends the first row of any
				// page.
				if((i+1)%noColumns==0){
					tOffset+=item_height;
					bOffset-=item_height;
					lOffset=0;
					rOffset=(noColumns-1)*item_width;
				}
			}
			// Only the first page starts its downloads while it is built; other pages start theirs
			// through onPageSelected. The single & evaluates both sides.
			if(queue.size()>0 & current_page==0){
				startDownload();
			}
			return shelves;
		}

		@SuppressWarnings("unchecked")
		private IEventListener onDocumentDownloadHandler = new IEventListener() {

			@Override
			public void onEventHandler(EventData obj) {
			}

			@Override
			public void onEventHandler(Object sender, EventData obj) {

				HttpDownload download = (HttpDownload)sender;
				// Each download is handled once, so the listener is removed as soon as it fires.
				download.unsubscribe("DOWNLOAD_COMPLETE",download,onDocumentDownloadHandler);

				// Downloads created by setQueue are new objects, but they share the dstPath used
				// as the key in shelfView. The frame built there is found either way.
				GridFrame item = itemHash.get(download.dstPath);

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getCompletePath(download.dstPath), options);        		
				if(bitmap != null){
					item.setBitmapDocument(bitmap);
				}
			}
		};
		
		/**
		 * Rebuilds the queue for a page with fresh downloads. Unlike shelfView, it queues every
		 * item on the page without checking isCompleteFileAvailable.
		 */
		public void setQueue(int position) {
			
			current_page = position;
			int items=(itemsPerPage)*(current_page+1);
			if(items>documents.size()){
				items=documents.size();
			}
			queue = new ArrayList<HttpDownload>();
			for(int i=itemsPerPage*current_page; i < items ; i++){
				DocumentEntity de = documents.get(i);
				String filePath = de.clientid +"/"+de.docId+"/ipad/Thumbnail.jpg";
				HttpDownload download=new HttpDownload(filePath,filePath);
				download.subscribe("DOWNLOAD_COMPLETE",download,onDocumentDownloadHandler);	
				if(documents.size()!=0){
					queue.add(download);
				}	
			}
		}
		
		private View.OnClickListener documentHandler = new View.OnClickListener() {
			public void onClick(View v) {
				DocumentEntity de = (DocumentEntity) v.getTag();
				Helper.launchContentViewer(getActivity(), de, true);
			}
		};
	}
	
	/**
	 * Attached only after results arrive. It keeps the dots, pagenumber and the downloads for the
	 * visible page in step.
	 */
	private ViewPager.SimpleOnPageChangeListener gridListener = new ViewPager.SimpleOnPageChangeListener() {

		public void onPageSelected(int position) {
			pagination.setProgress(position);
			PageFragment forPF = (PageFragment) searchPagerAdapter.getItem(position);
			pagenumber = position;
			forPF.setQueue(position);
			forPF.startDownload();
		}
	};
	
	@SuppressWarnings("unchecked")
	private IEventListener onSearchResultsHandler = new IEventListener() {
		@Override
		public void onEventHandler(Object sender, EventData obj) {

		}

		@Override
		public void onEventHandler(EventData obj) {

			// The subscription is one-shot: it is dropped before parsing.
			Model.getInstance().unsubscribe("SEARCH", onSearchResultsHandler);
			WSData data = (WSData)obj;
			try
			{
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser(); 
				xpp.setInput( new StringReader(data.responseXml));

				String docid = "";

				int eventType = xpp.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_DOCUMENT) {

					} else if(eventType == XmlPullParser.START_TAG) {
						if(xpp.getName().equals("SearchResults")) {

						} else if (xpp.getName().equals("Document")) {
							//find from the DB and use that data

							docid = xpp.getAttributeValue(null, "docid");		
							String desc = xpp.getAttributeValue(null, "desc");		
							String metadata = xpp.getAttributeValue(null, "metadata");		
							// This is the result's own clientid, and it shadows the activity's
							// filter field.
							String clientid = xpp.getAttributeValue(null, "clientid");		
							String contenttype = xpp.getAttributeValue(null, "contenttype");		
							String contentwidth = xpp.getAttributeValue(null, "width");		
							// A missing or non-numeric pagecount throws and ends parsing in the
							// catch block. The documents gathered so far are kept, and the pager
							// is still set up below.
							int pagecount = Integer.parseInt(xpp.getAttributeValue(null, "pagecount"));
							String contentheight = xpp.getAttributeValue(null, "height");		
							String name = xpp.getAttributeValue(null, "name");
							String averagerating = "0";
							int downloaded = 0 ;
							int isLocal = 0;
							String isshared ="";
							String lastviewedon = "";
							int isFavourite = 0;
							String originalidstr = "";
							String ratingcount = "0";
							String sharedon = "";
							String sharerid = "";
							String sharername = "";
							String clientname = "";
							String weburl = xpp.getAttributeValue(null, "weburl");		
													
							// A new entity is saved only when the docid is unknown. An existing
							// record is kept unchanged, and its stored values are what the grid
							// shows.
							DocumentEntity de = Model.getInstance().facade.getDocument(docid);
							if(de==null){
								DocumentEntity newDoc = new DocumentEntity(averagerating, contentheight, contenttype, contentwidth, desc, docid, downloaded, isFavourite, isLocal, isshared, lastviewedon, metadata, name, originalidstr, pagecount, ratingcount, sharedon, sharerid, clientid, clientname, sharername, weburl);
								Model.getInstance().facade.saveDocument(newDoc);	
							}
						} else if (xpp.getName().equals("Page")) {

						}
					} else if(eventType == XmlPullParser.END_TAG) {
						if(xpp.getName().equals("Document")) {
							// The facade's record is added at each Document end tag, so a docid
							// that appears twice is listed twice.
							documents.add(Model.getInstance().facade.getDocument(docid));
						}
					}
					eventType = xpp.next();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			// Setting the adapter only now makes getCount see the filled list.
			searchPager.setAdapter(searchPagerAdapter);
			pagination.setMax(searchPagerAdapter.getCount() - 1);
			pagination.setProgress(0);
			pagination.setVisibility(View.VISIBLE);
			searchPager.setOnPageChangeListener(gridListener);
		}

	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Grid sizes are recomputed and the adapter is reset so pages are laid out again with the
		// new sizes. The pager then returns to the page that was showing.
		setDisplayParams();
		searchPager.setAdapter(searchPagerAdapter);
		pagination.setMax(searchPagerAdapter.getCount() - 1);
		searchPager.setCurrentItem(pagenumber);
		pagination.setProgress(pagenumber);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//clear the queue
			Model.getInstance().cacheMgr.clearForegroundQueue();
			
			finish();
		}
		// super still receives the key, including Back after finish.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_screen, menu);
		return true;
	}
}
