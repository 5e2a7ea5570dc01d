/*
 * Static helpers behind the document screens: message alerts, a document info dialog with its list
 * of editions, favourite toggling, sharing by email, email validation, single-line Base64
 * encoding, and parsing a document response to open the viewer. Each server action is an XML
 * request string. When the network is up, it goes out through a ValreliaWS task; when it is down,
 * it is saved as a DraftEntity through the Model facade. Replies reach the code through Model
 * subscriptions keyed by the same name that tagged the task. All of these methods read shared
 * settings from the Model singleton, such as the reader id, the service URLs and the
 * publisher/catalog flags.
 */
package com.valrelia.community.foundation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelia.community.CONSTANTS;
import com.valrelia.community.R;
import com.valrelia.community.foundation.database.entity.ClientEntity;
import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.database.entity.DraftEntity;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.event.IEventListener;
import com.valrelia.community.foundation.event.WSData;
import com.valrelia.community.foundation.model.Model;
import com.valrelia.community.foundation.network.HttpDownload;
import com.valrelia.community.foundation.network.ValreliaWS;
import com.valrelia.community.views.documentview.EditionCell;
import com.valrelia.community.views.documentview.EditionCellAdapter;
import com.valrelia.community.views.homescreen.HorizontalListView;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Utils {
	/**
	 * Shows a cancelable alert whose single OK button only closes it. The message view is looked
	 * up on the dialog returned by show(), once its views exist, and its text is then centred.
	 */
	public static void displayAlert(String title,String msg,Context ctx)
	{
		AlertDialog.Builder adb=new AlertDialog.Builder(ctx).setMessage(msg).setTitle(title).setCancelable(true).setNeutralButton(android.R.string.ok, null);
		TextView textViewMessage = (TextView) adb.show().findViewById(android.R.id.message);
		textViewMessage.setGravity(Gravity.CENTER);
	}
	
	/**
	 * Shows document de with its title, description, a sharer line and a horizontal list of
	 * editions. Online, the list is filled when the GETEDITIONS reply arrives. Offline, it holds
	 * only de and a connectivity prompt is shown. Tapping an edition other than the current one
	 * closes the dialog, opens that edition and finishes ctx, so ctx must be an Activity.
	 */
	public static void infoDialog(DocumentEntity de, final Context ctx) {
		
		// Create the Dialog and set the content view
		final Dialog docInfo = new Dialog(ctx, R.style.mydialogAnim);
		docInfo.setContentView(R.layout.dialog_doc_info);		
		
		// Initialize dialog layout and popups and other variables
		TextView title = (TextView) docInfo.findViewById(R.id.titleDocInfo);
		TextView desc = (TextView) docInfo.findViewById(R.id.textDescription);
		TextView shared = (TextView) docInfo.findViewById(R.id.textSharedBy);		
		ImageView close = (ImageView) docInfo.findViewById(R.id.infoDialogClose);		
		final ImageView indicator = (ImageView) docInfo.findViewById(R.id.activityindicatorEdition);
		
		final HorizontalListView editionList = (HorizontalListView) docInfo.findViewById(R.id.editionList);		
		// editions and cell_data are parallel lists: index i in both refers to the same document.
		// They are cleared and appended together, and the item click handler looks up editions by
		// the position clicked in cell_data.
		final ArrayList<DocumentEntity> editions= new ArrayList<DocumentEntity>();
		final ArrayList<EditionCell> cell_data = new ArrayList<EditionCell>();
		final EditionCellAdapter adapter = new EditionCellAdapter(ctx, R.layout.edition_layout, cell_data);
		
		// Because the dialog is not cancelable, the back key is handled by this listener, which
		// dismisses the dialog and returns true to consume the key.
		docInfo.setCancelable(false);
		docInfo.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {
				boolean kp = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					kp = true;
					docInfo.dismiss();
				}

				return kp;
			}
		});
		
		if(Helper.isNetworkAvailable()){
			
			String reqXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<request><operation opcode=\"GET_EDITIONS\"><params clientid=\""
					+ de.clientid + "\" contentid=\"" + de.docId
					+ "\"/></operation></request>";
			
			// The task is tagged "GETEDITIONS", the same name the subscription below listens on
			// for the reply.
			ValreliaWS zws = new ValreliaWS(Model.getInstance().ZOOMIFIERWS, "GETEDITIONS");
			zws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqXml);
			
			// The indicator's background is cast to an AnimationDrawable. It runs until the reply
			// handler stops it and hides the indicator.
			AnimationDrawable frameAnimation = (AnimationDrawable) indicator.getBackground();
			frameAnimation.start();
			indicator.setVisibility(View.VISIBLE);
			
			Model.getInstance().subscribe("GETEDITIONS", new IEventListener() {
				
				@Override
				public void onEventHandler(Object sender, EventData obj) {}
				
				@Override
				public void onEventHandler(EventData obj) {
					WSData data = (WSData) obj;
					
					// The listener removes itself before handling, so it reacts to a single reply.
					Model.getInstance().unsubscribe("GETEDITIONS", this);
					
					try {
						XmlPullParserFactory factory = XmlPullParserFactory
								.newInstance();
						factory.setNamespaceAware(true);
						XmlPullParser xpp = factory.newPullParser();
						xpp.setInput(new StringReader(data.responseXml));
						int eventType = xpp.getEventType();
						while (eventType != XmlPullParser.END_DOCUMENT) {
							if (eventType == XmlPullParser.START_DOCUMENT) {

							} else if (eventType == XmlPullParser.START_TAG) {
								// A "documents" element resets both lists, so only the editions
								// that follow it in this reply are shown.
								if (xpp.getName().equals("documents")) {
									editions.clear();
									cell_data.clear();
								} else if (xpp.getName().equals("document")) {
									// Each "document" element becomes an entity built from its
									// attributes. The sharing, client and web-URL fields are
									// copied from de rather than read from the reply, and the
									// rating, download and local fields are fixed at 0.
									String averagerating = "0";
									String contentheight = xpp.getAttributeValue(null, "contentheight");
									String contenttype = xpp.getAttributeValue(null, "contenttype");
									String contentwidth = xpp.getAttributeValue(null, "contentwidth");
									String desc = xpp.getAttributeValue(null, "desc");
									String docId = xpp.getAttributeValue(null, "id");
									int downloaded = 0;
									int isLocal = 0;
									String isshared = xpp.getAttributeValue(null, "isshared");
									String lastviewedon = "";
									String metadata = xpp.getAttributeValue(null, "metadata");
									int isFavourite = 0;
									// A missing favorite attribute leaves the edition marked as
									// not favourite (0).
									if (xpp.getAttributeValue(null, "favorite") != null)
										isFavourite = Integer.parseInt(xpp.getAttributeValue(null, "favorite"));
									String name = xpp.getAttributeValue(null, "name");
									String originalidstr = xpp.getAttributeValue(null, "originalid");
									int pagecount = 0;
									// A missing pagecount, the literal text "null" or an empty
									// string leaves the count at 0.
									if (xpp.getAttributeValue(null, "pagecount") != null && !xpp.getAttributeValue(null, "pagecount").equals("null") && !xpp.getAttributeValue(null, "pagecount").equals(""))
										pagecount = Integer.parseInt(xpp.getAttributeValue(null, "pagecount"));
									String ratingcount = "0";
									String sharedon = de.sharedon;
									String sharerid = de.sharerid;
									String clientid = de.clientid;
									String sharername = de.sharername;
									String clientname = de.clientname;
									String webUrl = de.weburl;
									String publishon = xpp.getAttributeValue(null, "publishon");
									int currented = Integer.parseInt(xpp.getAttributeValue(null, "currented"));
									DocumentEntity doc = new DocumentEntity(averagerating, contentheight, contenttype, contentwidth, desc, docId, downloaded, isFavourite, isLocal, isshared, lastviewedon, metadata, name, originalidstr, pagecount, ratingcount, sharedon, sharerid, clientid, clientname, sharername,webUrl);
									editions.add(doc);
									
									// Thumbnails sit at the relative path
									// clientid/docId/ipad/Thumbnail.jpg. For example, client "7"
									// and doc "42" give "7/42/ipad/Thumbnail.jpg".
									String path = doc.clientid +"/"+ doc.docId +"/ipad/Thumbnail.jpg";
									// Only the edition whose id equals de.docId is flagged 1 as
									// the one currently displayed. The click handler ignores taps
									// on that flagged cell.
									boolean current = (doc.docId.equals(de.docId));
									
									cell_data.add(new EditionCell(path,publishon,currented,current?1:0, doc));
								}
							} else if (eventType == XmlPullParser.END_TAG) {

							} else if (eventType == XmlPullParser.TEXT) {

							}
							eventType = xpp.next();
						}
					} catch (Exception e) {
						// A parse error is only printed. The lists keep whatever was parsed before
						// it, and the adapter and indicator steps below still run.
						e.printStackTrace();
					}
					editionList.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					
					AnimationDrawable frameAnimation = (AnimationDrawable) indicator.getBackground();
					frameAnimation.stop();
					indicator.setVisibility(View.INVISIBLE);
					
					// Each thumbnail not already complete on disk is queued, using the same path
					// as source and destination. Its DOWNLOAD_COMPLETE listener unsubscribes
					// itself and asks the adapter to redraw that image. The queue goes to the
					// cache manager only if it is non-empty.
					ArrayList<HttpDownload> queue =new ArrayList<HttpDownload>();
					
					for(DocumentEntity document : editions)
					{
						String path = document.clientid +"/"+ document.docId +"/ipad/Thumbnail.jpg";
						final HttpDownload download = new HttpDownload(path, path);
						if(!download.isCompleteFileAvailable){
							queue.add(download);
							download.subscribe("DOWNLOAD_COMPLETE", download, new IEventListener() {
								
								@Override
								public void onEventHandler(EventData obj) {}
								
								@Override
								public void onEventHandler(Object sender, EventData obj) {
									HttpDownload download = (HttpDownload)sender;
									download.unsubscribe("DOWNLOAD_COMPLETE", download, this);
									adapter.refreshImage(download.dstPath);
								}
							});
						}
						
					}
					
					if(queue.size()>0)
						Model.getInstance().cacheMgr.initiateForegroundDownloads(queue);
				}
			});
		}
		else
		{
			// Offline, the single cell is de itself, flagged as current (1), with sharedon as its
			// date and 0 for currented.
			editions.add(de);

			String path = de.clientid +"/"+ de.docId +"/ipad/Thumbnail.jpg";
			cell_data.add(new EditionCell(path,de.sharedon,0,1, de));
			editionList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			
			docInfo.findViewById(R.id.connectivityPrompt).setVisibility(View.VISIBLE);
		}
		
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				docInfo.dismiss();
			}
		});
		
		editionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Only cells with curDisplayed 0 react. Tapping the edition already on screen does
				// nothing.
				if(cell_data.get(position).curDisplayed == 0){
					DocumentEntity de = editions.get(position);
					Log.i("HelloListView", "You clicked Item:client id " + de.clientid + " with docId:" +de.docId );
					docInfo.dismiss();
					Helper.launchContentViewer(ctx,de,false);
					((Activity)ctx).finish();
				}
			}
		});
		
		title.setText(de.name);
		desc.setText(de.desc);
		String sharedBy = de.sharername;
		// A null or empty sharername is shown as "Self".
		if (sharedBy == null || sharedBy.isEmpty()) {
			sharedBy = "Self";
		}
		
		// The labels are bolded through Html.fromHtml, and the share date is formatted by
		// Helper.convertDate. The publisher app hides this whole line.
		shared.setText(Html.fromHtml("<b> Shared by </b>" + sharedBy + "<b> on </b>"+ Helper.convertDate(de.sharedon))); 
		if (Model.getInstance().isPublisherApp) {
			shared.setVisibility(View.GONE);
		}
		docInfo.show();
	}
	
	/**
	 * Toggles isFavourite between 0 and 1. The entity is saved locally first. Then an ADD_ or
	 * DELETE_READER_FAVORITE request is sent, or stored as a draft when offline, a tracking event
	 * is logged, and the button background is swapped. An isFavourite value other than 0 or 1
	 * matches no case, so nothing changes.
	 */
	public static void likesHandler(DocumentEntity document,View v) {
		switch (document.isFavourite) {
		case 0:
			document.isFavourite = 1;
			Model.getInstance().facade.saveDocument(document);
			String reqXml1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<request><operation opcode=\"ADD_READER_FAVORITE\"><params readerid=\""
					+ Model.getInstance().readerId + "\" contentid=\""
					+ document.docId + "\"/></operation></request>";
			if (Helper.isNetworkAvailable()) {
				ValreliaWS zws = new ValreliaWS(
						Model.getInstance().PUBLISHINGWS,"FAVOURITE");
				zws.execute(reqXml1);
			} else {
				DraftEntity draftEnt = new DraftEntity(
						Model.getInstance().PUBLISHINGWS, reqXml1);
				Model.getInstance().facade.saveDraft(draftEnt);
			}
			System.err.println(reqXml1);
			Model.getInstance().eventTracker.track(
					CONSTANTS.EVENT_FAVOURITE_ADD,
					document.contenttype,
					document.docId,
					Model.getInstance().readerId,
					document.docId,
					"0",
					"",
					"",
					"",
					"0",document.clientid);
			// The new background offers the opposite action: after adding a favourite, the button
			// shows delete.
			v.setBackgroundResource(R.drawable.btn_like_delete);
			break;
		case 1:
			document.isFavourite = 0;
			Model.getInstance().facade.saveDocument(document);
			String reqXml2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<request><operation opcode=\"DELETE_READER_FAVORITE\"><params readerid=\""
					+ Model.getInstance().readerId + "\" contentid=\""
					+ document.docId + "\"/></operation></request>";
			if (Helper.isNetworkAvailable()) {
				ValreliaWS zws1 = new ValreliaWS(
						Model.getInstance().PUBLISHINGWS,"FAVOURITE");
				zws1.execute(reqXml2);
				System.err.println(reqXml2);
			} else {
				DraftEntity draftEnt = new DraftEntity(
						Model.getInstance().PUBLISHINGWS, reqXml2);
				Model.getInstance().facade.saveDraft(draftEnt);
			}
			Model.getInstance().eventTracker.track(
					CONSTANTS.EVENT_FAVOURITE_REMOVE,
					document.contenttype,
					document.docId,
					Model.getInstance().readerId,
					document.docId,
					"0",
					"",
					"",
					"",
					"0",document.clientid);
			v.setBackgroundResource(R.drawable.btn_like_add);
			break;
		}
	}
	 
	/**
	 * Opens the share dialog. On submit, the text is validated, turned into one
	 * MULTIPLE_SHARE_DOCUMENT request for all recipients, and then sent or saved as a draft.
	 */
	public static void shareHandler(DocumentEntity document,final Context ctx)
	{
		final Dialog shareDialog = new Dialog(ctx, R.style.mydialogAnim);
		shareDialog.setContentView(R.layout.dialog_share);
		shareDialog.show();
		final Button buttonShare = (Button) shareDialog
				.findViewById(R.id.buttonShare);
		ImageView close = (ImageView) shareDialog
				.findViewById(R.id.shareDialogClose);
		final EditText cntEmail = (EditText) shareDialog
				.findViewById(R.id.fieldEmailShare);
		
		shareDialog.setCancelable(false);
		shareDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				boolean kp = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					kp = true;
					shareDialog.dismiss();
				}

				return kp;
			}
		});

		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareDialog.dismiss();
			}
		});
		cntEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// The IME_NULL action, such as Enter on a hardware keyboard, submits
						// through the share button. Returning false leaves the default key
						// handling in place.
						if (actionId == EditorInfo.IME_NULL)
							buttonShare.performClick();
						return false;
					}
				});
		buttonShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = cntEmail.getText().toString().trim();
				Boolean emailValid = validateEmailwithString(text);
				if (emailValid) {
					InputMethodManager inputManager = (InputMethodManager) ctx
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(cntEmail.getWindowToken(), 0);
					String[] arr = text.split("[ ,;]+");
					String components = "";
					for (String email : arr) {
						components = String.format("%s<email value=\"%s\"/>",
								components, email);
					}
					// The apptype is CATALOG for a publisher app that is also a catalog app,
					// PUBLISHER for any other publisher app, and COMMUNITY otherwise. The request
					// sends it with the suffix "-Android".
					String apptype;
					if (Model.getInstance().isPublisherApp) {
						if (Model.getInstance().isCatalogApp) {
							apptype = "CATALOG";
						} else {
							apptype = "PUBLISHER";
						}
					} else {
						apptype = "COMMUNITY";
					}
					String components2 = "<content id=\"" + document.docId + "\"/>";
					String contents = "<contents>" + components2 + "</contents>";
					String reqXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>"
							+ "<operation opcode=\"MULTIPLE_SHARE_DOCUMENT\"><params clientid=\""
							+ document.clientid
							+ "\" readerid=\""
							+ Model.getInstance().readerId
							+ "\" forwarddocument=\"true\" apptype=\""
							+ apptype
							+ "-Android\"/><recipients>"
							+ components
							+ "</recipients>"
							+ contents
							+ "</operation></request>";
					if (Helper.isNetworkAvailable()) {
						ValreliaWS zws = new ValreliaWS(Model.getInstance().PUBLISHINGWS,"SHARE");
						zws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,reqXml);
						// One tracking event is logged per recipient, and only on the online path.
						// The offline path saves the draft with no tracking and no confirmation
						// alert.
						for (String email : arr) {
							Model.getInstance().eventTracker.track(
									CONSTANTS.EVENT_FORWARD_DOCUMENT, document.contenttype,
									document.docId,
									Model.getInstance().readerId, document.docId,
									"0", email, "SHARE_AUTHORIZE_USER", "", "0",document.clientid);
						}
						String shareSubmitSuccess ;
			    		// The confirmation lists the recipients one per line by turning each
			    		// separator run into a newline.
			    		String response = cntEmail.getText().toString().trim().replaceAll("[ ,;]+", "\n");
			    		shareSubmitSuccess = "Document shared succesfully to \n" + response;
			    		displayAlert("Share", shareSubmitSuccess, ctx);

					} else {
						DraftEntity draftEnt = new DraftEntity(
								Model.getInstance().PUBLISHINGWS, reqXml);
						Model.getInstance().facade.saveDraft(draftEnt);
					}
					System.err.println(reqXml);

					// The dialog closes after both the online and the offline path. Invalid input
					// keeps it open and shows an alert instead.
					shareDialog.dismiss();
				} else {
					displayAlert("Share", "Please enter valid email address",
							ctx);
				}
			}
		});
	}
	
	public static String base64Encode(String input) 
	{
	    byte[] data = null;
	    try 
	    {
	        data = input.getBytes("UTF-8");
	    } 
	    catch (UnsupportedEncodingException e1) 
	    {
	        e1.printStackTrace();
	    }
	    
	    // Base64.DEFAULT wraps its output in lines, so every \r and \n is removed to give a single
	    // line. For example, "hi" (bytes 0x68 0x69) encodes to "aGk=".
	    return Base64.encodeToString(data, Base64.DEFAULT).replaceAll("\r", "").replaceAll("\n", "");
	}
	
	public static boolean isValidEmailAddress(String email) {
		  String EMAIL_PATTERN =  "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		  Pattern p = Pattern.compile(EMAIL_PATTERN);
		  Matcher m = p.matcher(email);
		  return m.matches();
		}
	
	public static boolean validateEmailwithString(String text) {
		String[] arr = text.split("[ ,;]+");
		for (String email : arr) {
			if (!isValidEmailAddress(email)) {
				return false;
			}
		}
		return true;
	}		
	
	/**
	 * Reads each "document" element of the reply into a ClientEntity and a DocumentEntity, and
	 * saves both unless this is the publisher app. The last element parsed becomes de and sets
	 * ownerid. If the last Valrelia URL yields query parameters, a forward event may be tracked
	 * before the viewer opens de. Any exception, including one from the launch, is only printed.
	 */
	public static void parseAndLaunchContent(WSData data, Context context)
	{
		DocumentEntity de = null;
		String ownerid="";
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(data.responseXml));
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {

				} else if (eventType == XmlPullParser.START_TAG) {
					if (xpp.getName().equals("documents")) {
					} else if (xpp.getName().equals("document")) {
						String averagerating = "0";
						String contentheight = xpp.getAttributeValue(null,"contentheight");
						String contenttype = xpp.getAttributeValue(null,"contenttype");
						String contentwidth = xpp.getAttributeValue(null,"contentwidth");
						String desc = xpp.getAttributeValue(null, "desc");
						String docId = xpp.getAttributeValue(null, "id");
						int downloaded = 0;
						int isLocal = 0;
						String isshared = xpp.getAttributeValue(null,"isshared");
						String lastviewedon = "";
						String metadata = xpp.getAttributeValue(null,"metadata");
						int isFavourite = 0;
						if (xpp.getAttributeValue(null, "favorite") != null)
							isFavourite = Integer.parseInt(xpp.getAttributeValue(null, "favorite"));
						String name = xpp.getAttributeValue(null, "name");
						String originalidstr = xpp.getAttributeValue(null,"originalid");
						int pagecount = 0;
						if (xpp.getAttributeValue(null, "pagecount") != null && !xpp.getAttributeValue(null, "pagecount").equals("null") && !xpp.getAttributeValue(null, "pagecount").equals(""))
							pagecount = Integer.parseInt(xpp.getAttributeValue(null, "pagecount"));
						String ratingcount = "0";
						// ownerid is overwritten for each document. It stands in as the sharing
						// user when the chosen document has no sharerid.
						ownerid = xpp.getAttributeValue(null, "ownerid");
						String sharedon = xpp.getAttributeValue(null, "sharedon");
						String sharerid = xpp.getAttributeValue(null, "sharerid");
						String clientid = xpp.getAttributeValue(null, "clientid");
						String sharername = xpp.getAttributeValue(null, "sharername");
						String clientname = xpp.getAttributeValue(null,"clientname");
						String clientformat = xpp.getAttributeValue(null, "clientformat");
						String webUrl = xpp.getAttributeValue(null, "weburl");
						
						ClientEntity ce=new ClientEntity(clientname, clientformat, clientid);
						if(!Model.getInstance().isPublisherApp)
							Model.getInstance().facade.saveClient(ce);
						
						de = new DocumentEntity(averagerating,
								contentheight, contenttype, contentwidth, desc,
								docId, downloaded, isFavourite, isLocal,
								isshared, lastviewedon, metadata, name,
								originalidstr, pagecount, ratingcount,
								sharedon, sharerid, clientid, clientname,
								sharername,webUrl);
						
						if(!Model.getInstance().isPublisherApp)
							Model.getInstance().facade.saveDocument(de);
					}
				} else if (eventType == XmlPullParser.END_TAG) {

				} else if (eventType == XmlPullParser.TEXT) {

				}
				eventType = xpp.next();
			}

			// If the URL yields no parameters, or this is the publisher app, tracking is skipped
			// but the viewer is still launched.
			HashMap<String, String> queryStringDictionary = Helper.parseQRcode(Model.getInstance().lastValreliaURL);
			if (queryStringDictionary != null && !Model.getInstance().isPublisherApp) {
				String sharingUserid = de.sharerid;
				if (de.sharerid == null) {
					sharingUserid = ownerid;
				}
				String tenantID = queryStringDictionary.get("tenantID");
				String email = queryStringDictionary.get("email");
				// A missing or non-numeric "s" is taken as a URL of no type, not as type 3.
				String s = queryStringDictionary.get("s");
				int urlType = s != null && s.matches("\\d+") ? Integer.parseInt(s) : 0;
				// An "s" of 3 is always tracked. Otherwise, an event is logged only when the URL
				// carries an email that differs, ignoring case, from the reader's own. A link
				// carrying the reader's own email records nothing.
				if (urlType == 3) {
					Model.getInstance().eventTracker
							.track(CONSTANTS.EVENT_FORWARD_DOCUMENT,
									"DOCUMENT",
									de.docId, sharingUserid, de.docId,
									"", Model.getInstance().readerEmail,
									"SHARE_AUTHORIZE_USER",
									"", "0",tenantID);
				} else {
					if (email != null) {
						Log.e("campaign url-email", email);
						if(!email.equalsIgnoreCase(Model.getInstance().readerEmail))
						{
						Model.getInstance().eventTracker
								.track(CONSTANTS.EVENT_FORWARD_DOCUMENT,
										"DOCUMENT",
										de.docId, sharingUserid, de.docId,
										"", Model.getInstance().readerEmail,
										"SHARE_AUTHORIZE_USER",
										"", "0",tenantID);
					}
				}
			}

		}
			// The launch sits inside the try, after parsing and tracking, so a failure in either
			// of those steps means no viewer is opened.
			Helper.launchContentViewer(context, de,false);
			}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
