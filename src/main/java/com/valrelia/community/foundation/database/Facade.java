/*
 * Single entry point that the rest of the app uses for local storage. It builds one ZDatabase,
 * hands it to one manager per record kind, and then forwards most calls straight to those
 * managers. Its own logic is ordering and cascading. List getters sort what the managers return,
 * either by name or by parsed timestamps. Delete methods remove dependent rows and files before
 * the parent row: deleting a client deletes its documents, and deleting a document deletes its
 * reviews and its folder on disk.
 */
package com.valrelia.community.foundation.database;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;
import android.util.SparseArray;

import com.valrelia.community.foundation.FileUtils;
import com.valrelia.community.foundation.database.entity.ClientEntity;
import com.valrelia.community.foundation.database.entity.DeviceEntity;
import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.database.entity.DraftEntity;
import com.valrelia.community.foundation.database.entity.EventEntity;
import com.valrelia.community.foundation.database.entity.ReaderEntity;
import com.valrelia.community.foundation.database.entity.ReviewEntity;
import com.valrelia.community.foundation.database.manager.ClientManager;
import com.valrelia.community.foundation.database.manager.DeviceManager;
import com.valrelia.community.foundation.database.manager.DocumentManager;
import com.valrelia.community.foundation.database.manager.DraftManager;
import com.valrelia.community.foundation.database.manager.EventManager;
import com.valrelia.community.foundation.database.manager.PageSizeManager;
import com.valrelia.community.foundation.database.manager.ReaderManager;
import com.valrelia.community.foundation.database.manager.ReviewManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class Facade
{	
	/**
	 * The same instance is passed to every manager below as its only constructor argument.
	 */
	private ZDatabase database;
	
	private ClientManager clientMgr;
	private DocumentManager documentMgr;
	private DraftManager draftMgr;
	private EventManager eventMgr;
	private ReaderManager readerMgr;
	private ReviewManager reviewMgr;
	private PageSizeManager pageMgr;
	private DeviceManager deviceMgr;
	
	
	
	
	public Facade(Context ctx)
	{
		super();
		
		// Creating ZDatabase only builds its open helper; no connection is opened here.
		database = new ZDatabase(ctx);
		clientMgr = new ClientManager(database);
		documentMgr = new DocumentManager(database);
		draftMgr = new DraftManager(database);
		eventMgr = new EventManager(database);
		readerMgr = new ReaderManager(database);
		reviewMgr = new ReviewManager(database);
		pageMgr= new PageSizeManager(database);
		deviceMgr= new DeviceManager(database);
	
	}

	
	public void  saveDeviceInfo(DeviceEntity device)
	{
		deviceMgr.save(device);
	}
	public DeviceEntity getDeviceInfo()
	{
		return deviceMgr.get();
	}
	
	
	
	//Readers
	public void  saveReader(ReaderEntity reader)
	{
		readerMgr.save(reader);
	}
	
	public ReaderEntity getReader()
	{
		return readerMgr.get();
	}
	public void deleteReader()
	{
		 readerMgr.delete();
	}
	
	//clients

	public void  saveClient(ClientEntity clnt)
	{
		clientMgr.save(clnt);
	}
	
	public ClientEntity getClient(String clientid)
	{
		return clientMgr.get(clientid);
	}
	
	public void deleteClient(String clientid)
	{

        // Documents are collected first and each goes through deleteDocument, so their reviews and
        // folders are removed before the client row itself is deleted. The name sorting done by
        // getAllDocumentsForClient does not change the outcome.
        ArrayList<DocumentEntity> docs=getAllDocumentsForClient(clientid);
        for(DocumentEntity de:docs)
            deleteDocument(de.docId);

		clientMgr.delete(clientid);
	}

	public void  syncDocuments(String Alldocs)
	{
		documentMgr.sync(Alldocs);
	}
	
	public void  syncClients(String Allclients)
	{
		clientMgr.sync(Allclients);
	}

	/**
	 * Calls the no-argument delete of the client and document managers only. Reviews, drafts,
	 * events, page sizes, reader and device records are not passed to any manager here.
	 */
	public void deleteDatabases()
	{
		clientMgr.delete();
		documentMgr.delete();
	}

	//documents
	public void  saveDocument(DocumentEntity document)
	{
		Log.d("saveDocument", "saveDocument DocumentEntity:" + document);
		
		documentMgr.save(document);
	}
	public DocumentEntity getDocument(String docid)
	{
		return documentMgr.get(docid);
	}
	
	public ArrayList<DocumentEntity> getAllDocumentsForClient(String clientid)
	{
		 ArrayList<DocumentEntity> documents=documentMgr.getAllForClient(clientid);
		 
		 // Orders by name ignoring case, then breaks ties case-sensitively so that differently
		 // cased names still get a fixed order. For example, "apple" and "Apple" tie at first,
		 // then compareTo puts "Apple" first because 'A' sorts before 'a'.
		 Collections.sort(documents, new Comparator<DocumentEntity>() {
			 
		        public int compare(DocumentEntity d1, DocumentEntity d2) {
		              
		        	int res=String.CASE_INSENSITIVE_ORDER.compare(d1.name,d2.name );
		                if (res==0)
		                   res=d1.name.compareTo(d2.name );
		                return res;
		        }
		    });
		 
		return documents;
	}

	public ArrayList<DocumentEntity> getAllDocuments()
	{
		 ArrayList<DocumentEntity> documents=documentMgr.getAll();
		 // Puts the newest sharedon first, because comparing d2 to d1 reverses the ascending date
		 // order. A new formatter is built for every comparison. If either value fails to parse,
		 // the stack trace is printed and the pair compares as equal (0).
		 Collections.sort(documents, new Comparator<DocumentEntity>() {
		        public int compare(DocumentEntity d1, DocumentEntity d2) {
		        	String format = "MM-dd-yyyy HH:mm:ss";
		        	SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		        	int res = 0;
					try {
						Date d1s = sdf.parse(d1.sharedon);
						Date d2s = sdf.parse(d2.sharedon);
						res = d2s.compareTo(d1s);
					} catch (ParseException e) {
						e.printStackTrace();
					}		        
		                return res;
		        }
		    });
		return documents;
	}
	
	public ArrayList<DocumentEntity> getUnCachedDocs()
	{
		 ArrayList<DocumentEntity> documents=documentMgr.getAllUncached();
		 // Documents with a non-empty lastviewedon come before those without, latest lastviewedon
		 // first. When both are empty, the pair falls back to newest sharedon first. For example,
		 // if only d1 has a lastviewedon the result is -1 and d1 sorts ahead; if only d2 has one,
		 // the result is 1 and d2 sorts ahead. A parse failure leaves the pair equal.
		 Collections.sort(documents, new Comparator<DocumentEntity>() {
		        public int compare(DocumentEntity d1, DocumentEntity d2) {
		        	String format = "MM-dd-yyyy HH:mm:ss";
		        	SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		        	int res = 0;
					try {
						if(!d1.lastviewedon.equals("") && !d2.lastviewedon.equals("")){
							Date d1s = sdf.parse(d1.lastviewedon);
							Date d2s = sdf.parse(d2.lastviewedon);
							res = d2s.compareTo(d1s);
						}
						else if (!d2.lastviewedon.equals("") )
							res = 1;
						else if  (!d1.lastviewedon.equals(""))
							res = -1;
						else {
							Date d1s = sdf.parse(d1.sharedon);
							Date d2s = sdf.parse(d2.sharedon);
							res = d2s.compareTo(d1s);
						} 	  						
					} catch (ParseException e) {
						e.printStackTrace();
					}		        
		                return res;
		        }
		    });
		return documents;
	}

	
	public int getAllDocCount()
	{
		return documentMgr.getAllDocCount();
	}
	public int getDownloadedDocCount()
	{
		return documentMgr.getDownloadedDocCount();
	}

	
	public  ArrayList<DocumentEntity> getAllFavourites()
	{
		return documentMgr.getAllFavourites();
	}
	
	
	public ArrayList<ClientEntity> getAllClients()
	{
		 ArrayList<ClientEntity> clients=clientMgr.getAll();
		 
		 // Same case-insensitive ordering with a case-sensitive tie-break as for documents.
		 Collections.sort(clients, new Comparator<ClientEntity>() {
			 
		        public int compare(ClientEntity d1, ClientEntity d2) {
		              
		        	int res=String.CASE_INSENSITIVE_ORDER.compare(d1.name,d2.name );
		                if (res==0)
		                   res=d1.name.compareTo(d2.name );
		                return res;
		        }
		    });
		 
		return clients;
	}

	/**
	 * Reviews and the document row are read before anything is deleted, because the folder path
	 * <clientid>/<docid>/ needs the document's clientid. That path is resolved through
	 * FileUtils.getCompletePath. When no document is found, the file step is skipped, but the
	 * reviews and the row delete still run.
	 */
	public void deleteDocument(String docid)
	{
        ArrayList<ReviewEntity> reviews=reviewMgr.getAllForDocument(docid);
		DocumentEntity de=getDocument(docid);

        for(ReviewEntity re:reviews)
            deleteReview(re);


		if(de!=null)
		{
		String filepath=de.clientid + "/" +docid+"/";
        FileUtils.deleteFile(new File(FileUtils.getCompletePath(filepath)));
		}	
		documentMgr.delete(docid);
	}

	//Draft
	public void  saveDraft(DraftEntity draft)
	{
		draftMgr.save(draft);
	}
	
	public ArrayList<DraftEntity> getAllDraft()
	{
		return draftMgr.getAll();
	}
	
	public void deleteDraft(DraftEntity draft)
	{
		draftMgr.delete(draft);
	}
	
	//Event
	public void  saveEvent(EventEntity event)
	{
		eventMgr.save(event);
	}
	
	public ArrayList<EventEntity> getAllEvents()
	{
		return eventMgr.getAll();
	}
	
	public void deleteEvent(EventEntity event)
	{
		eventMgr.delete(event);
	}
	
	//reviews
		public void  saveReview(ReviewEntity review)
		{
			reviewMgr.save(review);
		}
		
		public ArrayList<ReviewEntity> getAllReviewsForDocument(String docid)
		{
			 ArrayList<ReviewEntity> reviews= reviewMgr.getAllForDocument(docid);
			 // Puts the newest review date first with the same format as the document lists; a
			 // date that fails to parse makes the pair compare as equal.
			 Collections.sort(reviews, new Comparator<ReviewEntity>() {
			        public int compare(ReviewEntity r1, ReviewEntity r2) {
			        	String format = "MM-dd-yyyy HH:mm:ss";
			        	SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
			        	int res = 0;
						try {
							Date rd1s = sdf.parse(r1.date);
							Date rd2s = sdf.parse(r2.date);
							res = rd2s.compareTo(rd1s);
						} catch (ParseException e) {
							e.printStackTrace();
						}		        
			                return res;
			        }
			 });
			return reviews;
		}
		
		public void deleteReview(ReviewEntity review)
		{
			reviewMgr.delete(review);
		}
		
	/**
	 * Page sizes are stored per document and page number; the getters below read them back either
	 * as a whole set for a document or for one page.
	 */
	public void savePagesize(String docid,int pageNo,PointF pageSize)
	{
		pageMgr.save(docid,pageNo,pageSize);
	}
	
	public SparseArray<PointF> getPageSizes(String docid)
	{
		return pageMgr.get(docid);
	}
	
	public PointF getPageSize(String docid,int page)
	{
		return pageMgr.getPageSize(docid,page);
	}

	
	
}
