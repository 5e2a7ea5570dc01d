/*
 * Shows the client list as pages of folder tiles laid over shelf images in a ViewPager. The outer
 * fragment measures the display and stores the grid geometry and the client list in static fields,
 * which the static PageFragment reads when it builds a page. The adapter keeps one PageFragment
 * per page. Each page places a fixed "My Likes" tile at slot 0 and client k at slot k+1, and
 * queues image downloads for tiles whose file is not yet available; a finished download sets that
 * tile's bitmap. A long press turns on edit mode through a shared app-state flag and a
 * REFRESH_FRAGMENT event, and close-button events lead to a confirmed delete over the web service,
 * or to a saved draft when offline.
 */
package com.valrelia.community.views.homescreen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valrelia.community.CONSTANTS;
import com.valrelia.community.R;
import com.valrelia.community.foundation.FileUtils;
import com.valrelia.community.foundation.Helper;
import com.valrelia.community.foundation.Utils;
import com.valrelia.community.foundation.database.entity.ClientEntity;
import com.valrelia.community.foundation.database.entity.DraftEntity;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.event.IEventListener;
import com.valrelia.community.foundation.event.WSData;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.HttpDownload;
import com.valrelia.community.foundation.network.ValreliaWS;
import com.valrelia.community.views.DocGridActivity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ClientGridView extends Fragment
{
	ViewPager cgridpager;
	
	/**
	 * Static so the static PageFragment can read it. Because of the extra likes tile, the grid
	 * holds clients.size()+1 slots.
	 */
	static ArrayList<ClientEntity> clients = null;
	
	static int display_Width = 0;
	static int display_Height = 0;
	/**
	 * Defaults only; setDisplayParams replaces all the geometry fields before any page is built.
	 */
	static int noColumns = 3;
	static int noRows = 3;	
	static int itemsPerPage = 0;
	static int item_width = 0;
	static int item_height = 0;
	/**
	 * Last selected page, kept so that onResume and onConfigurationChanged can restart downloads
	 * on it and return to it.
	 */
	static int pagenumber = 0;

	PagerAdapter cgPagerAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.frag_client_grid_view, container, false);
		
		// Must run before the adapter is created, because getCount divides by itemsPerPage and
		// shelfView uses every size computed here.
		setDisplayParams();
		clients = Model.getInstance().facade.getAllClients();
		
		//Instantiating objects
		cgridpager = (ViewPager) view.findViewById(R.id.cpager);
		// Keeps one page on each side of the current one alive, so their tiles and itemHash
		// entries survive while swiping.
		cgridpager.setOffscreenPageLimit(1);
		
		cgPagerAdapter = new PagerAdapter(getChildFragmentManager());
		cgridpager.setAdapter(cgPagerAdapter);
		cgridpager.setOnPageChangeListener(cgridListener);	
			
		return view;
	}
	
	// set grid dimensions and itemsPerPage
 	public void setDisplayParams() {
 		Display display = getActivity().getWindowManager().getDefaultDisplay();
 	    DisplayMetrics outMetrics = new DisplayMetrics ();
 	    display.getMetrics(outMetrics);
 	      	    
 	    display_Width = outMetrics.widthPixels;
 	    display_Height = outMetrics.heightPixels;
 	    // Height taken by the navigation bar dimension plus the status bar height recorded in the
 	    // model; it is removed from the usable height below.
 	    int StatusBarHeight = getResources().getDimensionPixelSize(R.dimen.navbar_height) + Model.getInstance().statusBarHeight;
 	    float gridframe_height = getResources().getDimension(R.dimen.gridframe_height);
 	    float ppi = outMetrics.density;
 	    
 	    // Columns are the display width divided by the tile size, rounded. Example: width 1080 px
 	    // and tile 300 px gives 3.6, so 4 columns with item_width 270.
 	    noColumns = Math.round(display_Width/(gridframe_height));
 	    // Reserves 50 dp plus the bars before fitting rows. Example: height 1920, density 3 and
 	    // bars of 200 px leave 1920-150-200 = 1570, and 1570/300 rounds to 5 rows, giving
 	    // item_height 314.
 	    noRows = Math.round((display_Height-(50*ppi)-StatusBarHeight)/(gridframe_height));
 	    item_height =(int) (display_Height-(50*ppi)-StatusBarHeight)/noRows;
 	    item_width = display_Width/noColumns;

 		itemsPerPage = noRows*noColumns;
 	}	

 	/**
 	 * Recomputes the geometry for the new orientation. With getItemPosition returning
 	 * POSITION_NONE, notifyDataSetChanged lays the pages out again at the new sizes, and the saved
 	 * page is then reselected.
 	 */
 	public void onConfigurationChanged(Configuration newConfig) 
 	{
 		super.onConfigurationChanged(newConfig);
 		setDisplayParams();
 		cgPagerAdapter.notifyDataSetChanged();
 		cgridpager.setCurrentItem(pagenumber);
 	}
 	
	
 	/*OnPageChangeListenner for home grid view*/
 	private ViewPager.SimpleOnPageChangeListener cgridListener = new ViewPager.SimpleOnPageChangeListener() {
		public void onPageSelected(int position) 
		{
			// Only page 0 starts downloads while building its view, so every other page rebuilds
			// its queue and starts its downloads here when it becomes visible.
			pagenumber = position;
			ClientGridView.PageFragment forDSF = (ClientGridView.PageFragment) (cgPagerAdapter.getItem(pagenumber));
			forDSF.setQueue(pagenumber);
			forDSF.startDownload();
		}
 	};
    
	@Override
 	public void onResume() 
 	{
 		super.onResume();
 		// Drops pending foreground downloads so that only the current page's queue, started below,
 		// competes for them.
 		Model.getInstance().cacheMgr.clearForegroundQueue();
 		refreshData();
		// Paired with the unsubscribe in onPause, so refresh events rebuild the grid only while
		// this fragment is resumed.
		Model.getInstance().subscribe("REFRESH_FRAGMENT", getActivity(), refreshHandler);
		ClientGridView.PageFragment forDSF = (ClientGridView.PageFragment) (cgPagerAdapter.getItem(pagenumber));
		forDSF.setQueue(pagenumber);
		forDSF.startDownload();
 	}
 	
	@Override
	public void onPause() 
	{
		Model.getInstance().unsubscribe("REFRESH_FRAGMENT", getActivity(), refreshHandler);
		super.onPause();
	}
	
	/* Refreshing local variables*/
	public void refreshData()
	{
		clients = Model.getInstance().facade.getAllClients();
		cgPagerAdapter.notifyDataSetChanged();
	}

	@Override
	  public void onDestroy() 
	  {
		//set the editClientGrid flag to false here
		Model.getInstance().appState.editClientGrid = false;	
		Model.getInstance().cacheMgr.clearForegroundQueue();
	    super.onDestroy();
	    System.out.println("=============Destroyed");
	}
	
	/*Event to refresh the List */
	public IEventListener refreshHandler = new IEventListener() {	
		public void onEventHandler(EventData obj) {}
		public void onEventHandler(Object sender, EventData obj) 
		{
			// Fired when edit mode is toggled and after a successful delete. Reloading the list
			// changes getCount, and the pages are rebuilt.
			clients = Model.getInstance().facade.getAllClients();
			cgPagerAdapter.notifyDataSetChanged();
		}
	};
 		
	//The <code>PagerAdapter</code> that will provide fragments representing each object in a collection.  
	public class PagerAdapter extends FragmentStatePagerAdapter 
	{
		//create new Hash map to store fragments
		HashMap<String, PageFragment> pages = new HashMap<String, PageFragment>();
		public PagerAdapter(FragmentManager fm) 
		{
			 super(fm);
		}

		/**
		 * Pages are cached by position. The section number argument is set only when a page is
		 * first created, so a later call with the same position returns the same instance, the one
		 * the listeners cast and drive.
		 */
		public Fragment getItem(int position) 
		{
			//check in in Hash Map for the fragment at position
			PageFragment fragment = pages.get(String.valueOf(position));
			//check whether the fragment exists in hash map or not
			if(fragment == null)
			{
				fragment = new PageFragment();
				//put the new fragment in hash map at position mentioned
				pages.put(String.valueOf(position), fragment);
				Bundle args = new Bundle();
		    	args.putInt("ARG_SECTION_NUMBER", position); // Our object is just an integer :-P
		    	fragment.setArguments(args);
			}
			//return fragment from hash map
			return fragment;
		}

		/**
		 * POSITION_NONE makes the pager treat every page as stale on each notifyDataSetChanged, so
		 * their views are rebuilt from the current client list and geometry.
		 */
		public int getItemPosition(Object object) 
		{
			//return position -2 so that its called each time notifyDataSetChanged() is called.
		    return POSITION_NONE;
		}
		
		public int getCount() 
		{
			// Counts the likes tile as one extra item. Example: with itemsPerPage 9, 8 clients
			// fill one page (9/9), while 9 clients need two (10/9 rounds up).
			int count = (int)Math.ceil(((clients.size()+1f)/itemsPerPage));
			if(count == 0)
				count = 1;
			return count; 
		}
	}
	
	/**
	 *  PageFragment inner <code>Fragment</code> class which creates the UI of each of the pages of <code>ViewPager</code>. 
	 */
	public static class PageFragment extends Fragment 
	{
		public int current_page;
		 
		/**
		 * Maps a download's destination path to its tile, so a finished download finds the tile to
		 * update. onPause and onDestroy also iterate it to unsubscribe and dispose the tiles.
		 */
		private HashMap<String, GridFrame> itemHash = new HashMap<String, GridFrame>();
		/**
		 * Rebuilt by shelfView and setQueue; startDownload reads it, so one of them must run
		 * first.
		 */
		ArrayList<HttpDownload> queue = null;
		
		/*Event for download requests completion */
		final private IEventListener onClientDownloadHandler = new IEventListener(){
			public void onEventHandler(EventData obj) {}
		    public void onEventHandler(Object sender, EventData obj)
		    {
		    	HttpDownload download = (HttpDownload)sender;
		    	// Unsubscribes at once, so each download object updates its tile only once.
		    	download.unsubscribe("DOWNLOAD_COMPLETE", download, onClientDownloadHandler);
		    	// A download whose path belongs to no tile on this page is ignored.
		    	GridFrame item = itemHash.get(download.dstPath);
				if(item != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig=Bitmap.Config.ARGB_8888;
					Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getCompletePath(download.dstPath), options);
					if(bitmap != null)
						item.setBitmapClient(bitmap);
				}
		     }		    
		 };	    
		 
		public void startDownload() 
		{
			// An empty queue means every image on the page was already available.
			if (queue.size() > 0)
			Model.getInstance().cacheMgr.initiateForegroundDownloads(queue);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
		{
			return shelfView();
		}
		
		@Override
		  public void onDestroy() 
		  {
		    Iterator<Map.Entry<String, GridFrame>> iter = itemHash.entrySet().iterator();
		    while (iter.hasNext()) 
		    {
		    	Map.Entry<String,GridFrame> pair = iter.next();
		    	// Releases every tile this page created.
		    	pair.getValue().dispose();
		    }
		    super.onDestroy();
		}		 

		@Override
		public void onPause() {
			/*Unsubscribing for the clicked event of the grid frame */
		     Iterator<Map.Entry<String, GridFrame>> iter = itemHash.entrySet().iterator();
			    while (iter.hasNext()) {
			    	Map.Entry<String,GridFrame> pair = iter.next();
			    	// Undoes the close-button subscriptions made in shelfView for each client
			    	// tile.
			    	Model.getInstance().unsubscribe("CLOSEBUTTON_CLICK",
													pair.getValue(),
													deleteClickListener);
			    }
			super.onPause();
		}

		public FrameLayout shelfView()
		{
			//Getting plank height
			int PLANK_HEIGHT = getActivity().getResources().getDimensionPixelSize(R.dimen.gridframe_plank_height);
			
			//Defining layout offsets
			int lOffset = 0;
			int rOffset = 0;
			// Puts the first plank's top at the bottom of the first row of tiles: text padding
			// plus one row, minus the plank height. Each later plank moves down one row.
			int tOffset = getActivity().getResources().getDimensionPixelSize(R.dimen.gridframe_text_padding)+item_height-PLANK_HEIGHT;
			int bOffset = item_height*(noRows-1);
			
			//Defining Shelves array
			int[] shelfbg = {R.drawable.shelf1rack, R.drawable.shelf2rack, R.drawable.shelf3rack, R.drawable.shelf4rack};
			
			//Root Frame layout
			FrameLayout shelves = new FrameLayout(getActivity());
			
			//placing Shelves
			 for(int i = 0; i < noRows; i++)
			 {
				 // Planks are full width and 5/4 of the plank dimension tall, so each overlaps the
				 // row below a little.
				 FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(display_Width, PLANK_HEIGHT*5/4);
				 flp.setMargins(lOffset, tOffset, rOffset, bOffset);
				 LinearLayout shelf = new LinearLayout(getActivity());
				 //Setting Shelf design pattern according to its position
				 shelf.setBackgroundResource(shelfbg[i%4]);
				 shelf.setClickable(false);
				 shelf.setLayoutParams(flp);
				 shelves.addView(shelf);
				 //Setting height for shelves
				 tOffset += item_height;
				 bOffset -= item_height;
			 }
			
			 //Resetting left, right, top and bottom margins back
			lOffset = 0;
			tOffset = getActivity().getResources().getDimensionPixelSize(R.dimen.gridframe_text_padding);
			// Tiles are placed with margins. The left and top margins grow while the right and
			// bottom margins shrink by the same step, so the margins on each axis always add up to
			// the grid size minus one tile.
			rOffset = (noColumns -1)*item_width;
			bOffset = (noRows -1)*item_height;
			
			current_page = getArguments().getInt("ARG_SECTION_NUMBER");	
			// count is the exclusive end slot, capped at the last slot. Example: with itemsPerPage
			// 9 and 12 clients, page 1 starts at 9, the cap cuts count from 18 to 13, and slots 9
			// to 12 show clients 8 to 11.
			int count = itemsPerPage*(current_page+1);
			if(count > clients.size()+1)
			{
				count = clients.size()+1;
			}
			queue = new ArrayList <HttpDownload>();
			
			//Adding folders at particular position as per size allotted
			int i=itemsPerPage*current_page;
			for(; i<count; i++)
			{
				// Slot 0 exists only on page 0 and shows the likes folder instead of a client.
				if(i==0)
				{
					GridFrame frame = new GridFrame(getActivity(), item_width, item_height-5);		
					FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(item_width, item_height-5);
					flp.setMargins(lOffset, tOffset+5, rOffset, bOffset);
					frame.setLayoutParams(flp);
					frame.setTag("likes");
					frame.setBackground(R.drawable.likes_folder);
					frame.setName("My Likes");
					/*Registering onclick event to gridframe*/
					frame.setOnClickListener(clientHandler);
					frame.setOnLongClickListener(longClickListener);
					shelves.addView(frame);
					lOffset += item_width;
					rOffset -= item_width;
				}
				else
				{
					ClientEntity ce = clients.get(i-1);
					// The same relative path is used as both the download source and the
					// destination.
					String filePath = ce.clientid + "/" + "images/clients/" + ce.clientid + "." + ce.format;
					HttpDownload download = new HttpDownload(filePath, filePath);
					//attach Event handler
					download.subscribe("DOWNLOAD_COMPLETE", download, onClientDownloadHandler);
					GridFrame frame = new GridFrame(getActivity(), item_width, item_height-5);
					/*Registering close button click event of gridframe*/
					Model.getInstance().subscribe("CLOSEBUTTON_CLICK",frame,deleteClickListener);
					/*Setting layout parameters of gridframe*/
					FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(item_width, item_height-5);
					flp.setMargins(lOffset, tOffset+5, rOffset, bOffset);
					frame.setTag(ce.clientid);
					frame.setLayoutParams(flp);
					frame.setBackground(R.drawable.folder);
					
					/*Cheking whether the passed client is QRcode or not */
					if(ce.clientid.equalsIgnoreCase("Scanned")) {
						Bitmap bm = BitmapFactory.decodeResource(getActivity().getResources(),R.drawable.qrcode_icon);
						if(bm != null)
							frame.setBitmapClient(bm);
					}
					/*Check whether the respective File is present in the mention location*/
					if(download.isCompleteFileAvailable) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig=Bitmap.Config.ARGB_8888;
						Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getCompletePath(download.dstPath), options);
						if(bitmap != null)
							frame.setBitmapClient(bitmap);
					}else {
						queue.add(download);
					}
					/*Setting up text to GridFrame Image layout*/		
					frame.setName(ce.name);
					shelves.addView(frame);
					// Same dstPath key that the completion handler looks up.
					itemHash.put(download.dstPath, frame);
					frame.setOnClickListener(clientHandler);
					frame.setOnLongClickListener(longClickListener);
					lOffset += item_width;
					rOffset -= item_width;
					// Wraps after the last column. It uses the absolute slot number, which works
					// because each page starts at a multiple of itemsPerPage and so of noColumns.
					// Example: with 4 columns, the rows end at slots 3, 7 and 11.
					if((i+1)%noColumns == 0)
					{
						tOffset += item_height;
						bOffset -= item_height;
						//resetting lOffset and rOffset so as to place the folders in next line
						lOffset = 0;
						rOffset = (noColumns -1)*item_width;
					}
				}
			 }	
			 //Check whether it is the first page or not to start downloads
			 if(queue.size() > 0 & current_page == 0)
				 startDownload();
			 
			 /*Creating on long Click event to allow editing for grid page on pressing Frame Layout */
			 shelves.setOnLongClickListener(longClickListener);
			 
			 /*Creating click event to leave edit mode of grid Page */
			shelves.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap on the background always leaves edit mode and rebuilds the grid.
					Model.getInstance().appState.editClientGrid = false;
					Model.getInstance().fireEvent("REFRESH_FRAGMENT", getActivity(), new WSData(""));
				}
			});
			return shelves;
		}
		
		
		/**
		 * Recomputes the same slot range as shelfView without building views. The new downloads
		 * use the same paths as the itemHash keys, so their completions still reach the existing
		 * tiles.
		 */
		public void setQueue(int position)
		{
			current_page = position;
			int count = itemsPerPage*(current_page+1);
			if(count > clients.size()+1)
			{
				count = clients.size()+1;
			}
			
			queue =new ArrayList <HttpDownload>();
			
			for (int i=itemsPerPage*current_page; i<count; i++)
			{
				if(i>0)
				{
					ClientEntity ce = clients.get(i-1);
					String filePath = ce.clientid + "/" + "images/clients/" + ce.clientid+ "." + ce.format;
					HttpDownload download = new HttpDownload(filePath, filePath);
					//attach Event handler
					download.subscribe("DOWNLOAD_COMPLETE", download, onClientDownloadHandler);
					if((!download.isCompleteFileAvailable) && (clients.size()!= 0))
					{
						queue.add(download);
					}	
				}
			}
		}
		 
		 /* On click handler for client page*/
		 private View.OnClickListener clientHandler = new View.OnClickListener() 
		 {
			 public void onClick(View v) 
			 {
				 // While edit mode is on, a tap leaves edit mode instead of opening the client.
				 if(Model.getInstance().appState.editClientGrid == true) 
				 {
					 Model.getInstance().appState.editClientGrid = false;
					 Model.getInstance().fireEvent("REFRESH_FRAGMENT", getActivity(), new WSData(""));	 
				 } 
				 else 
				 {
					 // The tag is the client id, or "likes" for the first tile.
					 String id = (String)v.getTag();
					 Intent intent = new Intent(getActivity(), DocGridActivity.class);
					 intent.putExtra("clientid", id);
					 startActivityForResult(intent, CONSTANTS.SCREEN_DOCUMENTGRID);
				 }
			 }
		 };
		 
		 /* On long click handler for client page, changes images to delete images*/
		 private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Turns on edit mode for every page through the shared flag, and the refresh event
				// rebuilds them. Returning true consumes the press, so no click follows.
				Model.getInstance().appState.editClientGrid = true;
				Model.getInstance().fireEvent("REFRESH_FRAGMENT", getActivity(), new WSData(""));
				return true;
			}
		};
		
		/**
		 * Holds the id of the most recently confirmed delete; the response handler reads it to
		 * remove that client locally.
		 */
		String clientid;
		
		private IEventListener deleteClickListener =  new IEventListener() {
			public void onEventHandler(EventData obj) {
			}
			@Override
			public void onEventHandler(Object sender, EventData obj) {
				// Do something with clientid stored in EventData
				final String tag = (String)obj.data;
				/*Asking the user to confirm the deletion*/
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			     builder.setMessage("Do you really want to delete this vendor ?")
			     .setTitle("Valrelia")
			     .setCancelable(false)
			     .setPositiveButton("OK",
				     new DialogInterface.OnClickListener() {
					     @Override
					     public void onClick(DialogInterface dialog, int id) {
						     // yes
					    	 System.err.println("delete clicked");
					    	 clientid = tag;
						     // Delete request sent to the publishing web service, carrying the
						     // reader id and the chosen client id.
						     String reqXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><operation opcode=\"DELETE_READER_TENANT\"><params readerid=\"" + 
						    		 	Model.getInstance().readerId + "\" clientid=\"" + clientid + "\"/></operation></request>";
						     // Online, the response handler is subscribed before the request runs
						     // so it can catch the reply. Offline, the same request is saved as a
						     // draft.
						     if(Helper.isNetworkAvailable())
					    	 {
						    	/*If connection is available then publish*/ 
					    		Model.getInstance().subscribe("DELETE_TENANT",onDeleteTenantHandler);
					    		ValreliaWS zws = new ValreliaWS(Model.getInstance().PUBLISHINGWS, "DELETE_TENANT");
								zws.execute(reqXml);
					    	 }else
					    	 {
					    		 /*If not available then save into DB */
					    		Utils.displayAlert("Delete", "Network not available",
																	getActivity());
					    		DraftEntity draftEnt = new DraftEntity(Model.getInstance().PUBLISHINGWS,reqXml);
								Model.getInstance().facade.saveDraft(draftEnt);
					    	 }
					     }
				     })
			     .setNegativeButton("Cancel",
			    		 new DialogInterface.OnClickListener() {
					     @Override
					     public void onClick(DialogInterface dialog, int id) {
						     // Action for 'NO' Button
						     dialog.dismiss();
					     }
				     });
			     builder.show();
			}
		};
		
		private IEventListener onDeleteTenantHandler = new IEventListener() {
			@Override
			public void onEventHandler(Object sender, EventData obj) {
			}
			@Override
			public void onEventHandler(EventData obj) {
				// Unsubscribes first, so each subscription handles a single response.
				Model.getInstance().unsubscribe("DELETE_TENANT", onDeleteTenantHandler);
				WSData data = (WSData)obj;
				System.err.println("Deleted" + data.responseXml);
				// Parsing xml
				if(!data.responseXml.isEmpty()) {
					try {
						XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
						factory.setNamespaceAware(true);
						XmlPullParser xpp = factory.newPullParser();
						xpp.setInput(new StringReader(data.responseXml));
						int eventType = xpp.getEventType();
						while (eventType != XmlPullParser.END_DOCUMENT) {
							if(eventType == XmlPullParser.START_DOCUMENT) {
							} else if(eventType == XmlPullParser.START_TAG) {
								// Only the result attribute of the response tag decides success. A
								// missing attribute throws, and the catch below logs it. Success
								// removes the client locally and rebuilds the grid.
								if (xpp.getName().equals("response")) {
									if (xpp.getAttributeValue(null, "result").equalsIgnoreCase("success")) {
										Model.getInstance().facade.deleteClient(clientid);
										Model.getInstance().fireEvent("REFRESH_FRAGMENT", getActivity(), new WSData(""));
										/*Notifies the user about the successful deletion of the vendor*/
										Utils.displayAlert("Delete", "Vendor deleted Successfully", getActivity());
									}
								}
							} 
							eventType = xpp.next();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					/*Notifies the user if error occurs while making requst to ws*/
					Utils.displayAlert("Connection Error", "Encountered error while \n connecting to server", getActivity());
				}
			}
		};
	}
}
