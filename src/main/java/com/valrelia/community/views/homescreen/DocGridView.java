/*
 * Shows a client's documents, or the reader's favourites when the client id is "likes", as pages
 * of thumbnail frames laid over shelf backgrounds in a ViewPager, with a dots bar tracking the
 * current page. setDisplayParams sizes the grid from the screen into static fields that every
 * PageFragment reads, and the adapter's page count comes from the document list divided by the
 * items per page. Each page builds its frames, shows thumbnails already on disk at once and queues
 * HttpDownloads for the rest, which the cache manager runs; a DOWNLOAD_COMPLETE event then decodes
 * the file into its frame. A "REFRESH_FRAGMENT" event, fired by long presses, taps and finished
 * deletes or unlikes, reloads the list and rebuilds every page, while appState.editDocumentGrid
 * holds whether the grid is in edit mode.
 */
package com.valrelia.community.views.homescreen;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.database.entity.DraftEntity;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.event.IEventListener;
import com.valrelia.community.foundation.event.WSData;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.HttpDownload;
import com.valrelia.community.foundation.network.ValreliaWS;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DocGridView extends Fragment {

	/**
	 * Static so the nested PageFragment can index it by page; refreshData swaps in a new list.
	 */
	static ArrayList<DocumentEntity> documents; 

	/**
	 * The value "likes" switches the whole grid to favourites mode, both for loading the list and
	 * for choosing which close-button listener each frame gets.
	 */
	static String clientId;
	DotsProgressBar pagination;

	/**
	 * Grid geometry set by setDisplayParams and read by shelfView and getCount.
	 */
	static int display_Width,display_Height,noColumns, noRows , item_height , item_width;
	static int itemsPerPage;
	PagerAdapter dgPagerAdapter;
	ViewPager dgridpager;
	/**
	 * Page whose thumbnails are queued and started when this fragment resumes.
	 */
	static int pagenumber=0;

	/**
	 * The id is stored under "clientid", which onCreate reads back.
	 */
	public static DocGridView newInstance(String clientId) {
		DocGridView fragment = new DocGridView();
		Bundle args = new Bundle();
		args.putString("clientid", clientId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			clientId = getArguments().getString("clientid", "");
		}

		// A missing or empty argument falls back to the branded client id.
		if (clientId==null || clientId.isEmpty()) {
			clientId = Model.getInstance().brandedClientId;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_document_grid_view,container, false);	

		// Must run before the adapter is created, because getCount divides by itemsPerPage.
		setDisplayParams();
		documents = clientId.equals("likes") ? Model.getInstance().facade.getAllFavourites() : Model.getInstance().facade.getAllDocumentsForClient(clientId) ;

        pagination = (DotsProgressBar) view.findViewById(R.id.pageBarDocGrid);
        dgridpager = (ViewPager) view.findViewById(R.id.dgridpager);
        dgridpager.setOffscreenPageLimit(1);
        dgPagerAdapter = new PagerAdapter(getChildFragmentManager());
        dgridpager.setAdapter(dgPagerAdapter);
		dgridpager.setOnPageChangeListener(dgridListener);
        // Max is the last page index so progress can be set straight from a page position.
        pagination.setMax(dgPagerAdapter.getCount()-1);
        pagination.setProgress(pagenumber);
        if (savedInstanceState!=null) {
        	pagenumber = savedInstanceState.getInt("pagenumber");
        } else {
        	pagenumber = 0;
        }
        return view;
    }

	@Override
    public void onResume() {
    	super.onResume();
    	// Subscribed here and unsubscribed in onPause, so refreshes reach only a visible grid.
    	Model.getInstance().subscribe("REFRESH_FRAGMENT",getActivity(),refreshHandler);
        // getItem hands back the same instance the pager holds (or a new one); setQueue rebuilds
        // its queue first, since startDownload needs a non-null queue.
        PageFragment forDSF = ((PageFragment)dgPagerAdapter.getItem(pagenumber));
        forDSF.setQueue(pagenumber);
        forDSF.startDownload();
    	refreshData();
    }

    @Override
    public void onPause() {
		Model.getInstance().unsubscribe("REFRESH_FRAGMENT",getActivity(),refreshHandler);
    	super.onPause();
    }

    public void onDestroy() {
		// Leaving the screen drops edit mode so the next grid opens in normal mode.
		Model.getInstance().appState.editDocumentGrid = false;
    	Model.getInstance().cacheMgr.clearForegroundQueue();
    	super.onDestroy();
    }

	public class PagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Pages keyed by position string, so getItem returns the fragment the pager already shows
		 * and setQueue or startDownload act on it; destroyItem drops the entry.
		 */
		HashMap<String, PageFragment> pages = new HashMap<String, PageFragment>();

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			PageFragment fragment = pages.get(String.valueOf(position));
			if (fragment==null) {
				fragment = new PageFragment();
				pages.put(String.valueOf(position),fragment);
				Bundle args = new Bundle();
				args.putInt(PageFragment.ARG_SECTION_NUMBER, position);
				fragment.setArguments(args);
			}
			return  fragment;
		}

		@Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            pages.remove(String.valueOf(position));
            super.destroyItem(container, position, object);
        }

        // Forces every page to be recreated on notifyDataSetChanged()
        @Override
        public int getItemPosition(final Object object) {
             return POSITION_NONE;
        }

		@Override
		public int getCount() {
			// For example 13 documents at 6 per page give ceil(2.17) = 3 pages; an empty list
			// still yields one page.
			int count = (int) Math.ceil((float)documents.size() / (float)itemsPerPage);
			if (count==0) {
				count=1;
			}
			return count;
		}
	}

	public static class PageFragment extends Fragment {
		public static final String ARG_SECTION_NUMBER = null;
		/**
		 * Page index, taken from the arguments in shelfView or set by setQueue.
		 */
		public int current_page;
		/**
		 * Id of the document last confirmed for delete or unlike; onDeleteContentHandler reads it
		 * when the server answers.
		 */
		String docid;

		/**
		 * Maps each thumbnail path (the download's dstPath) to its frame, so the download handler
		 * can find the frame to fill.
		 */
		private HashMap<String, GridFrame> itemHash  = new HashMap<String, GridFrame>();

        /**
         * Stays null until shelfView or setQueue runs, so startDownload must come after one of
         * them.
         */
        ArrayList<HttpDownload> queue = null;
        
        private IEventListener onDocumentDownloadHandler = new IEventListener() {
            public void onEventHandler(Object sender, EventData obj) {
                // The sender is the finished HttpDownload; it unsubscribes itself so the handler
                // runs once per download, and nothing is drawn if decoding fails or the path is
                // not a frame on this page.
                HttpDownload download = (HttpDownload) sender;
                download.unsubscribe("DOWNLOAD_COMPLETE" , download, onDocumentDownloadHandler);
                GridFrame item = itemHash.get(download.dstPath);
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap =  BitmapFactory.decodeFile(FileUtils.getCompletePath(download.dstPath), options);
                if(bitmap!=null) {
                	if(item!=null)
                	item.setBitmapDocument(bitmap);
                }
            }
			public void onEventHandler(EventData obj) {}
        };

        private View.OnClickListener documentHandler = new View.OnClickListener() {
            public void onClick(View v) {
        		GridFrame frame = (GridFrame) v;
        		// A visible delete button means edit mode, where a tap leaves edit mode instead of
        		// opening the document.
        		if (frame.delete.getVisibility()==View.VISIBLE) {
					Model.getInstance().appState.editDocumentGrid = false;
					Model.getInstance().fireEvent("REFRESH_FRAGMENT",getActivity(),new WSData(""));
        		} else {
        			// The tag is the DocumentEntity attached to the frame in shelfView.
        			DocumentEntity docEnt = (DocumentEntity) v.getTag();
        			Helper.launchContentViewer(getActivity(),docEnt, false);
        		}
            }
        };
        
        public void startDownload() {
        	// Only a non-empty queue is handed to the cache manager.
        	if (queue.size()>0) {
                Model.getInstance().cacheMgr.initiateForegroundDownloads(queue);
        	}
        }
        
		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        return shelfView();
        }

		@Override
    	public void onDestroy() {
			Iterator<Map.Entry<String, GridFrame>> iter = itemHash.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, GridFrame> pair = iter.next();
				// Each frame built for this page is disposed when the page is destroyed.
				pair.getValue().dispose();
			}
	        super.onDestroy();
    	}

		@Override
		public void onResume() {
			super.onResume();
	        // Rebuilds the queue without starting it; downloads start from onPageSelected or the
	        // parent's onResume.
	        setQueue(current_page);
		}

		@Override
	    public void onPause() {
			Iterator<Map.Entry<String, GridFrame>> iter = itemHash.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, GridFrame> pair = iter.next();
				// Removes the same listener that shelfView subscribed, chosen by the same "likes"
				// test.
				if(!clientId.equalsIgnoreCase("likes"))
					Model.getInstance().unsubscribe("CLOSEBUTTON_CLICK",pair.getValue(),deleteClickListener);
				else
					Model.getInstance().unsubscribe("CLOSEBUTTON_CLICK",pair.getValue(),unlikeClickListener);
			}
			super.onPause();
		}
		
	    public FrameLayout shelfView() {
			final int PLANK_HEIGHT =	getActivity().getResources().getDimensionPixelSize(R.dimen.gridframe_plank_height);
	    	// The first plank sits at the foot of the first row: text padding plus item_height
	    	// minus the plank height; e.g. padding 10, item_height 200, plank 40 and 3 rows give
	    	// top 170 and bottom margin 400.
	    	int lOffset = 0, rOffset =0, tOffset = getActivity().getResources().getDimensionPixelSize(R.dimen.gridframe_text_padding) + item_height - PLANK_HEIGHT , bOffset = item_height * (noRows-1);
	    	FrameLayout.LayoutParams flp;
	    	LinearLayout shelf;
	    	
	        FrameLayout shelves = new FrameLayout(getActivity());

	        int [] shelfbg = {R.drawable.shelf1rack, R.drawable.shelf2rack, R.drawable.shelf3rack, R.drawable.shelf4rack};

	        for(int i =0; i<noRows;i++) {
	        	// Each plank spans the full display width and is 5/4 of the plank dimension tall.
	        	flp = new FrameLayout.LayoutParams(display_Width, PLANK_HEIGHT * 5/4);
	        	flp.setMargins(lOffset,tOffset,rOffset, bOffset);
	        	shelf = new LinearLayout(getActivity());
	        	// Shelf backgrounds cycle through the four drawables by row index.
	        	shelf.setBackgroundResource(shelfbg[i%4]);
	        	shelf.setClickable(false);
	        	shelf.setLayoutParams(flp);
	        	shelves.addView(shelf);
	        	// Each following plank moves down one row, so top and bottom margins always add up
	        	// to the same total.
	        	tOffset += item_height;
	        	bOffset -= item_height;
	        }
		        
	        GridFrame frame;
	        FrameLayout.LayoutParams params;
	        lOffset = 0;
	        tOffset = getActivity().getResources().getDimensionPixelSize(R.dimen.gridframe_text_padding);
	        // Left and right margins always sum to (noColumns-1)*item_width, which pins each frame
	        // to one column slot.
	        rOffset = (noColumns-1)*item_width;
	        bOffset=(noRows-1)*item_height;

            current_page = getArguments().getInt(ARG_SECTION_NUMBER);
	        // Page p covers indices from itemsPerPage*p up to the smaller of itemsPerPage*(p+1)
	        // and the list size; e.g. 13 documents at 6 per page give page 2 the single index 12.
	        int count = itemsPerPage * (current_page+1);
	        if (count > documents.size()){
	        	count = documents.size();
	        }
	        queue = new ArrayList<HttpDownload> ();
	        for(int i=(itemsPerPage * current_page); i <count; i++) {
                DocumentEntity de = documents.get(i);
                // The same relative path is used as the source and the destination, and the
                // destination doubles as the itemHash key.
                String filePath = de.clientid + "/" + de.docId + File.separator + "ipad" + File.separator + "Thumbnail.jpg";
                HttpDownload download = new HttpDownload(filePath, filePath);
                download.subscribe("DOWNLOAD_COMPLETE" , download,onDocumentDownloadHandler);
	        	// Frames are 5 px shorter than a row and shifted down 5 px, leaving a gap above
	        	// each one.
	        	frame = new GridFrame(getActivity(),item_width, item_height-5);
	        	if(!clientId.equalsIgnoreCase("likes"))
		        	Model.getInstance().subscribe("CLOSEBUTTON_CLICK",frame,deleteClickListener);
				else
		        	Model.getInstance().subscribe("CLOSEBUTTON_CLICK",frame,unlikeClickListener);
	        	params = new FrameLayout.LayoutParams(item_width, item_height-5);
	        	params.setMargins(lOffset,tOffset+5,rOffset,bOffset);
	        	frame.setTag(de);
	        	frame.setLayoutParams(params);
                // A valid thumbnail already on disk is decoded at once; otherwise the placeholder
                // is shown and the download is queued.
                if (download.isCompleteFileAvailable && FileUtils.isFileValid(download.dstPath)) {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap =  BitmapFactory.decodeFile(FileUtils.getCompletePath(download.dstPath), options);
                    if(bitmap!=null) {
                    	frame.setBitmapDocument(bitmap);
                    }
                } else {
					frame.setImageResource(R.drawable.index);
                	if(documents.size()!=0)
                		queue.add(download);
                }
				frame.setName(de.name);
		        shelves.addView(frame);
		        itemHash.put(download.dstPath, frame);
				frame.setOnClickListener(documentHandler);
				frame.setOnLongClickListener(longClickListener);
	        	lOffset += item_width;
	        	rOffset -= item_width;
                // Wraps after every noColumns items using the absolute index, which works because
                // each page starts at a multiple of itemsPerPage; with 3 columns it wraps after i
                // = 2, 5, 8.
                if (((i+1) % noColumns) ==0) {
                	tOffset += item_height;
                    bOffset -= item_height;
                    lOffset = 0;
                    rOffset = (noColumns-1)*item_width;;
                }
	        }
            // Only the first page starts its own downloads; other pages wait for onPageSelected or
            // the parent's onResume.
            if (queue.size() > 0 & current_page==0) {
            	startDownload();
            }
            // A long press on empty shelf space enters edit mode, and a tap there leaves it.
            shelves.setOnLongClickListener(longClickListener);
            shelves.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Model.getInstance().appState.editDocumentGrid = false;
					Model.getInstance().fireEvent("REFRESH_FRAGMENT",getActivity(),new WSData(""));
				}
			}); 
	        return shelves;
	    }
	    
	    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
			
			public boolean onLongClick(View v) {
				// Sets the edit flag and fires a refresh so every page is rebuilt with the new
				// flag.
				Model.getInstance().appState.editDocumentGrid = true;
				Model.getInstance().fireEvent("REFRESH_FRAGMENT",getActivity(),new WSData(""));
				return true;
			}
		};
		
		private IEventListener deleteClickListener = new IEventListener() {
			public void onEventHandler(EventData obj) {}
			public void onEventHandler(Object sender, EventData obj) {
				// The event data is expected to carry the DocumentEntity of the frame whose close
				// button was clicked.
				final DocumentEntity tag = (DocumentEntity) obj.data;
        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        		builder.setMessage("Do you really want to delete this content ?").setTitle("Valrelia")
        		.setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() {			
        			public void onClick(DialogInterface dialog, int id) {
        				System.err.println("delete clicked with ");
        				DocumentEntity de = tag;
        				// Kept for onDeleteContentHandler, which only gets the server response.
        				docid = tag.docId;
        				// The request names the reader, client and document as attributes of a
        				// DELETE_READER_DOCUMENT operation.
        				String reqXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
        								"<request>"  +
        								"<operation opcode=\"DELETE_READER_DOCUMENT\">" +
        									"<params readerid=\"" + Model.getInstance().readerId + "\" "   +
        										   "clientid=\"" + de.clientid  + "\" " +
        										   "docid=\"" +	de.docId	 + "\"/>" +
        								"</operation>" +
        								"</request>";
    					// Online, the handler subscribes for one DELETE_CONTENT reply and sends;
    					// offline, the request is saved as a draft for the publishing endpoint and
    					// local data is left unchanged.
    					if(Helper.isNetworkAvailable()) {
	                		Model.getInstance().subscribe("DELETE_CONTENT" , onDeleteContentHandler);
	                		ValreliaWS zws = new ValreliaWS(Model.getInstance().PUBLISHINGWS, "DELETE_CONTENT");
	                		zws.execute(reqXml);
    					} else {
    						Utils.displayAlert("Delete", "Network not available", getActivity());
    						DraftEntity draftEnt = new DraftEntity(Model.getInstance().PUBLISHINGWS, reqXml);
                            Model.getInstance().facade.saveDraft(draftEnt);
    					}
        			}
        		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {			
        			public void onClick(DialogInterface dialog, int id) {
        				dialog.dismiss();
        			}
        		});
        		builder.show();
			}
		};

		private IEventListener unlikeClickListener = new IEventListener() {
			public void onEventHandler(EventData obj) {}
			public void onEventHandler(Object sender, EventData obj) {
				final DocumentEntity tag = (DocumentEntity) obj.data;
        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        		builder.setMessage("Do you really want to remove this content from Favourites?").setTitle("Valrelia")
        		.setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() {			
        			public void onClick(DialogInterface dialog, int id) {
        				System.err.println("delete clicked with ");
        				DocumentEntity de = tag;
        				docid = tag.docId;

        				// Unlike the delete path, the local entity is updated before any server
        				// reply.
        				de.isFavourite=0;
                        Model.getInstance().facade.saveDocument(de);
        				String reqXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
        		                        "<request>" +
        		                        "<operation opcode=\"DELETE_READER_FAVORITE\">" +
        		                        "<params readerid=\"" + Model.getInstance().readerId + "\" " + "contentid=\"" + de.docId + "\"/>" +
        		                        "</operation>" +
        		                        "</request>";
						if(Helper.isNetworkAvailable()) {
	                		Model.getInstance().subscribe("FAVOURITE" , onFavouriteHandler);
	                		ValreliaWS zws = new ValreliaWS(Model.getInstance().PUBLISHINGWS, "FAVOURITE");
	                		zws.execute(reqXml);
						} else {
    						DraftEntity draftEnt = new DraftEntity(Model.getInstance().PUBLISHINGWS, reqXml);
                            Model.getInstance().facade.saveDraft(draftEnt);
						}
        				// Tracking is skipped for the "Scanned" client, here and after a delete.
        				if(!de.clientid.equals("Scanned"))
        					Model.getInstance().eventTracker.track(CONSTANTS.EVENT_FAVOURITE_REMOVE,
        							de.contenttype, de.docId, Model.getInstance().readerId, de.docId, "0", "", "", "", "0", de.clientid );
        				// The grid refreshes at once whether the request was sent or saved as a
        				// draft.
        				Model.getInstance().fireEvent("REFRESH_FRAGMENT", getActivity() ,new WSData(""));
        				Utils.displayAlert("Unlike", "Document removed from Favourites Successfully", getActivity());
        			}
        		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {			
        			public void onClick(DialogInterface dialog, int id) {
        				dialog.dismiss();
        			}
        		});
        		builder.show();
			}
		};
		
		private IEventListener onFavouriteHandler = new IEventListener() {
			public void onEventHandler(Object sender, EventData obj) {}
			public void onEventHandler(EventData obj) {
				// One-shot: unsubscribes itself and only logs the response.
				Model.getInstance().unsubscribe("FAVOURITE", onFavouriteHandler);
				WSData data = (WSData) obj;
				System.err.println(data.responseXml);
			}
		};
		
		private IEventListener onDeleteContentHandler = new IEventListener() {
			
			public void onEventHandler(Object sender, EventData obj) {}
			
			public void onEventHandler(EventData obj) {
				// One-shot like onFavouriteHandler, so each delete request gets one subscription.
				Model.getInstance().unsubscribe("DELETE_CONTENT", onDeleteContentHandler);
				WSData data = (WSData) obj;
				System.err.println("Deleted" + data.responseXml);
				// The entity is read before the delete because its client id and type are still
				// needed afterwards.
				DocumentEntity de = Model.getInstance().facade.getDocument(docid);
				// An empty response is reported as a connection error and nothing local changes.
				if(!data.responseXml.isEmpty()) {
					try {
		                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		                factory.setNamespaceAware(true);
		                XmlPullParser xpp = factory.newPullParser();

		                xpp.setInput(new StringReader(data.responseXml));
		                int eventType = xpp.getEventType();

		                // Every start tag is checked: a "response" with result "success" deletes
		                // the document locally, tracks it, refreshes and alerts, and a "client"
		                // tag with deleted="true" also removes the whole client; any parse error
		                // is only printed.
		                while (eventType != XmlPullParser.END_DOCUMENT) {
		                    if (eventType != XmlPullParser.START_DOCUMENT) {
		                        if(eventType == XmlPullParser.START_TAG) {                            
		                            if (xpp.getName().equals("response")) {
		            				   String result = xpp.getAttributeValue(null, "result");
		            				   if(result.equalsIgnoreCase("success")) {
		            					// Local data is removed only when the result is "success".
		            					Model.getInstance().facade.deleteDocument(docid);
		            					if(!de.clientid.equals("Scanned"))
		            						Model.getInstance().eventTracker.track(CONSTANTS.EVENT_DELETE_DOCUMENT,
		            							de.contenttype, de.docId, Model.getInstance().readerId, de.docId, "0", "", "", "", "0", de.clientid );
		            					Model.getInstance().fireEvent("REFRESH_FRAGMENT", getActivity() ,new WSData(""));
		            					Utils.displayAlert("Delete", "Document deleted Successfully", getActivity());
		            				   }
		            			   } 
		                           else if (xpp.getName().equals("client")) {
		            				   if(xpp.getAttributeValue(null, "deleted").equalsIgnoreCase("true")) {
		            					   Model.getInstance().facade.deleteClient(de.clientid);
		            				   }
		            			   }
		                        } 
		                    }                
		                    eventType = xpp.next();
		                }
		       } catch (Exception e) {
		                e.printStackTrace();
		       }
				}
				else
					Utils.displayAlert("Connection Error", "Encountered error while \n connecting to server", getActivity());
			}
		};
 
	    /**
	     * Rebuilds the download queue for a page without touching its views, over the same index
	     * range as shelfView, and queues every item even if its thumbnail is already on disk.
	     */
	    public void setQueue(int position) {
		    current_page = position;
	        int count = itemsPerPage * (current_page+1);
	        if (count > documents.size()){
	        	count = documents.size();
	        }
	        queue = new ArrayList<HttpDownload> ();
	        for(int i=(itemsPerPage * current_page); i <count; i++) {
                DocumentEntity de = documents.get(i);
                String filePath = de.clientid + "/" + de.docId + File.separator + "ipad" + File.separator + "Thumbnail.jpg";
                HttpDownload download = new HttpDownload(filePath, filePath);
                // Each new download gets its own subscription, which the handler removes when it
                // completes.
                download.subscribe("DOWNLOAD_COMPLETE" , download,onDocumentDownloadHandler);
            	if(documents.size()!=0)
            		queue.add(download);
	        }
	    }
	}
    
    private ViewPager.SimpleOnPageChangeListener dgridListener = new ViewPager.SimpleOnPageChangeListener () {
        @Override
        public void onPageSelected(int position) {
            // On a page change the dots follow, pagenumber is recorded for the next resume, and
            // that page's queue is rebuilt and started.
            pagination.setProgress(position);
        	PageFragment forPF = ((PageFragment)dgPagerAdapter.getItem(position));
        	pagenumber = position;
        	forPF.setQueue(position);
        	forPF.startDownload();
        };
    };

    public IEventListener refreshHandler = new IEventListener() {
		
		public void onEventHandler(EventData obj) {}
		
		public void onEventHandler(Object sender, EventData obj) {
			refreshData();
		}
	};
	/**
	 * Reloads from the same source as onCreateView; with getItemPosition returning POSITION_NONE,
	 * notifyDataSetChanged rebuilds every page.
	 */
	public void refreshData() {
		if (!clientId.equals("likes"))
			documents = Model.getInstance().facade.getAllDocumentsForClient(clientId);
		else
			documents = Model.getInstance().facade.getAllFavourites();
		dgPagerAdapter.notifyDataSetChanged();
		// The page count can change after a reload, so the dots max is reset.
		pagination.setMax(dgPagerAdapter.getCount()-1);
	}
	
	/**
	 * For example 1080x1920 px, density 3, gridframe_height 360 and a bar height of 200 give 3
	 * columns, round(1570/360) = 4 rows, item_height 1570/4 = 392, item_width 360 and 12 items per
	 * page.
	 */
	public void setDisplayParams() {
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
	    
	    display_Width = outMetrics.widthPixels;
	    display_Height = outMetrics.heightPixels;
	    
	    float gridframe_height;
	    
	    // Holds the nav bar dimension plus the model's status bar height, both taken off the
	    // usable height.
	    int StatusBarHeight = getResources().getDimensionPixelSize(R.dimen.navbar_height) + Model.getInstance().statusBarHeight;
		     
	    gridframe_height = getResources().getDimension(R.dimen.gridframe_height);

		float ppi = outMetrics.density;
	    noColumns = Math.round(display_Width/gridframe_height);
	    // 50*ppi takes another 50 dp off the height before rows are counted.
	    noRows = Math.round((display_Height - (50*ppi) -StatusBarHeight)/ gridframe_height);
	    item_height = (int)(display_Height - (50*ppi) - StatusBarHeight)/noRows;
	    item_width = display_Width/noColumns;
	    itemsPerPage = noRows*noColumns;
	    
     }
}
