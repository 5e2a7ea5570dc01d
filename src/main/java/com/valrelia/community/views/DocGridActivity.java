/*
 * Shows one client's documents, or the favourites when the client id is "likes", as a paged grid
 * of thumbnails drawn on shelves sized from the screen. setDisplayParams works out the grid,
 * refreshData loads the document list, and the adapter gives each page a PageFragment that lays
 * out GridFrames and queues thumbnail downloads. Grid metrics, clientId and the document list sit
 * in static fields because the static fragment class reads them, so both methods must run before
 * any page is built. Long-press, taps, delete and unlike fire "REFRESH_FRAGMENT", which reloads
 * the list and rebuilds every page.
 */
package com.valrelia.community.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelia.community.CONSTANTS;
import com.valrelia.community.R;
import com.valrelia.community.foundation.FileUtils;
import com.valrelia.community.foundation.Helper;
import com.valrelia.community.foundation.Utils;
import com.valrelia.community.foundation.database.entity.ClientEntity;
import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.database.entity.DraftEntity;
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
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds the pager, the search bar and the pagination dots; the static fields below are shared with
 * PageFragment.
 */
public class DocGridActivity extends FragmentActivity
{
	TextView title;
	ViewPager dgridpager;
	/**
	 * Filled by setDisplayParams; itemsPerPage is noRows times noColumns and sets the range of
	 * documents each page shows.
	 */
	static int noColumns, noRows, itemsPerPage;
	static int display_Width, display_Height, item_width, item_height;
	static String clientId;
	/**
	 * Index of the selected page, kept current by the page listener and saved so that the right
	 * fragments go into the state bundle.
	 */
	static int pagenumber = 0;
	/**
	 * Replaced as a whole by refreshData and refreshHandler; getCount, shelfView and setQueue all
	 * index into it.
	 */
	static ArrayList<DocumentEntity> documents;
	PagerAdapter dgPagerAdapter;
	EditText searchGrid;
	Button btnBackGrid, btnSearch, btnClose;
	DotsProgressBar pagination;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_doc_grid);
		// Keeps the soft keyboard hidden when the screen opens, even though the layout holds an
		// EditText.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		btnBackGrid = (Button) findViewById(R.id.btnBackGrid);
		searchGrid = (EditText) findViewById(R.id.textSearch);
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnClose = (Button) findViewById(R.id.btnCloseSearch);
		title = (TextView) findViewById(R.id.titleDocumentGrid);
		btnBackGrid.setOnClickListener(btnBackHandler);
		
		btnSearch.setOnClickListener(btnHandler);
		btnClose.setOnClickListener(btnHandler);
		
		searchGrid.setOnEditorActionListener(keyBoardListener);
		
		pagination = (DotsProgressBar) findViewById(R.id.paginationBarDocGrid);

		// The "clientid" extra names either a client or the literal "likes", which switches the
		// screen to favourites; it must be present, since equals is called on it below and in
		// several handlers.
		clientId = getIntent().getStringExtra("clientid");
		dgridpager = (ViewPager) findViewById(R.id.dpager);
		// Keeps two pages on each side of the current one alive.
		dgridpager.setOffscreenPageLimit(2);
	 	dgPagerAdapter = new PagerAdapter(getSupportFragmentManager());
	 	// setDisplayParams must come before refreshData, because refreshData asks the adapter for
	 	// getCount, which divides by itemsPerPage; the adapter is created first for the same
	 	// reason.
	 	setDisplayParams();
	 	refreshData();
	 	
	 	if(!clientId.equals("likes"))
	 	{
	 		// The client record is used without a null check, so the id must exist in the facade.
	 		ClientEntity client = Model.getInstance().facade.getClient(clientId);
	 		title.setText(client.name);
	 	}
	 	else
	 		title.setText("My Likes");

		dgridpager.setAdapter(dgPagerAdapter);
		
		if(savedInstanceState!=null)
		{
			pagenumber = savedInstanceState.getInt("pagenumber");
		}
		else
			pagenumber = 0;

		// The dots run from 0 to count-1: with 25 documents and 12 per page, getCount is 3 and the
		// maximum is 2.
		pagination.setMax(dgPagerAdapter.getCount()-1);
		pagination.setProgress(pagenumber);
		dgridpager.setOnPageChangeListener(gridListener);
	}
	
	/**
	 * On every page change it moves the dots, records the page, rebuilds that page's download
	 * queue and starts the downloads.
	 */
	private ViewPager.SimpleOnPageChangeListener gridListener = new ViewPager.SimpleOnPageChangeListener() 
    {
        public void onPageSelected(int position)
        {
        	pagination.setProgress(position);
        	// getItem returns the fragment stored under this position in the adapter's pages map,
        	// or creates a new one if none is stored.
        	PageFragment forPF = (PageFragment)dgPagerAdapter.getItem(position);
        	pagenumber = position;
        	// setQueue queues every thumbnail of the page, cached or not, before startDownload
        	// hands them on.
        	forPF.setQueue(position);
        	forPF.startDownload();
        }
    };
    
    /**
     * Saves the current fragment and its neighbours under fixed keys; the bounds checks stop page
     * 0 from saving "prev" and the last page from saving "next".
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        outState.putString("clientid", clientId);
        outState.putInt("pagenumber", pagenumber);
        getSupportFragmentManager().putFragment(outState, "current", dgPagerAdapter.getItem(pagenumber));
        if(pagenumber>0)
        	getSupportFragmentManager().putFragment(outState, "prev", dgPagerAdapter.getItem(pagenumber-1));
        if(pagenumber<dgPagerAdapter.getCount()-1)
        	getSupportFragmentManager().putFragment(outState, "next", dgPagerAdapter.getItem(pagenumber+1));
        
        super.onSaveInstanceState(outState);
    }

	/**
	 * Puts the restored fragments back into the adapter's map under the same string keys getItem
	 * uses, so getItem returns them and does not create fresh ones.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState!=null)
		{
			clientId = savedInstanceState.getString("clientid");
			pagenumber = savedInstanceState.getInt("pagenumber");
			dgPagerAdapter.pages.put(String.valueOf(pagenumber), (PageFragment)getSupportFragmentManager().getFragment(savedInstanceState, "current"));
			if(pagenumber>0)
				dgPagerAdapter.pages.put(String.valueOf(pagenumber-1), (PageFragment)getSupportFragmentManager().getFragment(savedInstanceState, "prev"));
			if(pagenumber<dgPagerAdapter.getCount()-1)
				dgPagerAdapter.pages.put(String.valueOf(pagenumber+1), (PageFragment)getSupportFragmentManager().getFragment(savedInstanceState, "next"));
		}
	}
	
	/**
	 * Subscribing here and unsubscribing in onPause means only the activity in the foreground
	 * answers refresh events; the list is reloaded because documents may have changed while it was
	 * away.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		Model.getInstance().subscribe("REFRESH_FRAGMENT", this, refreshHandler);
		searchGrid.setText(Model.getInstance().appState.lastSearched);
		refreshData();
	}

	@Override
	protected void onPause()
	{
		Model.getInstance().unsubscribe("REFRESH_FRAGMENT", this, refreshHandler);
		super.onPause();
	}

	/**
	 * Leaves edit mode and drops any pending foreground downloads when the screen goes away.
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		Model.getInstance().appState.editDocumentGrid = false;
		Model.getInstance().cacheMgr.clearForegroundQueue();
	}

	// lets just use a simple FragmentStatePagerAdapter
	public class PagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Fragments by page, keyed by String.valueOf(position); destroyItem removes an entry so
		 * the next getItem builds a new fragment.
		 */
		HashMap<String, PageFragment> pages = new HashMap<String, PageFragment>();

		public PagerAdapter(FragmentManager fm) 
		{
			super(fm);
		}

		@Override
		public  Fragment getItem(int position) 
		{
			// A new fragment gets its page index as an argument, which shelfView reads back.
			PageFragment fragment = pages.get(String.valueOf(position));
			if(fragment==null)
			{
				fragment = new PageFragment();
				pages.put(String.valueOf(position), fragment);
				Bundle args = new Bundle();
				args.putInt(PageFragment.ARG_SECTION_NUMBER, position);
				fragment.setArguments(args);
			}
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			pages.remove(String.valueOf(position));
			super.destroyItem(container, position, object);
		}

		/**
		 * Returning POSITION_NONE makes notifyDataSetChanged drop and re-create every page, which
		 * is how a refresh redraws the grid with the new list and edit flag.
		 */
		@Override
		public int getItemPosition(Object object)
		{
			// this means the fragment is not in pager
			return PagerAdapter.POSITION_NONE;
		}

		/**
		 * Pages are ceil(size / itemsPerPage), with at least one: 25 documents at 12 per page give
		 * ceil(2.08) = 3, and an empty list gives 0, raised to 1 so an empty page still shows.
		 */
		@Override
		public int getCount() 
		{
			int count = (int) Math.ceil((float)documents.size()/itemsPerPage);
			if(count==0)
				count = 1;
			return count;
		}

	}

	/**
	 * One page of the grid; itemHash maps each thumbnail path to its frame so a finished download
	 * can find the frame to update, and queue holds the page's downloads.
	 */
	public static class PageFragment extends Fragment
	{
		public static final String ARG_SECTION_NUMBER = null;
		private HashMap<String, GridFrame> itemHash = new HashMap<String, GridFrame>(); 
		ArrayList<HttpDownload> queue = null;
		public int current_page;
		String docid;
		/**
		 * Hands the queue to the cache manager's foreground downloads; the queue is set by
		 * shelfView or setQueue, so one of them must run first.
		 */
		public void startDownload()
		{
			if(queue.size()>0)
				Model.getInstance().cacheMgr.initiateForegroundDownloads(queue);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// Keeps this fragment instance across configuration changes.
			this.setRetainInstance(true);
			return shelfView();
		}

		/** Called when the fragment is destroyed */
		@Override
		public void onDestroy() 
		{
			GridFrame frame;
			Iterator<Map.Entry<String, GridFrame>> iter = itemHash.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, GridFrame> pair = iter.next();
				frame = pair.getValue();
				frame.dispose();
			}
			super.onDestroy();
		}
		
		/**
		 * Rebuilds the queue for the page but does not start it; downloads start in shelfView for
		 * page 0 or in the page listener.
		 */
		public void onResume()
		{
			super.onResume();
			setQueue(current_page);
		}
		
		/**
		 * Removes each frame's close-button subscription, picking the listener by the same "likes"
		 * test shelfView used, so the pair matches what was subscribed.
		 */
		public void onPause()
		{
			Iterator<Map.Entry<String, GridFrame>> iter = itemHash.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, GridFrame> pair = iter.next();
				if(!clientId.equalsIgnoreCase("likes"))
					Model.getInstance().unsubscribe("CLOSEBUTTON_CLICK", pair.getValue(), deleteClickListener);
				else
					Model.getInstance().unsubscribe("CLOSEBUTTON_CLICK", pair.getValue(), unlikeClickListener);
			}
			super.onPause();
		}

		/**
		 * Builds the page in two passes, shelf planks first and then the document frames on top,
		 * placing each child in a FrameLayout purely by margins.
		 */
		public FrameLayout shelfView()
		{
			int PLANK_HEIGHT = getActivity().getResources().getDimensionPixelSize(R.dimen.gridframe_plank_height);
			// The first plank's top is the text padding plus one row minus the plank, so it sits
			// at the foot of the first row; each pass moves the top margin down one row and the
			// bottom margin up one row.
			int lOffset = 0, rOffset = 0,
					tOffset = getActivity().getResources().getDimensionPixelSize(R.dimen.gridframe_text_padding) + item_height - PLANK_HEIGHT,
					bOffset = item_height * (noRows - 1);
			
			FrameLayout shelves = new FrameLayout(getActivity());
			// Four backgrounds are cycled with i%4, so a fifth row reuses the first one.
			int[] shelfbg = {R.drawable.shelf1rack, R.drawable.shelf2rack, R.drawable.shelf3rack, R.drawable.shelf4rack};
			for(int i=0; i<noRows; i++)
			{
				// Planks span the whole display and are 5/4 of the plank height in integer
				// arithmetic: a plank of 40 gives 50.
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(display_Width, PLANK_HEIGHT*5/4);
				flp.setMargins(lOffset, tOffset, rOffset, bOffset);
				LinearLayout shelf = new LinearLayout(getActivity());
				shelf.setBackgroundResource(shelfbg[i%4]);
				shelf.setClickable(false);
				shelf.setLayoutParams(flp);
				shelves.addView(shelf);
				tOffset+=item_height;
				bOffset-=item_height;
			}

			// Frame margins start at the top-left cell; the left margin grows and the right one
			// shrinks by one item width per column.
			lOffset = 0;
			tOffset = getActivity().getResources().getDimensionPixelSize(R.dimen.gridframe_text_padding);
			rOffset = (noColumns-1)*item_width;
			bOffset = (noRows-1)*item_height;

			GridFrame frame;
			DocumentEntity de;

			current_page = getArguments().getInt(ARG_SECTION_NUMBER);

			// The page covers indexes itemsPerPage*page up to the smaller of itemsPerPage*(page+1)
			// and the list size: with 12 per page and 25 documents, page 2 holds index 24 only.
			int count = itemsPerPage*(current_page+1);
			if(count>documents.size())
				count = documents.size();
			
			queue = new ArrayList<HttpDownload>();
			for(int i = itemsPerPage*current_page; i < count; i++)
			{
				de = documents.get(i);
				
				// The relative thumbnail path serves as both source and destination of the
				// download and as the itemHash key.
				String filePath = de.clientid+"/"+de.docId+"/ipad/Thumbnail.jpg";
				
				HttpDownload download = new HttpDownload(filePath, filePath);
				download.subscribe("DOWNLOAD_COMPLETE", download, onDocumentDownloadHandler);
				
				// Frames are 5 pixels shorter than a row and shifted down by 5 in their margin.
				frame = new GridFrame(getActivity(), item_width, item_height-5);
				
				// The close button means delete for a client's documents and unlike for
				// favourites.
				if(!clientId.equalsIgnoreCase("likes"))
					Model.getInstance().subscribe("CLOSEBUTTON_CLICK", frame, deleteClickListener);
				else
					Model.getInstance().subscribe("CLOSEBUTTON_CLICK", frame, unlikeClickListener);
				
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(item_width, item_height-5);
				flp.setMargins(lOffset, tOffset+5, rOffset, bOffset);
				// The frame's tag carries its DocumentEntity, which documentHandler reads back to
				// open the viewer.
				frame.setTag(de);
				frame.setLayoutParams(flp);
				// A valid cached thumbnail is decoded at once; otherwise a placeholder is shown
				// and the download is queued.
				if(download.isCompleteFileAvailable && FileUtils.isFileValid(download.dstPath))
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getCompletePath(download.dstPath), options);
					if(null!=bitmap)
						frame.setBitmapDocument(bitmap);
				}
				else
				{
					frame.setImageResource(R.drawable.index);
					if(documents.size()!=0)
						queue.add(download);
				}
				frame.setName(de.name);
				// contenttype must not be null, since equals is called on it.
				if(de.contenttype.equals("VIDEO"))
					frame.mPlay.setVisibility(View.VISIBLE);
				shelves.addView(frame);
				itemHash.put(download.dstPath, frame);
				frame.setOnClickListener(documentHandler);
				frame.setOnLongClickListener(longClickListener);
				
				lOffset+=item_width;
				rOffset-=item_width;
				// After every noColumns items the position wraps to the next row; the page's first
				// index is a multiple of noColumns, so rows line up, e.g. with 4 columns it wraps
				// after indexes 3, 7 and 11.
				if((i+1)%noColumns==0)
				{
					tOffset+=item_height;
					bOffset-=item_height;
					lOffset=0;
					rOffset = (noColumns-1)*item_width;
				}
			}

			// Only page 0 starts its downloads here, since no page-change event fires for the
			// first page shown.
			if(queue.size()>0 & current_page==0)
				startDownload();
			// A long press on the empty shelf area also enters edit mode, and a plain tap on it
			// leaves edit mode.
			shelves.setOnLongClickListener(longClickListener);
			shelves.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Model.getInstance().appState.editDocumentGrid = false;
					Model.getInstance().fireEvent("REFRESH_FRAGMENT", PageFragment.this.getActivity(), new WSData(""));
				}
			});
			return shelves;
		}
		
		/**
		 * Uses the same index range as shelfView but queues every thumbnail without checking for a
		 * cached file, and touches no frames.
		 */
		public void setQueue(int position)
		{
			current_page = position;
			DocumentEntity de;
			HttpDownload download;
			int count = itemsPerPage*(current_page+1);
			if(count>documents.size())
				count = documents.size();
			queue = new ArrayList<HttpDownload>();
			for(int i = itemsPerPage*current_page; i < count; i++)
			{
				de = documents.get(i);
				String filePath = de.clientid+"/"+de.docId+"/ipad/Thumbnail.jpg";
				download = new HttpDownload(filePath, filePath);
				download.subscribe("DOWNLOAD_COMPLETE", download, onDocumentDownloadHandler);
				if(documents.size()!=0)
					queue.add(download);
			}
		}
		
		/**
		 * Each download unsubscribes itself, then looks up its frame by path; if the frame is not
		 * in this fragment's itemHash or the file fails to decode, nothing changes.
		 */
		private IEventListener onDocumentDownloadHandler = new IEventListener()
		{
			public void onEventHandler(Object sender, EventData obj)
			{
				HttpDownload download = (HttpDownload)sender;
				download.unsubscribe("DOWNLOAD_COMPLETE", download, onDocumentDownloadHandler);
				GridFrame item = itemHash.get(download.dstPath);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;				
				Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getCompletePath(download.dstPath), options);
				if(null!=bitmap && null!=item)
					item.setBitmapDocument(bitmap);
			}
			public void onEventHandler(EventData obj) { }
		};

		/**
		 * In edit mode, shown by a visible delete button, a tap leaves edit mode and refreshes;
		 * otherwise it opens the document in the viewer.
		 */
		private View.OnClickListener documentHandler = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				GridFrame frame = (GridFrame)v;
				if(frame.delete.getVisibility()==View.VISIBLE)
				{
					Model.getInstance().appState.editDocumentGrid = false;
					Model.getInstance().fireEvent("REFRESH_FRAGMENT", PageFragment.this.getActivity(), new WSData(""));
				}
				else
				{
					DocumentEntity de = (DocumentEntity)v.getTag();
					Helper.launchContentViewer(PageFragment.this.getActivity(), de, false);
				}
			}
		};
		
		/**
		 * Returning true consumes the long press, so no click follows it.
		 */
		private View.OnLongClickListener longClickListener = new View.OnLongClickListener() 
		{
			public boolean onLongClick(View v)
			{
				Model.getInstance().appState.editDocumentGrid = true;
				Model.getInstance().fireEvent("REFRESH_FRAGMENT", PageFragment.this.getActivity(), new WSData(""));
				return true;
			}
		};

		/**
		 * Asks for confirmation, then sends a DELETE_READER_DOCUMENT request when the network is
		 * up, or shows an alert and stores the request as a draft when it is not.
		 */
		private IEventListener deleteClickListener = new IEventListener()
		{
			public void onEventHandler(Object sender, EventData obj)
			{
				final DocumentEntity tag = (DocumentEntity)obj.data;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(PageFragment.this.getActivity());
				builder.setMessage("Do you really want to delete this content ?")
						.setTitle("Valrelia")
						.setCancelable(false)
						.setPositiveButton("OK",
					            new DialogInterface.OnClickListener() 
								{
					               public void onClick(DialogInterface dialog, int id) 
					               {
					            	   System.err.println("delete clicked with ");
					            	   DocumentEntity de = tag;
					            	   // The id is kept on the fragment because the response
					            	   // handler receives only the response XML.
					            	   docid = tag.docId;
					            	   
					            	   String reqXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><operation opcode=\"DELETE_READER_DOCUMENT\">"+
					                        	"<params readerid=\""+ Model. getInstance().readerId +"\" clientid=\""+ de.clientid +"\" docid=\""+ de.docId+"\"/></operation></request>";
					                        
					                        if(Helper.isNetworkAvailable())
					                        {
					                        	// Subscribing before execute registers the handler
					                        	// by the time the DELETE_CONTENT event fires.
					                        	Model.getInstance().subscribe("DELETE_CONTENT", onDeleteContentHandler);
					                        	ValreliaWS zws = new ValreliaWS(Model.getInstance().PUBLISHINGWS, "DELETE_CONTENT");
					        					zws.execute(reqXml);
					        				}
					                        else
					                        {
					                        	Utils.displayAlert("Delete", "Network not available", PageFragment.this.getActivity());
					                        	// Offline, the same request is stored with the
					                        	// endpoint as a DraftEntity through the facade.
					                        	DraftEntity draftEnt = new DraftEntity(Model.getInstance().PUBLISHINGWS,reqXml);
					                        	Model.getInstance().facade.saveDraft(draftEnt);
					                        }
					               }
					           })
			           .setNegativeButton("Cancel",
					            new DialogInterface.OnClickListener() 
								{
					               public void onClick(DialogInterface dialog, int id)
					               {
					                    dialog.dismiss();
					               }
					            });
					builder.show();
			}
			public void onEventHandler(EventData obj) { }
		};
		
		/**
		 * Unlike changes the local record first, so the favourites list changes whether or not the
		 * network is up, then sends or drafts DELETE_READER_FAVORITE, tracks the event, alerts and
		 * refreshes.
		 */
		private IEventListener unlikeClickListener = new IEventListener()
		{
			public void onEventHandler(Object sender, EventData obj)
			{
				final DocumentEntity tag = (DocumentEntity)obj.data;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(PageFragment.this.getActivity());
				builder.setMessage("Do you really want to remove this content from Favourites?")
						.setTitle("Valrelia")
						.setCancelable(false)
						.setPositiveButton("OK",
					            new DialogInterface.OnClickListener() 
								{
					               public void onClick(DialogInterface dialog, int id) 
					               {
					            	   System.err.println("delete clicked with ");
					            	   DocumentEntity de = tag;
					            	   docid = tag.docId;
					            	   
					            	   de.isFavourite = 0;
										Model.getInstance().facade.saveDocument(de);
							 			
						 				String reqXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><request><operation opcode=\"DELETE_READER_FAVORITE\"><params readerid=\""+
														Model.getInstance().readerId+"\" contentid=\""+de.docId+"\"/></operation></request>";
							 			
							 			if (Helper.isNetworkAvailable()) 
							 			{
							 				Model.getInstance().subscribe("FAVOURITE", onFavouriteHandler);
							 				ValreliaWS zws = new ValreliaWS(Model.getInstance().PUBLISHINGWS,	"FAVOURITE");
							 				zws.execute(reqXml);
							 			} 
							 			else
							 			{
							 				DraftEntity draftEnt = new DraftEntity(Model.getInstance().PUBLISHINGWS, reqXml);
							 				Model.getInstance().facade.saveDraft(draftEnt);
							 			}
							 			
							 			// Documents of the "Scanned" client are not tracked, here
							 			// or in delete.
							 			if(!de.clientid.equals("Scanned"))
							 			{
							 				Model.getInstance().eventTracker.track(CONSTANTS.EVENT_FAVOURITE_REMOVE, de.contenttype, de.docId, Model.getInstance().readerId, de.docId, "0", "", "", "", "0", de.clientid);
							 			}
					            	  
					            	   
					            	   // The alert comes first: the refresh rebuilds the pages, which detaches this one.
					            	   Utils.displayAlert("Unlike", "Document removed from Favourites Successfully", PageFragment.this.getActivity());
					            	   Model.getInstance().fireEvent("REFRESH_FRAGMENT", PageFragment.this.getActivity(), new WSData(""));
					               }
					           })
			           .setNegativeButton("Cancel",
					            new DialogInterface.OnClickListener() 
								{
					               public void onClick(DialogInterface dialog, int id)
					               {
					                    dialog.dismiss();
					               }
					            });
					builder.show();
			}
			public void onEventHandler(EventData obj) { }
		};
		
		/**
		 * Only unsubscribes and prints the response; the result is not examined.
		 */
		private IEventListener onFavouriteHandler = new IEventListener() {
			public void onEventHandler(Object sender, EventData obj) { }
				
			public void onEventHandler(EventData obj) {
				Model.getInstance().unsubscribe("FAVOURITE", onFavouriteHandler);
				WSData data = (WSData) obj;
				System.err.println(data.responseXml);
				}
			};

		
		/**
		 * Handles the delete response: an empty body shows a connection error; otherwise the XML
		 * is walked and any parsing exception is printed.
		 */
		private IEventListener onDeleteContentHandler = new IEventListener() {
			public void onEventHandler(Object sender, EventData obj) {
			}

			public void onEventHandler(EventData obj) {
				
				Model.getInstance().unsubscribe("DELETE_CONTENT", onDeleteContentHandler);
				WSData data = (WSData) obj;
				System.err.println("Deleted" + data.responseXml);
				// The entity is read before it is deleted because its client id and content type
				// are needed afterwards.
				DocumentEntity de = Model.getInstance().facade.getDocument(docid);
				if (!data.responseXml.isEmpty()) 
				{
					XmlPullParserFactory factory;
					try 
					{
						factory = XmlPullParserFactory.newInstance();
						factory.setNamespaceAware(true);
						XmlPullParser xpp;
						xpp = factory.newPullParser();
						String result = "";
						xpp.setInput(new StringReader(data.responseXml));
						int eventType = xpp.getEventType();
						while (eventType != XmlPullParser.END_DOCUMENT) 
						{
							if (eventType == XmlPullParser.START_DOCUMENT) 
							{
							} 
							else if (eventType == XmlPullParser.START_TAG)
							{
								if (xpp.getName().equals("response"))
								{
									// Only a result of "success", in any case, deletes the local
									// document, tracks it, alerts and refreshes.
									result = xpp.getAttributeValue(null, "result");
									if (result.equalsIgnoreCase("success"))
									{
										Model.getInstance().facade.deleteDocument(docid);
										
										if(!de.clientid.equals("Scanned"))
										{
											Model.getInstance().eventTracker.track(CONSTANTS.EVENT_DELETE_DOCUMENT, de.contenttype, de.docId, Model.getInstance().readerId, de.docId, "0", "", "", "", "0", de.clientid);
										}
										
							            // The alert comes first: the refresh rebuilds the pages, which detaches this one.
							            Utils.displayAlert("Delete", "Document deleted Successfully", PageFragment.this.getActivity());
							            Model.getInstance().fireEvent("REFRESH_FRAGMENT", PageFragment.this.getActivity(), new WSData(""));
									}
								}
								else if(xpp.getName().equals("client"))
								{
									// A client element marked deleted removes the client as well;
									// de was read up front, so its client id is available
									// whichever order the tags arrive in.
									String del = xpp.getAttributeValue(null, "deleted");
									if(del.equalsIgnoreCase("true"))
									{
										Model.getInstance().facade.deleteClient(de.clientid);
									}
								}
							}
							eventType = xpp.next();
						}
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				} 
				else
					Utils.displayAlert("Connection Error", "Encountered error while \n connecting to server",PageFragment.this.getActivity());
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back runs the back button's click, which finishes the activity, and then passes the key
		// on as usual.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			btnBackGrid.performClick();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without adding items, so the menu is empty.
		return true;
	}

	/**
	 * Reloads the list, lets the adapter rebuild every page through POSITION_NONE, and resizes the
	 * dots to the new page count.
	 */
	public void refreshData()
	{
		if(!clientId.equals("likes"))
			documents = Model.getInstance().facade.getAllDocumentsForClient(clientId);
		else
			documents = Model.getInstance().facade.getAllFavourites();
		dgPagerAdapter.notifyDataSetChanged();
		pagination.setMax(dgPagerAdapter.getCount()-1);
	}
	
	/**
	 * Does the same work as refreshData for each "REFRESH_FRAGMENT" event received while the
	 * activity is resumed.
	 */
	public IEventListener refreshHandler = new IEventListener()
    {
        public void onEventHandler(Object sender, EventData obj)
        {
			if(!clientId.equals("likes"))
				documents = Model.getInstance().facade.getAllDocumentsForClient(clientId);
			else
				documents = Model.getInstance().facade.getAllFavourites();
			dgPagerAdapter.notifyDataSetChanged();
			pagination.setMax(dgPagerAdapter.getCount()-1);
        }
        public void onEventHandler(EventData obj) {}
    };
    
    /**
     * Columns are the display width over the gridframe_height dimension, and rows divide the
     * height left after subtracting 50 times the density and the bar heights: a 1080x1920 screen
     * at density 3 with bars of 200 and a dimension of 270 gives 4 columns of 270, round(1570/270)
     * = 6 rows of 261, and 24 items per page.
     */
    public void setDisplayParams()
	{
		Display display = getWindowManager().getDefaultDisplay();  
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		display_Width = outMetrics.widthPixels; 
		display_Height = outMetrics.heightPixels;
		int StatusBarHeight = getResources().getDimensionPixelSize(R.dimen.navbar_height)+Model.getInstance().statusBarHeight;
		float gridframe_height = getResources().getDimension(R.dimen.gridframe_height);
		float ppi = outMetrics.density;
		noColumns = Math.round(display_Width/gridframe_height);
		noRows =  Math.round((display_Height-50*ppi-StatusBarHeight)/gridframe_height);
		item_height = (int) (display_Height-50*ppi-StatusBarHeight)/noRows+0;
		item_width = (display_Width/noColumns);
		itemsPerPage = noRows*noColumns;
	}
    
    /**
     * Back simply finishes the activity.
     */
    private View.OnClickListener btnBackHandler = new View.OnClickListener()
	{
		public void onClick(View v)
		{
				finish();

		}
	};
	
	/**
	 * Search swaps the title and back button for the search field and close button, each side
	 * animated; close reverses it, and the scale animations grow or shrink the field horizontally
	 * from zero width.
	 */
	private View.OnClickListener btnHandler = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			TranslateAnimation btnUp = new TranslateAnimation(0,0,0,-50);
			TranslateAnimation btnDown = new TranslateAnimation(0,0,-50,0);
			ScaleAnimation btnRight = new ScaleAnimation(0,1,1,1);
			ScaleAnimation btnLeft = new ScaleAnimation(1,0,1,1);
			btnUp.setDuration(150);
			btnDown.setDuration(150);
			btnLeft.setDuration(250);
			btnRight.setDuration(150);
			if(v.equals(btnSearch))
			{
				title.setAnimation(btnUp);
				btnBackGrid.setAnimation(btnUp);
				
				btnSearch.setVisibility(View.GONE);
				title.setVisibility(View.GONE);
				btnBackGrid.setVisibility(View.GONE);
				btnClose.setAnimation(btnRight);
				searchGrid.setAnimation(btnRight);
				btnClose.setVisibility(View.VISIBLE);
				searchGrid.setVisibility(View.VISIBLE);
			}
			else if(v.equals(btnClose))
			{
				searchGrid.setAnimation(btnLeft);
				btnClose.setAnimation(btnLeft);
				
				searchGrid.setVisibility(View.GONE);
				btnClose.setVisibility(View.GONE);
				btnSearch.setVisibility(View.VISIBLE);
				title.setAnimation(btnDown);
				btnBackGrid.setAnimation(btnDown);
				btnBackGrid.setVisibility(View.VISIBLE);
				title.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * On the keyboard's search action it hides the keyboard, stores the query so onResume can
	 * restore it, and opens SearchScreen with the query and, unless viewing favourites, the client
	 * id; it returns true for every action, so other editor actions are consumed too.
	 */
	private TextView.OnEditorActionListener keyBoardListener = new TextView.OnEditorActionListener()
	{	    
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		{
			if(actionId == EditorInfo.IME_ACTION_SEARCH)
			{
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);				
				String query = searchGrid.getText().toString().trim();
				Model.getInstance().appState.lastSearched = query;
				Intent intent = new Intent(DocGridActivity.this, SearchScreen.class);
				intent.putExtra("query", query);
				if(!clientId.equals("likes"))
					intent.putExtra("clientid", clientId);
				startActivity(intent);
			}
			return true;
		}
	};
}
