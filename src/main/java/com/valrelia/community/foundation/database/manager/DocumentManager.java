/*
 * Keeps DocumentEntity records in the DocumentEntity table of a shared ZDatabase by building SQL
 * text and running it through rawQuery for reads and execSQL for writes. Every public method opens
 * the database, does its work, closes any cursor it made and then closes the database, so no
 * connection or cursor is held between calls. The readers rebuild entities column by column and
 * copy rowid from column 0, and the delete overload that takes an entity keys on that rowid. save
 * decides between UPDATE and INSERT with a lookup, and sync removes stored non-local documents
 * that a given id list no longer contains by handing each one to the Model facade.
 */
package com.valrelia.community.foundation.database.manager;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.valrelia.community.foundation.database.ZDatabase;
import com.valrelia.community.foundation.database.entity.DocumentEntity;
import com.valrelia.community.foundation.model.Model;

import java.util.ArrayList;

public class DocumentManager {

	/**
	 * Handle supplied by the caller; every method here calls open and close on it itself instead
	 * of keeping a connection.
	 */
	private ZDatabase database = null;
	
	public DocumentManager(ZDatabase database) {
		this.database = database;
	}

	/**
	 * Turns any value into a single-quoted SQL literal: String.valueOf makes text of it and
	 * sqlEscapeString wraps it in quotes and doubles inner quotes, so O'Neil becomes 'O''Neil', 42
	 * becomes '42' and a null reference becomes the text 'null', not SQL NULL.
	 */
	private static String quote(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Upserts by docId: a lookup query picks UPDATE or INSERT, so a docId already present is
	 * rewritten in place rather than added again.
	 */
	public void save(DocumentEntity document) {
		
		Log.d("save", "save document:" + document);
		
		String sql = "SELECT docId FROM DocumentEntity"
				+ " WHERE docId="
				+ quote(document.docId);
		// The database is opened after the lookup text is built but before it runs, and stays open
		// across both the lookup and the write.
		database.open();
		Cursor results = database.rawQuery(sql);
		// A null cursor and an empty result both fall through to INSERT.
		if (results != null && results.moveToFirst()) {
			
			// Rewrites every stored column, docId included with its same value; downloaded,
			// isFavourite, isLocal and pagecount are appended unquoted as numbers while the rest
			// go through quote.
			sql = "UPDATE DocumentEntity SET " 
					+ "averagerating="
					+ quote(document.averagerating) + ", "
					+ "contentheight="
					+ quote(document.contentheight) + ", "
					+ "contenttype="
					+ quote(document.contenttype) + ", "
					+ "contentwidth="
					+ quote(document.contentwidth) + ", "
					+ "desc="
					+ quote(document.desc) + ", "
					+ "docId="
					+ quote(document.docId) + ", "
					+ "downloaded="
					+ document.downloaded + ", "
					+ "isFavourite="
					+ document.isFavourite + ", "
					+ "isLocal="
					+ document.isLocal + ", "
					+ "isshared="
					+ quote(document.isshared) + ", "
					+ "lastviewedon="
					+ quote(document.lastviewedon) + ", "
					+ "metadata="
					+ quote(document.metadata) + ", "
					+ "name="
					+ quote(document.name) + ", "
					+ "originalidstr="
					+ quote(document.originalidstr) + ", "
					+ "pagecount="
					+ document.pagecount + ", "
					+ "ratingcount="
					+ quote(document.ratingcount) + ", "
					+ "sharedon="
					+ quote(document.sharedon) + ", "
					+ "sharerid="
					+ quote(document.sharerid) + ", "
					+ "clientid="
					+ quote(document.clientid) + ", "
					+ "clientname="
					+ quote(document.clientname) + ", "
					+ "sharername="
					+ quote(document.sharername) + ", "
					+ "weburl="
					+ quote(document.weburl)
					+ " WHERE docId="
					+ quote(document.docId);
			
			database.execSQL(sql);
			
		} else {			
			// Column list and value list are matched by position and must stay in the same order;
			// a new column has to be added to both, to the UPDATE above and to each reader's
			// SELECT list.
			sql = "INSERT INTO DocumentEntity" 
					+ " (" 
					+ "averagerating, "
					+ "contentheight, "
					+ "contenttype, "
					+ "contentwidth, "
					+ "desc, "
					+ "docId, "
					+ "downloaded, "
					+ "isFavourite, "
					+ "isLocal, "
					+ "isshared, "
					+ "lastviewedon, "
					+ "metadata, "
					+ "name, "
					+ "originalidstr, "
					+ "pagecount, "
					+ "ratingcount, "
					+ "sharedon, "
					+ "sharerid, "
					+ "clientid, "
					+ "clientname, "
					+ "sharername, "
					+ "weburl"
					+ ") VALUES (" 
					+ quote(document.averagerating) + ", "
					+ quote(document.contentheight) + ", "
					+ quote(document.contenttype) + ", "
					+ quote(document.contentwidth) + ", "
					+ quote(document.desc) + ", "
					+ quote(document.docId) + ", "
					+ document.downloaded + ", "
					+ document.isFavourite + ", "
					+ document.isLocal + ", "
					+ quote(document.isshared) + ", "
					+ quote(document.lastviewedon) + ", "
					+ quote(document.metadata) + ", "
					+ quote(document.name) + ", "
					+ quote(document.originalidstr) + ", "
					+ document.pagecount + ", "
					+ quote(document.ratingcount) + ", "
					+ quote(document.sharedon) + ", "
					+ quote(document.sharerid) + ", "
					+ quote(document.clientid) + ", "
					+ quote(document.clientname) + ", "
					+ quote(document.sharername) + ", "
					+ quote(document.weburl) + " )";
			database.execSQL(sql);
		}
		if( results != null )
			results.close();
		database.close();
	}

	/**
	 * Returns the row whose docId equals the argument, or null when nothing matches or no cursor
	 * comes back; if several rows share that docId only the first one the cursor gives is used.
	 */
	public DocumentEntity get(String docId){
		DocumentEntity document = null;
		database.open();
		String query = "SELECT rowid, " 
				+ "averagerating, "
				+ "contentheight, "
				+ "contenttype, "
				+ "contentwidth, "
				+ "desc, "
				+ "docId, "
				+ "downloaded, "
				+ "isFavourite, "
				+ "isLocal, "
				+ "isshared, "
				+ "lastviewedon, "
				+ "metadata, "
				+ "name, "
				+ "originalidstr, "
				+ "pagecount, "
				+ "ratingcount, "
				+ "sharedon, "
				+ "sharerid, "
				+ "clientid, "
				+ "clientname, "
				+ "sharername, "
				+ "weburl"
				+ " FROM DocumentEntity"
				+ " WHERE docId="+quote(docId);
		Cursor results = database.rawQuery(query);
		if (results != null && results.moveToFirst()) {
			// Columns are found by name, so their place in the SELECT does not matter here, but
			// the order of the constructor arguments does and must follow DocumentEntity's
			// parameter list.
			document = new DocumentEntity(results.getString(results.getColumnIndex("averagerating")),
					results.getString(results.getColumnIndex("contentheight")),
					results.getString(results.getColumnIndex("contenttype")),
					results.getString(results.getColumnIndex("contentwidth")),
					results.getString(results.getColumnIndex("desc")),
					results.getString(results.getColumnIndex("docId")),
					results.getInt(results.getColumnIndex("downloaded")),
					results.getInt(results.getColumnIndex("isFavourite")),
					results.getInt(results.getColumnIndex("isLocal")),
					results.getString(results.getColumnIndex("isshared")),
					results.getString(results.getColumnIndex("lastviewedon")),
					results.getString(results.getColumnIndex("metadata")),
					results.getString(results.getColumnIndex("name")),
					results.getString(results.getColumnIndex("originalidstr")),
					results.getInt(results.getColumnIndex("pagecount")),
					results.getString(results.getColumnIndex("ratingcount")),
					results.getString(results.getColumnIndex("sharedon")),
					results.getString(results.getColumnIndex("sharerid")),
					results.getString(results.getColumnIndex("clientid")),
					results.getString(results.getColumnIndex("clientname")),
					results.getString(results.getColumnIndex("sharername")),
					results.getString(results.getColumnIndex("weburl")));
			// rowid is read by position because it is the first column selected; moving it in the
			// SELECT list would change what lands here.
			document.rowid = results.getInt(0);
		}
		if( results != null )
			results.close();
		database.close();		
		return document;
	}
	
	/**
	 * Collects every row whose clientid equals the argument and returns an empty list, not null,
	 * when none match; a null argument becomes the text 'null' through quote and so matches rows
	 * that were saved with a null clientid.
	 */
	public ArrayList<DocumentEntity> getAllForClient(String clientid){
		
		ArrayList<DocumentEntity> documents = new ArrayList<DocumentEntity>();
        
		database.open();
		
		String query = "SELECT rowid, " 
				+ "averagerating, "
				+ "contentheight, "
				+ "contenttype, "
				+ "contentwidth, "
				+ "desc, "
				+ "docId, "
				+ "downloaded, "
				+ "isFavourite, "
				+ "isLocal, "
				+ "isshared, "
				+ "lastviewedon, "
				+ "metadata, "
				+ "name, "
				+ "originalidstr, "
				+ "pagecount, "
				+ "ratingcount, "
				+ "sharedon, "
				+ "sharerid, "
				+ "clientid, "
				+ "clientname, "
				+ "sharername, "
				+ "weburl"
				+ " FROM DocumentEntity"
				+ " WHERE clientid="+quote(clientid);
		
		Cursor results = database.rawQuery(query);
		
		if (results != null && results.moveToFirst()) {
			
			// The do/while is sound because moveToFirst has already shown a row exists; moveToNext
			// returns false after the last row and ends the loop.
			do {
				
				DocumentEntity doc = new DocumentEntity(results.getString(results.getColumnIndex("averagerating")),
						results.getString(results.getColumnIndex("contentheight")),
						results.getString(results.getColumnIndex("contenttype")),
						results.getString(results.getColumnIndex("contentwidth")),
						results.getString(results.getColumnIndex("desc")),
						results.getString(results.getColumnIndex("docId")),
						results.getInt(results.getColumnIndex("downloaded")),
						results.getInt(results.getColumnIndex("isFavourite")),
						results.getInt(results.getColumnIndex("isLocal")),
						results.getString(results.getColumnIndex("isshared")),
						results.getString(results.getColumnIndex("lastviewedon")),
						results.getString(results.getColumnIndex("metadata")),
						results.getString(results.getColumnIndex("name")),
						results.getString(results.getColumnIndex("originalidstr")),
						results.getInt(results.getColumnIndex("pagecount")),
						results.getString(results.getColumnIndex("ratingcount")),
						results.getString(results.getColumnIndex("sharedon")),
						results.getString(results.getColumnIndex("sharerid")),
						results.getString(results.getColumnIndex("clientid")),
						results.getString(results.getColumnIndex("clientname")),
						results.getString(results.getColumnIndex("sharername")),
						results.getString(results.getColumnIndex("weburl")));
				doc.rowid = results.getInt(0);
				documents.add(doc);
				
			}
			while(results.moveToNext());
						
		}
		
		if( results != null )
			results.close();
		
		database.close();
		
		return documents;
		
	}
	
	/**
	 * Only rows whose isFavourite is exactly 1 are returned, mapped the same way as in getAll.
	 */
	public ArrayList<DocumentEntity> getAllFavourites(){
		
		ArrayList<DocumentEntity> documents = new ArrayList<DocumentEntity>();
        
		database.open();
		
		String query = "SELECT rowid, " 
				+ "averagerating, "
				+ "contentheight, "
				+ "contenttype, "
				+ "contentwidth, "
				+ "desc, "
				+ "docId, "
				+ "downloaded, "
				+ "isFavourite, "
				+ "isLocal, "
				+ "isshared, "
				+ "lastviewedon, "
				+ "metadata, "
				+ "name, "
				+ "originalidstr, "
				+ "pagecount, "
				+ "ratingcount, "
				+ "sharedon, "
				+ "sharerid, "
				+ "clientid, "
				+ "clientname, "
				+ "sharername, "
				+ "weburl"
				+ " FROM DocumentEntity"
				+ " WHERE isFavourite=1";
		
		Cursor results = database.rawQuery(query);
		
		if (results != null && results.moveToFirst()) {
			
			do {
				
				DocumentEntity doc = new DocumentEntity(results.getString(results.getColumnIndex("averagerating")),
						results.getString(results.getColumnIndex("contentheight")),
						results.getString(results.getColumnIndex("contenttype")),
						results.getString(results.getColumnIndex("contentwidth")),
						results.getString(results.getColumnIndex("desc")),
						results.getString(results.getColumnIndex("docId")),
						results.getInt(results.getColumnIndex("downloaded")),
						results.getInt(results.getColumnIndex("isFavourite")),
						results.getInt(results.getColumnIndex("isLocal")),
						results.getString(results.getColumnIndex("isshared")),
						results.getString(results.getColumnIndex("lastviewedon")),
						results.getString(results.getColumnIndex("metadata")),
						results.getString(results.getColumnIndex("name")),
						results.getString(results.getColumnIndex("originalidstr")),
						results.getInt(results.getColumnIndex("pagecount")),
						results.getString(results.getColumnIndex("ratingcount")),
						results.getString(results.getColumnIndex("sharedon")),
						results.getString(results.getColumnIndex("sharerid")),
						results.getString(results.getColumnIndex("clientid")),
						results.getString(results.getColumnIndex("clientname")),
						results.getString(results.getColumnIndex("sharername")),
						results.getString(results.getColumnIndex("weburl")));
				doc.rowid = results.getInt(0);
				documents.add(doc);
				
			}
			while(results.moveToNext());
						
		}
		
		if( results != null )
			results.close();
		
		database.close();
		
		return documents;
		
	}
	
	/**
	 * Same row mapping as getAll, limited to rows with downloaded equal to 0; an empty list is
	 * returned when none match.
	 */
	public ArrayList<DocumentEntity> getAllUncached(){
		
		ArrayList<DocumentEntity> documents = new ArrayList<DocumentEntity>();
        
		database.open();
		
		String query = "SELECT rowid, " 
				+ "averagerating, "
				+ "contentheight, "
				+ "contenttype, "
				+ "contentwidth, "
				+ "desc, "
				+ "docId, "
				+ "downloaded, "
				+ "isFavourite, "
				+ "isLocal, "
				+ "isshared, "
				+ "lastviewedon, "
				+ "metadata, "
				+ "name, "
				+ "originalidstr, "
				+ "pagecount, "
				+ "ratingcount, "
				+ "sharedon, "
				+ "sharerid, "
				+ "clientid, "
				+ "clientname, "
				+ "sharername, "
				+ "weburl"
				+ " FROM DocumentEntity"
				+ " WHERE downloaded=0";
		
		Cursor results = database.rawQuery(query);
		
		if (results != null && results.moveToFirst()) {
			
			do {
				
				DocumentEntity doc = new DocumentEntity(results.getString(results.getColumnIndex("averagerating")),
						results.getString(results.getColumnIndex("contentheight")),
						results.getString(results.getColumnIndex("contenttype")),
						results.getString(results.getColumnIndex("contentwidth")),
						results.getString(results.getColumnIndex("desc")),
						results.getString(results.getColumnIndex("docId")),
						results.getInt(results.getColumnIndex("downloaded")),
						results.getInt(results.getColumnIndex("isFavourite")),
						results.getInt(results.getColumnIndex("isLocal")),
						results.getString(results.getColumnIndex("isshared")),
						results.getString(results.getColumnIndex("lastviewedon")),
						results.getString(results.getColumnIndex("metadata")),
						results.getString(results.getColumnIndex("name")),
						results.getString(results.getColumnIndex("originalidstr")),
						results.getInt(results.getColumnIndex("pagecount")),
						results.getString(results.getColumnIndex("ratingcount")),
						results.getString(results.getColumnIndex("sharedon")),
						results.getString(results.getColumnIndex("sharerid")),
						results.getString(results.getColumnIndex("clientid")),
						results.getString(results.getColumnIndex("clientname")),
						results.getString(results.getColumnIndex("sharername")),
						results.getString(results.getColumnIndex("weburl")));
				doc.rowid = results.getInt(0);
				documents.add(doc);
				
			}
			while(results.moveToNext());
						
		}
		
		if( results != null )
			results.close();
		
		database.close();
		
		return documents;
		
	}	
	
	/**
	 * Counts rows with isLocal=0, not every row: getCount gives the number of matches, so three
	 * rows with isLocal 0 and two with isLocal 1 yield 3. Only rowid and docId are selected
	 * because nothing but the count is used.
	 */
	public int getAllDocCount(){
		int count = 0;
		database.open();
		String query = "SELECT rowid, " 
						+ "docId"
						+ " FROM DocumentEntity"
						+ " WHERE isLocal=0";
		
		Cursor results = database.rawQuery(query);
		if (results != null ) {			
			count =  results.getCount();						
		}
		if( results != null )
			results.close();
		
		database.close();		
		return count;
	}
	
	/**
	 * Counts rows with downloaded=1 the same way, returning 0 when the cursor is null or empty.
	 */
	public int getDownloadedDocCount(){
	
	    int count = 0;
	
		database.open();
		String query = "SELECT rowid, " 
						+ "docId"
						+ " FROM DocumentEntity"
						+ " WHERE downloaded=1";
		
		Cursor results = database.rawQuery(query);		
		if (results != null ) {			
			count =  results.getCount();						
		}
		if( results != null )
			results.close();
		
		database.close();
		
		return count;
		
	}
	
	/**
	 * Reads the whole table with no filter, in whatever order the database returns the rows.
	 */
	public ArrayList<DocumentEntity> getAll(){
		
		ArrayList<DocumentEntity> documents = new ArrayList<DocumentEntity>();
        
		database.open();
		
		String query = "SELECT rowid, " 
				+ "averagerating, "
				+ "contentheight, "
				+ "contenttype, "
				+ "contentwidth, "
				+ "desc, "
				+ "docId, "
				+ "downloaded, "
				+ "isFavourite, "
				+ "isLocal, "
				+ "isshared, "
				+ "lastviewedon, "
				+ "metadata, "
				+ "name, "
				+ "originalidstr, "
				+ "pagecount, "
				+ "ratingcount, "
				+ "sharedon, "
				+ "sharerid, "
				+ "clientid, "
				+ "clientname, "
				+ "sharername, "
				+ "weburl"
				+ " FROM DocumentEntity";
		
		Cursor results = database.rawQuery(query);
		
		if (results != null && results.moveToFirst()) {
			
			do {
				
				DocumentEntity doc = new DocumentEntity(results.getString(results.getColumnIndex("averagerating")),
						results.getString(results.getColumnIndex("contentheight")),
						results.getString(results.getColumnIndex("contenttype")),
						results.getString(results.getColumnIndex("contentwidth")),
						results.getString(results.getColumnIndex("desc")),
						results.getString(results.getColumnIndex("docId")),
						results.getInt(results.getColumnIndex("downloaded")),
						results.getInt(results.getColumnIndex("isFavourite")),
						results.getInt(results.getColumnIndex("isLocal")),
						results.getString(results.getColumnIndex("isshared")),
						results.getString(results.getColumnIndex("lastviewedon")),
						results.getString(results.getColumnIndex("metadata")),
						results.getString(results.getColumnIndex("name")),
						results.getString(results.getColumnIndex("originalidstr")),
						results.getInt(results.getColumnIndex("pagecount")),
						results.getString(results.getColumnIndex("ratingcount")),
						results.getString(results.getColumnIndex("sharedon")),
						results.getString(results.getColumnIndex("sharerid")),
						results.getString(results.getColumnIndex("clientid")),
						results.getString(results.getColumnIndex("clientname")),
						results.getString(results.getColumnIndex("sharername")),
						results.getString(results.getColumnIndex("weburl")));
				doc.rowid = results.getInt(0);
				documents.add(doc);
				
			}
			while(results.moveToNext());
						
		}
		
		if( results != null )
			results.close();
		
		database.close();
		
		return documents;
		
	}
	
	/**
	 * Removes every row carrying the given docId, whether one or several; a docId with no rows
	 * changes nothing.
	 */
	public void delete(String docId) {
		
		database.open();
		
		String sql = "DELETE FROM DocumentEntity WHERE docId="+quote(docId);
		database.execSQL(sql);		
		database.close();	
		
	}
	
	/**
	 * Appending null to the string gives the literal text 'null', so this removes every row except
	 * those whose docId quote stored as that text, and those whose docId is SQL NULL, for which
	 * the comparison is not true.
	 */
	public void delete() {
		
		database.open();
		
		String sql = "DELETE FROM DocumentEntity WHERE docId != '"+null+"'";
		database.execSQL(sql);		
		database.close();	
		
	}
	
	/**
	 * allDocs is pasted into NOT IN (...) as it is, so the caller must pass a comma-separated list
	 * of already quoted ids such as 'a','b'. Rows with isLocal 1 are kept; each other row whose
	 * docId is missing from the list is passed to the Model facade one at a time while this cursor
	 * and the database are still open.
	 */
	public void sync(String allDocs) {
		
		database.open();		
		
		String query= "SELECT docId FROM DocumentEntity"
				+ " WHERE docId NOT IN ("+allDocs+")"
				+" AND isLocal != '1'";
				
		Cursor results = database.rawQuery(query);
		
		if (results != null && results.moveToFirst()) {
			
			do{
								
				String docID = results.getString(results.getColumnIndex("docId"));
				Model.getInstance().facade.deleteDocument(docID);							
				
			}while(results.moveToNext());					
			
		}
		
		
		if(results != null)
			results.close();
		
		database.close();		
		
	}
	
	/**
	 * Keys on rowid rather than docId, so the entity should come from one of the readers above,
	 * which fill rowid in; an entity built by hand deletes whatever row matches the rowid it
	 * carries.
	 */
	public void delete(DocumentEntity document) {
		
		database.open();
		String sql = "DELETE FROM DocumentEntity"
				+ " WHERE rowid =" + document.rowid;
		database.execSQL(sql);
		database.close();
		
	}
	
}
