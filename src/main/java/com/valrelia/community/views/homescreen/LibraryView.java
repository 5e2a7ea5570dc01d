/*
 * Shows the reader's library as a list, either all documents or only favourites, depending on
 * whether the fragment tag is "list" or "likes". On each resume a new adapter is bound to
 * cell_data and loadlist runs loadDocuments, which rebuilds the cells from the model facade, pads
 * the list to seven rows and queues thumbnail downloads that refresh their cell when done. Each
 * real cell is subscribed to CLOSEBUTTON_CLICK, so its close button opens a delete or unlike
 * confirmation. After OK, the fragment sends an XML request to the publishing web service, or
 * saves it as a draft when offline. A long press sets the shared appState.editLibrary flag, and
 * the next tap only clears it; subscriptions are dropped on pause and before every reload.
 */
package com.valrelia.community.views.homescreen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.valrelia.community.CONSTANTS;
import com.valrelia.community.R;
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
import com.valrelia.community.views.HomeScreen;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LibraryView extends Fragment {

	private ListView listView;

	private ArrayList<DocumentEntity> documents = null;

	private LibraryCellAdapter adapter = null;

	/**
	 * Backing list of the adapter made in onResume; loadDocuments clears and refills this same
	 * list, so the adapter sees the new rows once notifyDataSetChanged is called.
	 */
	ArrayList<LibraryCell> cell_data = new ArrayList<LibraryCell>();
	/**
	 * Set by a dialog's OK button and read again in onDeleteContentHandler when the server
	 * answers, so it links a delete request to its response.
	 */
	String docid;
	private ImageView indicator;
	/**
	 * Fragment tag captured in onCreate; loadDocuments and unsubscriber both test it, so the data
	 * source and the close-button listener always match.
	 */
	String tag;

	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = getTag();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.frag_library_view, container, false);

		listView = (ListView) view.findViewById(R.id.listView);
		View header = inflater.inflate(R.layout.header_listview, listView, false);
		// Spacers are added as a non-selectable header and footer. The header takes position
		// 0, so the document for a position is at index position - 1.
		listView.addHeaderView(header, null, false);
		listView.addFooterView(inflater.inflate(R.layout.header_listview, listView, false), null, false);

		indicator = (ImageView) view.findViewById(R.id.activityindicatorLibrary);
		// Spinner stays visible until loadDocuments finds documents or loadlist sees no running
		// background task.
		showIndicator();

		listView.setOnItemClickListener(docClickListener);
		listView.setOnItemLongClickListener(longClickListener);

		return view;
	}

	/**
	 * The drawable must be a BitmapDrawable, or the cast throws.
	 */
	public void dispose(ImageView imageView) {
		Drawable drawable = imageView.getDrawable();
		Bitmap oldBitmap = null;
		// In case original image was decoded from bitmap, we need to recycle it

		if (drawable != null) {
			oldBitmap = ((BitmapDrawable) drawable).getBitmap();
		}

		// The image is detached before recycle so the view never draws a recycled bitmap.
		imageView.setImageBitmap(null);

		if (oldBitmap != null) {
			oldBitmap.recycle();
		}
	}

	public void showIndicator() {
		// The indicator's background must be an AnimationDrawable; hideIndicator relies on the
		// same cast.
		AnimationDrawable frameAnimation = (AnimationDrawable) indicator.getBackground();
		frameAnimation.start();
		indicator.setVisibility(View.VISIBLE);
	}

	public void hideIndicator() {
		AnimationDrawable frameAnimation = (AnimationDrawable) indicator.getBackground();
		frameAnimation.stop();
		indicator.setVisibility(View.INVISIBLE);
	}

	/**
	 * Kept as a Runnable so it can be run outside onResume as well. When documents exist,
	 * loadDocuments has already hidden the spinner, so the check on HomeScreen.dws only matters
	 * for an empty library: the spinner stays while that task is still running.
	 */
	public Runnable loadlist = new Runnable() {

		@Override
		public void run() {
			loadDocuments();
			adapter.notifyDataSetChanged();
			if (HomeScreen.dws != null) {
				if (HomeScreen.dws.getStatus() == AsyncTask.Status.FINISHED) {
					hideIndicator();
				}
			} else {
				hideIndicator();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Pending foreground downloads from an earlier load are dropped before loadDocuments
		// queues a fresh set.
		Model.getInstance().cacheMgr.clearForegroundQueue();
		adapter = new LibraryCellAdapter(getActivity(), R.layout.library_cell, cell_data);
		listView.setAdapter(adapter);
		loadlist.run();

	}

	/**
	 * Opens the only document directly when this is the publisher app; documents must already be
	 * loaded, as loadlist does in onResume.
	 */
	public Runnable publishingLauncher = new Runnable() {

		@Override
		public void run() {
			if (Model.getInstance().isPublisherApp && documents.size() == 1) {
				Helper.launchContentViewer(getActivity(), documents.get(0), false);
			}
		}
	};

	private AdapterView.OnItemClickListener docClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			// In edit mode a tap does not open anything; it just leaves edit mode and redraws the
			// cells.
			if (Model.getInstance().appState.editLibrary == true) {
				Model.getInstance().appState.editLibrary = false;
				adapter.notifyDataSetChanged();
			} else if (position <= documents.size()) {
				Log.d("docClickListener", "dcuments is:" + documents.get(position - 1));
				DocumentEntity de = documents.get(position - 1);
				Log.i("HelloListView", "You clicked Item:client id " + de.clientid + " with docId:" + de.docId);
				Helper.launchContentViewer(getActivity(), de, false);
			}
		}
	};

	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			// Returning true consumes the long press, so no item click follows it.
			Model.getInstance().appState.editLibrary = true;
			adapter.notifyDataSetChanged();
			return true;
		}
	};
	public void loadDocuments() {

		if (tag.equals("list")) {
			documents = Model.getInstance().facade.getAllDocuments();
		} else if (tag.equals("likes")) {
			documents = Model.getInstance().facade.getAllFavourites();
		}

		// Old cells are unsubscribed before the clear, or their CLOSEBUTTON_CLICK listeners would
		// stay registered with the model.
		if (cell_data.size() > 0)
			unsubscriber();

		cell_data.clear();

		// An empty library shows seven blank rows; no downloads are queued and the spinner is left
		// to loadlist.
		if (documents.size() == 0) {
			LibraryCell blank = new LibraryCell("", "", "", "", "");

			cell_data.add(blank);
			cell_data.add(blank);
			cell_data.add(blank);
			cell_data.add(blank);
			cell_data.add(blank);
			cell_data.add(blank);
			cell_data.add(blank);

			Log.e("library", "no docs");
		} else {

			queue = new ArrayList<HttpDownload>();

			for (DocumentEntity de : documents) {

				// The same relative path serves as the download's source and destination and later
				// as the key passed to adapter.refreshPath.
				String filePath = de.clientid + "/" + de.docId + "/ipad/Thumbnail.jpg";

				String formattedString = Helper.convertDate(de.sharedon);
				LibraryCell item = new LibraryCell(filePath, de.name, de.clientname, formattedString, de.docId);
				cell_data.add(item);

				// The cell itself is the sender key, so unsubscriber can remove exactly this
				// pairing later.
				if (!tag.equalsIgnoreCase("likes")) {
					Model.getInstance().subscribe("CLOSEBUTTON_CLICK", item, deleteButtonListener);
				} else {
					Model.getInstance().subscribe("CLOSEBUTTON_CLICK", item, unlikeButtonListener);
				}

				HttpDownload download = new HttpDownload(filePath, filePath);
				// Only thumbnails not yet fully on disk are queued, each with a handler that
				// updates its cell when it arrives.
				if (!download.isCompleteFileAvailable) {
					download.subscribe("DOWNLOAD_COMPLETE", download, onDownloadHandler);
					queue.add(download);
				}
			}

			// Pads to seven rows. For example, 3 documents give 4 blanks; with 7 or more
			// documents, fillspace is zero or negative and the loop adds nothing.
			int fillspace = 7 - documents.size();

			for (int i = fillspace; i > 0; i--) {
				LibraryCell blank = new LibraryCell("", "", "", "", "");
				cell_data.add(blank);
			}

			hideIndicator();

			if (queue.size() > 0)
				Model.getInstance().cacheMgr.initiateForegroundDownloads(queue);
		}
	}

	/**
	 * Removes the subscriptions made in loadDocuments, choosing the listener by the same tag test.
	 * Blank cells are passed too, although they were never subscribed.
	 */
	private void unsubscriber() {

		for (LibraryCell item : cell_data) {
			if (!tag.equalsIgnoreCase("likes")) {
				Model.getInstance().unsubscribe("CLOSEBUTTON_CLICK", item, deleteButtonListener);
			} else {
				Model.getInstance().unsubscribe("CLOSEBUTTON_CLICK", item, unlikeButtonListener);
			}
		}
	}

	private IEventListener onDownloadHandler = new IEventListener() {

		@Override
		public void onEventHandler(Object sender, EventData obj) {
			HttpDownload download = (HttpDownload)sender;
			// Each download handler runs once, then detaches itself.
			download.unsubscribe("DOWNLOAD_COMPLETE", download, onDownloadHandler);
			// dstPath equals the filePath built in loadDocuments, which is how the adapter finds
			// the matching cell.
			adapter.refreshPath(download.dstPath);
		}

		@Override
		public void onEventHandler(EventData obj) {
		}
	};

	@Override
	public void onPause() {
		// onResume re-subscribes through loadlist, so the listeners are only active while the
		// fragment is in the foreground.
		unsubscriber();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// editLibrary lives in shared app state, so it is reset here so the next library view does
		// not start in edit mode.
		Model.getInstance().appState.editLibrary = false;
		Model.getInstance().cacheMgr.clearForegroundQueue();
		super.onDestroy();
		System.out.println("=============Destroyed");
	}

	private IEventListener unlikeButtonListener = new IEventListener() {

		@Override
		public void onEventHandler(Object sender, EventData obj) {

			// The cell is detached before the dialog opens, so until the next loadDocuments a
			// second close click on it, even after Cancel, no longer reaches this listener.
			Model.getInstance().unsubscribe("CLOSEBUTTON_CLICK", sender, this);

			// The event data is the document id; this local shadows the fragment's tag field.
			final String tag = (String)obj.data;

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Do you really want to remove this content from Favourites?").setTitle("Valrelia").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					System.err.println("delete clicked with ");
					docid = tag;
					// The local favourite flag is cleared before the server call, so the reload
					// below already drops the document from the favourites list.
					DocumentEntity de = Model.getInstance().facade.getDocument(docid);
					de.isFavourite = 0;
					Model.getInstance().facade.saveDocument(de);
					String reqXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<request><operation opcode=\"DELETE_READER_FAVORITE\">" + "<params readerid=\"" + Model.getInstance().readerId + "\" contentid=\"" + de.docId + "\"/>" + "</operation></request>";
					if (Helper.isNetworkAvailable()) {
						// The subscription is made before execute so the response event is not
						// missed.
						Model.getInstance().subscribe("FAVOURITE", onFavouriteHandler);
						ValreliaWS zws = new ValreliaWS(Model.getInstance().PUBLISHINGWS, "FAVOURITE");
						zws.execute(new String[] { reqXml });

					} else { // if network not available save the request to DB ,sync again we make the network up.
						DraftEntity draftEnt = new DraftEntity(Model.getInstance().PUBLISHINGWS, reqXml);
						Model.getInstance().facade.saveDraft(draftEnt);
					}

					// Documents whose client id is "Scanned" are not tracked.
					if (!de.clientid.equals("Scanned")) {
						Model.getInstance().eventTracker.track(CONSTANTS.EVENT_FAVOURITE_REMOVE, de.contenttype, de.docId, Model.getInstance().readerId,
								de.docId, "0", "", "", "", "0", de.clientid);
					}
					//Refersh the library
					loadDocuments();
					adapter.notifyDataSetChanged();
					Utils.displayAlert("Unlike", "Document removed from Favourites Successfully", getActivity());
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			builder.show();
		}

		@Override
		public void onEventHandler(EventData obj) {
		}
	};

	private IEventListener onFavouriteHandler = new IEventListener() {

		@Override
		public void onEventHandler(Object sender, EventData obj) {
		}

		@Override
		public void onEventHandler(EventData obj) {
			Model.getInstance().unsubscribe("FAVOURITE", onFavouriteHandler);
			WSData data = (WSData)obj;
			System.err.println(data.responseXml);
		}
	};

	private IEventListener deleteButtonListener = new IEventListener() {

		@Override
		public void onEventHandler(Object sender, EventData obj) {

			final String tag = (String)obj.data;

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Do you really want to delete this content ?").setTitle("Valrelia").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					System.err.println("delete clicked with ");
					docid = tag;
					// The local record is only deleted later, in onDeleteContentHandler, once the
					// server reports success; offline, the request is stored as a draft and the
					// document stays listed.
					DocumentEntity de = Model.getInstance().facade.getDocument(docid);
					String reqXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<request><operation opcode=\"DELETE_READER_DOCUMENT\">" + "<params readerid=\"" + Model.getInstance().readerId + "\" clientid=\"" + de.clientid + "\" docid=\"" + de.docId + "\"/>" + "</operation></request>";
					//if network not available save the request to DB ,sync again we make the network up.
					if (Helper.isNetworkAvailable()) {
						Model.getInstance().subscribe("DELETE_CONTENT", onDeleteContentHandler);
						ValreliaWS zws = new ValreliaWS(Model.getInstance().PUBLISHINGWS, "DELETE_CONTENT");
						zws.execute(new String[] { reqXml });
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

		@Override
		public void onEventHandler(EventData obj) {

		}
	};

	private IEventListener onDeleteContentHandler = new IEventListener() {

		@Override
		public void onEventHandler(Object sender, EventData obj) {
		}

		@Override
		public void onEventHandler(EventData obj) {
			// One-shot handler: it detaches before handling the response.
			Model.getInstance().unsubscribe("DELETE_CONTENT", onDeleteContentHandler);
			WSData data = (WSData)obj;
			System.err.println("Deleted" + data.responseXml);
			// The entity is fetched before any local delete so its clientid and contenttype are
			// still available for tracking and client removal.
			DocumentEntity de = Model.getInstance().facade.getDocument(docid);
			XmlPullParserFactory factory;
			try {
				factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp;
				xpp = factory.newPullParser();
				xpp.setInput(new StringReader(data.responseXml));
				int eventType = xpp.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_DOCUMENT) {

					} else if (eventType == XmlPullParser.START_TAG) {
						// A response element with result "success" deletes the document locally; a
						// client element with deleted "true" also removes the client record.
						if (xpp.getName().equals("response")) {
							String result = xpp.getAttributeValue(null, "result");
							if (result.equalsIgnoreCase("success")) {
								Model.getInstance().facade.deleteDocument(docid);
								if (!de.clientid.equals("Scanned")) {
									Model.getInstance().eventTracker.track(CONSTANTS.EVENT_DELETE_DOCUMENT, de.contenttype, de.docId, Model.getInstance().readerId,
											de.docId, "0", "", "", "", "0", de.clientid);
								}
								//Refersh the library
								loadDocuments();
								adapter.notifyDataSetChanged();
								Utils.displayAlert("Delete", "Document deleted Successfully", getActivity());
							}
						} else if (xpp.getName().equals("client")) {
							String deleted = xpp.getAttributeValue(null, "deleted");
							if (deleted.equalsIgnoreCase("true")) {
								Model.getInstance().facade.deleteClient(de.clientid);
							}
						}
					}
					eventType = xpp.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The reload runs whatever the response said, so the view always reflects the local
			// database.
			loadDocuments();
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Rebuilt on each loadDocuments that finds documents and handed to the cache manager.
	 */
	private ArrayList<HttpDownload> queue = null;
}
