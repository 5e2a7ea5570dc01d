/*
 * Lists all documents, in a vertical ListView with a header that cannot be selected in portrait or
 * in a HorizontalListView in landscape. Each cell is backed by a folder path string in cell_data.
 * loadDocuments rebuilds these paths from the database, queues downloads for documents whose first
 * page image is missing, and notifies the adapter only when the path list has changed. A finished
 * download tells the adapter to refresh that folder's cell. cell_data is saved with the instance
 * state, and onResume builds the adapter before loadlist runs.
 */
package com.valrelia.community.views.homescreen;

import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valrelia.community.R;
import com.valrelia.community.foundation.Helper;
import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.event.IEventListener;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.HttpDownload;
import com.valrelia.community.views.HomeScreen;

import java.util.ArrayList;

public class PublicationLibraryView extends Fragment{
	String tag;
	private AdapterView<ListAdapter> listView;

	private ArrayList<DocumentEntity> documents=null;
	private PublicationAdapter adapter=null;
	private ImageView indicator;
	/**
	 * One folder path per document, in database order; it is the adapter's backing list and is
	 * changed in place so the adapter sees the changes.
	 */
	ArrayList<String> cell_data= new ArrayList<String>();
	String docid;
	
	private IEventListener onDownloadHandler = new IEventListener() {
		@Override
		public void onEventHandler(EventData obj) {}
		@Override
		public void onEventHandler(Object sender, EventData obj) {
			HttpDownload download = (HttpDownload) sender;
			download.unsubscribe("DOWNLOAD_COMPLETE", download, onDownloadHandler);
			// folderPath was set in loadDocuments before the download was queued, so the adapter
			// can find the cell to redraw.
			adapter.refreshPath(download.folderPath);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_publication_view, container, false);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				listView = (ListView) v.findViewById(R.id.pubView);
				View header = inflater.inflate(R.layout.header_listview, listView, false);
				((ListView) listView).addHeaderView(header, null, false);
			} else {
				listView = (HorizontalListView) v.findViewById(R.id.pubLandView);
			}
		
			indicator=(ImageView) v.findViewById(R.id.activityindicatorPub);
			showIndicator();
			listView.setOnItemClickListener(clickListener);
			// Restores the saved paths so the adapter created in onResume can show the earlier
			// cells before the reload.
			if (savedInstanceState != null) {
				cell_data = savedInstanceState.getStringArrayList("data");
			}
		return v ;
	}
	
	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// With the header, portrait positions 1 to size map to documents 0 to size-1.
			if(position<= documents.size())
			{
				DocumentEntity de;
				// In portrait the list has a header row, so positions are shifted by one
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					de = documents.get(position-1); 
				else
					de = documents.get(position);
				
				Log.i("HelloListView", "You clicked Item:client id " + de.clientid+" with docId:"+de.docId);
				Helper.launchContentViewer(getActivity(),de, false);
			}
		}
	};
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("data", cell_data);
	}

	public void showIndicator() {
		AnimationDrawable frameAnimation = (AnimationDrawable) indicator.getBackground();
		frameAnimation.start();
		indicator.setVisibility(View.VISIBLE);
	}
	public void hideIndicator() {
		AnimationDrawable frameAnimation = (AnimationDrawable) indicator.getBackground();
		frameAnimation.stop();
		indicator.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new adapter over cell_data is made on every resume, and then loadlist runs at once on
		// this thread.
		adapter = new PublicationAdapter(getActivity(), R.layout.publication_cell, cell_data);
		listView.setAdapter(adapter);
		loadlist.run();
	}
	
	
	private ArrayList<HttpDownload> queue = null;
	public Runnable loadlist=new Runnable() {
		@Override
		public void run() {
			loadDocuments();
			// The indicator is hidden here only when HomeScreen.dws exists and has finished; when
			// documents exist, loadDocuments hides it in any case.
			if ( HomeScreen.dws != null) {
				if ( HomeScreen.dws.getStatus()==AsyncTask.Status.FINISHED)
				hideIndicator();
			}
		}
	};
	
	
	public void loadDocuments() {
		documents= Model.getInstance().facade.getAllDocuments();

		// With no documents yet, the indicator keeps spinning and no earlier cell stays shown.
		if ((documents.size() == 0)) 	{
			showIndicator();
			cell_data.clear();
			adapter.notifyDataSetChanged();
		} else {
			queue = new ArrayList<HttpDownload>();
			ArrayList<String> temp_data= new ArrayList<String>();
			for (DocumentEntity de: documents) {
				String folderpath = de.clientid + "/" + de.docId + "/ipad/";
				String filePath = folderpath + "Page1-1x.jpg";
				temp_data.add(folderpath);
				HttpDownload download = new HttpDownload(filePath,filePath);

				// Only documents lacking the full first page image are queued: the thumbnail
				// first, then the page image, and only the page image's completion is handled
				// here.
				if (!download.isCompleteFileAvailable) {
						filePath = folderpath + "Page1Thb.jpg" ;
						
						HttpDownload thumbnailDownload = new HttpDownload(filePath,filePath);
						queue.add(thumbnailDownload);
					download.subscribe("DOWNLOAD_COMPLETE", download,onDownloadHandler);
					queue.add(download);
					download.folderPath = folderpath;
				}
			}
			if (queue.size() > 0) {Model.getInstance().cacheMgr.initiateForegroundDownloads(queue);}
			hideIndicator();
			// The list is replaced only if a path differs: [a,b] against [a,c] fails at j = 1,
			// while equal lists skip the notify.
			if (temp_data.size()==cell_data.size()){
				for(int j=0;j<temp_data.size();j++){
					if(!temp_data.get(j).equals(cell_data.get(j))){
						cell_data.clear();
						cell_data.addAll(temp_data);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}else{
				cell_data.clear();
				cell_data.addAll(temp_data);
				adapter.notifyDataSetChanged();
			}
		}
	}

}
