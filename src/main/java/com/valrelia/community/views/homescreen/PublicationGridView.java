/*
 * Shows the branded client's documents as a paged grid of thumbnails laid over shelf backgrounds,
 * with one ViewPager page for each itemsPerPage documents. setDisplayParams works out rows,
 * columns and cell size from the screen and stores them in static fields, which the static
 * PageFragment reads when it builds its page, so it must run before the adapter creates any page.
 * The document list is also static and is shared by the adapter's page count and by every page.
 * Each page shows cached thumbnails at once and queues downloads for the rest, and the
 * download-complete handler decodes each file into its frame. Selecting a page, or resuming,
 * rebuilds that page's queue and starts it.
 */
package com.valrelia.community.views.homescreen;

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

import com.valrelia.community.R;
import com.valrelia.community.foundation.FileUtils;
import com.valrelia.community.foundation.Helper;
import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.event.IEventListener;
import com.valrelia.community.foundation.event.WSData;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.HttpDownload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PublicationGridView extends Fragment{
	ViewPager publicationPager=null;
	PagerAdapter publicationAdapter=null;

	/**
	 * Static so the static PageFragment can index it; getCount dereferences it, so it has to be
	 * loaded before the adapter is attached.
	 */
	static ArrayList<DocumentEntity>  documents = null;
	static int display_Width =0;
	static int display_Height =0;
	static int noColumns =3;
	static int noRows =3;
	static int itemsPerPage = 0;
	static int item_width = 0;
	static int item_height=0;
	/**
	 * Static, so it survives new instances of this fragment; it is also saved and restored through
	 * the instance-state bundle.
	 */
	static int pagenumber = 0;
	DotsProgressBar pagination;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_client_grid_view, container, false);
		documents = Model.getInstance().facade.getAllDocumentsForClient(Model.getInstance().brandedClientId);
		publicationPager = (ViewPager) v.findViewById(R.id.cpager);
		pagination = (DotsProgressBar) v.findViewById(R.id.pageBarClientGrid);
		pagination.setVisibility(View.VISIBLE);
		// Has to run before the adapter is created, because getCount and every page read
		// itemsPerPage and the cell sizes it sets.
		setDisplayParams();
		publicationPager.setOffscreenPageLimit(1);

		publicationAdapter = new PagerAdapter(getChildFragmentManager());
		publicationPager.setAdapter(publicationAdapter);
		// The dots are indexed from zero, so 20 documents at 9 per page give 3 pages and a max of
		// 2.
		pagination.setMax(publicationAdapter.getCount()-1);

		// Puts the restored page fragments back under their position keys so getItem returns them
		// instead of building new ones; the prev and next keys are read only when
		// onSaveInstanceState could have written them.
		if (savedInstanceState != null) {
			pagenumber = savedInstanceState.getInt("pagenumber");
			publicationAdapter.pages.put(String.valueOf(pagenumber), (PageFragment)  getChildFragmentManager().getFragment(savedInstanceState, "current"));
				if (pagenumber > 0)	publicationAdapter.pages.put(String.valueOf(pagenumber-1), (PageFragment)  getChildFragmentManager().getFragment(savedInstanceState, "prev"));
				if (pagenumber < (publicationAdapter.getCount()-1) )	publicationAdapter.pages.put(String.valueOf(pagenumber+1), (PageFragment)  getChildFragmentManager().getFragment(savedInstanceState, "next"));
		}
		pagination.setProgress(pagenumber);
		publicationPager.setOnPageChangeListener(pageListener);

		return v;
	}


	private ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
		public void onPageSelected(int position) {
			pagination.setProgress(position);
			pagenumber = position;

			// getItem returns the cached fragment for that position, so this refills the queue of
			// the page already on screen.
			PageFragment forDSF = (PageFragment) publicationAdapter.getItem(pagenumber);
			forDSF.setQueue(pagenumber);
			forDSF.startDownload();
		}
	};

	@Override
	public void onResume()  {
		super.onResume();
		// Starts downloads for the page restored or left open, since shelfView starts them by
		// itself only on page 0.
		PageFragment forPF = (PageFragment) publicationAdapter.getItem(pagenumber);
		forPF.setQueue(pagenumber);
		forPF.startDownload();
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("pagenumber", pagenumber);

		// Saves the current page and whichever neighbours exist under the same keys that
		// onCreateView reads back.
		getChildFragmentManager().putFragment(outState, "current", publicationAdapter.getItem(pagenumber));
		if (pagenumber > 0) getChildFragmentManager().putFragment(outState, "prev", publicationAdapter.getItem(pagenumber-1));
		if (pagenumber < (publicationAdapter.getCount()-1) ) getChildFragmentManager().putFragment(outState, "next", publicationAdapter.getItem(pagenumber+1));

		super.onSaveInstanceState(outState);
	}


 	public void setDisplayParams() {
 		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		display_Width = outMetrics.widthPixels;
		display_Height = outMetrics.heightPixels;
		// Height taken off the grid by the nav bar and status bar; a further 50 dp (50 times the
		// density, in pixels) is subtracted below.
		int StatusBarHeight = getResources().getDimensionPixelSize(R.dimen.navbar_height) + Model.getInstance().statusBarHeight;
		float gridframe_height=getResources().getDimension(R.dimen.gridframe_height);
		float ppi = outMetrics.density;
		
		// Example: width 1080 and frame height 360 give 3 columns; height 1920, density 3 and bar
		// height 200 give (1920-150-200)/360 = 4.36, rounded to 4 rows.
		noColumns   = Math.round( display_Width/gridframe_height );
		noRows 		= Math.round( (display_Height - 50*(ppi) - StatusBarHeight)/gridframe_height );
		
		// The cast applies before the integer division, so the same example gives 1570/4 = 392 px
		// per row, a width of 360 and 12 items per page.
		item_height = (int) ((display_Height - 50*(ppi) - StatusBarHeight) ) / noRows;
		item_width  = display_Width / noColumns;
		itemsPerPage = noRows * noColumns;

	}

	public void refreshData() {
		// The same documents as onCreateView. Because getItemPosition returns POSITION_NONE,
		// notifyDataSetChanged rebuilds every page.
		documents = Model.getInstance().facade.getAllDocumentsForClient(Model.getInstance().brandedClientId);
		 publicationAdapter.notifyDataSetChanged();
		// The page count can change with the reloaded list, so the dots' range is reset.
		pagination.setMax(publicationAdapter.getCount()-1);
	}

	// Adapter
	public class PagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Keyed by position, so every caller of getItem reaches the same fragment for a page.
		 * destroyItem removes the entry, so a rebuilt page gets a new fragment.
		 */
		HashMap <String,PageFragment> pages= new HashMap <String,PageFragment>();
		public PagerAdapter(FragmentManager fm) { super(fm);}

		@Override
		public Fragment getItem(int position) {
			// Creates a page only once per position and passes its index as ARG_SECTION_NUMBER,
			// which shelfView reads to choose its documents.
			PageFragment fragment = pages.get(String.valueOf(position));
			if (fragment == null){
				fragment = new PageFragment();
				pages.put(String.valueOf(position),fragment);
				Bundle args = new Bundle();
				args.putInt("ARG_SECTION_NUMBER", position);
				fragment.setArguments(args);
			}

			return  fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			pages.remove(String.valueOf(position));
			super.destroyItem(container, position, object);
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			// 20 documents at 12 per page give ceil(1.67) = 2 pages; with no documents the count
			// is forced to 1 so an empty shelf page still shows.
			int pageCount = (int) Math.ceil((float)documents.size() / (float) itemsPerPage );
			if (pageCount==0)
				pageCount=1;
			return pageCount;
		}

	}

	// Fragments
	public static class PageFragment extends Fragment {
		/**
		 * Maps each thumbnail's destination path to its frame, so the download handler can find
		 * the frame to update.
		 */
		private HashMap<String,GridFrame> itemHash = new HashMap<String,GridFrame> ();
		public int current_page=0;
		/**
		 * Null until shelfView or setQueue runs; startDownload dereferences it.
		 */
		ArrayList<HttpDownload> queue = null;
		String clientid;

		public void startDownload() {
			if (queue.size() > 0) {
				Model.getInstance().cacheMgr.initiateForegroundDownloads(queue);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return shelfView();
		}

		@Override
		public void onDestroy() {
			// Disposes every frame this page built when the fragment is destroyed.
			Iterator<Map.Entry<String, GridFrame>> iter = itemHash.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, GridFrame> pair = iter.next();
				GridFrame frame = pair.getValue();
				frame.dispose();
			}

			super.onDestroy();
		}

		@Override
		public void onPause() {
			super.onPause();
		}

		public FrameLayout shelfView() {
			int PLANK_HEIGHT=getActivity().getResources().getDimensionPixelSize(R.dimen.gridframe_plank_height);
			int lOffset = 0, rOffset = 0, tOffset=0, bOffset=0;

			// First plank sits at the foot of row one: for example row height 392, plank 60 and
			// padding 10 give a top margin of 342, and each later plank moves down by one row.
			tOffset = (item_height-PLANK_HEIGHT) + getActivity().getResources().getDimensionPixelSize(R.dimen.gridframe_text_padding);
			bOffset = item_height*(noRows-1);
			FrameLayout shelves =new FrameLayout(getActivity());

			// Rows cycle through the four shelf images by i % 4.
			int[] shelfbg = {R.drawable.shelf1rack, R.drawable.shelf2rack, R.drawable.shelf3rack, R.drawable.shelf4rack};


			for (int i=0; i< noRows; i++) {
				// Plank height is 5/4 of the plank dimension in integer arithmetic, so 60 gives
				// 75.
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(display_Width,PLANK_HEIGHT*5/4);
				flp.setMargins(lOffset, tOffset, rOffset, bOffset);
				LinearLayout shelf = new LinearLayout(getActivity());
				shelf.setBackgroundResource(shelfbg[(i % shelfbg.length)]);
				shelf.setClickable(false);
				shelf.setLayoutParams(flp);
				shelves.addView(shelf);
				tOffset = tOffset + item_height;
				bOffset = bOffset - item_height;
			}
			// Item margins start at the top-left cell: the right and bottom margins equal the
			// width of the columns and the height of the rows still to the right of and below it.
			lOffset = 0;
			tOffset = getActivity().getResources().getDimensionPixelSize(R.dimen.gridframe_text_padding);
			rOffset = (noColumns-1)*item_width;
			bOffset = (noRows-1)*item_height;

	        current_page = getArguments().getInt("ARG_SECTION_NUMBER");

			// The page covers indices from itemsPerPage*page up to the next page's start or the
			// end of the list; with 12 per page, page 1 and 20 documents, that is 12 to 19.
			int count = itemsPerPage*(current_page +1);
			if (count > documents.size()) {
				count = documents.size();
			}
			queue = new ArrayList<HttpDownload>();

			for (int i = itemsPerPage*current_page; i < count ; i++) {
				DocumentEntity de = documents.get(i);
				String filePath = de.clientid +"/"+ de.docId+"/ipad/Thumbnail.jpg";
				HttpDownload download = new HttpDownload(filePath,filePath);
				// Frames are 5 px shorter than a row and placed 5 px lower, which leaves a gap
				// above each frame.
				GridFrame frame = new GridFrame(getActivity(), item_width,item_height-5);
				FrameLayout.LayoutParams flp;
				
				flp = new FrameLayout.LayoutParams(item_width,item_height-5);
				flp.setMargins(lOffset, tOffset + 5, rOffset, bOffset);

				frame.setTag(de);
				frame.setLayoutParams(flp);

				// A valid cached thumbnail is decoded straight away; otherwise the placeholder is
				// shown and the download is subscribed and queued.
				if (download.isCompleteFileAvailable && FileUtils.isFileValid(download.dstPath)) {
					BitmapFactory.Options options = new BitmapFactory.Options();
				    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getCompletePath(download.dstPath), options);
					if (bitmap != null) {
						frame.setBitmapDocument(bitmap);
					}

				} else {
					frame.setImageResource(R.drawable.index);
					download.subscribe("DOWNLOAD_COMPLETE", download,onPublicationDownloadHandler);
					if (documents.size()!=0) 		queue.add(download);
					
				}

				frame.setMultiLineName(de.name);

				shelves.addView(frame);
				itemHash.put(download.dstPath, frame);
				frame.setOnClickListener(documentHandler);


				lOffset = lOffset + item_width;
				rOffset = rOffset - item_width;

				// Each page starts at a multiple of noColumns, so with 3 columns the wrap to the
				// next row comes after i = 2, 5 and so on, on every page.
				if ((i+1) % noColumns == 0) {
					tOffset = tOffset + item_height;
					bOffset = bOffset - item_height;
					lOffset = 0;
					rOffset = (noColumns-1)*item_width;
				}
			}
			// Only page 0 starts its own downloads here; other pages start them through
			// onPageSelected or onResume.
			if ((queue.size()>0) & (current_page == 0)) {
				startDownload();
			}
			 // A tap on the shelf background clears the grid edit state and asks for a fragment
			 // refresh.
			 shelves.setOnClickListener(new  View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Model.getInstance().appState.editDocumentGrid = false;
					Model.getInstance().fireEvent("REFRESH_FRAGMENT", getActivity(), new WSData(""));
				}
			});
			return shelves;
		}

		private IEventListener onPublicationDownloadHandler = new IEventListener() 	{
			@Override
			public void onEventHandler(EventData obj) {}
			@Override
			public void onEventHandler(Object sender, EventData obj) {
				HttpDownload download = (HttpDownload) sender;
				// Unsubscribing keeps the handler from running again for this download, and the
				// frame is looked up by the same path used as its key in itemHash.
				download.unsubscribe("DOWNLOAD_COMPLETE", download, onPublicationDownloadHandler);
					GridFrame item = itemHash.get(download.dstPath);
					BitmapFactory.Options options = new BitmapFactory.Options();
				    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getCompletePath(download.dstPath) , options);

					// The image is set only when the file decodes and the frame belongs to this
					// page.
					if ((bitmap != null) && (item != null)) {
						item.setBitmapDocument(bitmap);
					}
			}
		};

		private View.OnClickListener documentHandler = new View.OnClickListener() {
			public void onClick(View v ) {

				DocumentEntity de = (DocumentEntity) v.getTag();
				// Re-reads the document by id instead of opening the entity stored in the tag.
				DocumentEntity doc = Model.getInstance().facade.getDocument(de.docId);
				Helper.launchContentViewer(getActivity(),doc, false);
			}
		};
		
		/**
		 * Unlike shelfView, queues every document on the page without checking the cache, and
		 * subscribes the handler again on each call.
		 */
		public void setQueue(int position) {
			current_page = position;
			int count = itemsPerPage*(current_page +1);
			if (count > documents.size())
				count = documents.size();

			queue = new ArrayList<HttpDownload>();

			for (int i = itemsPerPage*current_page; i < count ; i++) {
				DocumentEntity de = documents.get(i);
				String filePath = de.clientid +"/"+ de.docId+"/ipad/Thumbnail.jpg";
				HttpDownload download = new HttpDownload(filePath,filePath);
				download.subscribe("DOWNLOAD_COMPLETE", download,onPublicationDownloadHandler);
				if (documents.size()!=0) 		queue.add(download);

			}
		}

		public	 PageFragment() {}
	}

}
