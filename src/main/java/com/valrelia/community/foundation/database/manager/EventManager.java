/*
 * Stores EventEntity records in the EventEntity table and reads them back with their rowid so that
 * each can be removed on its own. save inserts one row per call, getAll returns every stored row
 * and delete removes one row by rowid, and each of them opens and closes the shared database
 * itself. Unlike the quote helpers of the other managers, the one here writes a Java null as SQL
 * NULL.
 */
package com.valrelia.community.foundation.database.manager;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.valrelia.community.foundation.database.ZDatabase;
import com.valrelia.community.foundation.database.entity.EventEntity;

import java.util.ArrayList;

public class EventManager {

	private ZDatabase database = null;
	
	public EventManager(ZDatabase database) {
		this.database = database;
	}

	/**
	 * A null reference gives the bare keyword NULL; anything else becomes a single-quoted literal
	 * with inner quotes doubled, so a timeSpent of 30 is stored as '30'.
	 */
	private static String quote(Object value) {
		return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * Inserts unconditionally; the seventeen columns and seventeen values are paired by position,
	 * so both lists must change together.
	 */
	public void save(EventEntity event) {
		
		database.open();
		
		String sql = "INSERT INTO EventEntity" 
				+ " (" 
				+ "clientId, "
				+ "contentType, "
				+ "documentId, "
				+ "eventType, "
				+ "info1, "
				+ "info2, "
				+ "info3, "
				+ "info4, "
				+ "info5, "
				+ "locationId, "
				+ "object1, "
				+ "object2, "
				+ "searchTags, "
				+ "sharedTo, "
				+ "shareType, "
				+ "timeSpent, "
				+ "timeStamp"
				+ ") VALUES (" 
				+ quote(event.clientId) + ", "
				+ quote(event.contentType) + ", "
				+ quote(event.documentId) + ", "
				+ quote(event.eventType) + ", "
				+ quote(event.info1) + ", "
				+ quote(event.info2) + ", "
				+ quote(event.info3) + ", "
				+ quote(event.info4) + ", "
				+ quote(event.info5) + ", "
				+ quote(event.locationId) + ", "
				+ quote(event.object1) + ", "
				+ quote(event.object2) + ", "
				+ quote(event.searchTags) + ", "				
				+ quote(event.sharedTo) + ", "
				+ quote(event.shareType)+ ", "
				+ quote(event.timeSpent)+ ", "
				+ quote(event.timeStamp)+ " )"; 
				
		database.execSQL(sql);
		database.close();	
		
	}
	
	/**
	 * Returns every row in the order the database gives them, or an empty list when the table is
	 * empty or no cursor comes back; a column stored as NULL comes back from getString as a Java
	 * null.
	 */
	public ArrayList<EventEntity> getAll(){
		
		ArrayList<EventEntity> events = new ArrayList<EventEntity>();
        
		database.open();
		
		String query = "SELECT rowid, " 
				+ "clientId, "
				+ "contentType, "
				+ "documentId, "
				+ "eventType, "
				+ "info1, "
				+ "info2, "
				+ "info3, "
				+ "info4, "
				+ "info5, "
				+ "locationId, "
				+ "object1, "
				+ "object2, "
				+ "searchTags, "
				+ "sharedTo, "
				+ "shareType, "
				+ "timeSpent, "
				+ "timeStamp"
				+ " FROM EventEntity";
		
		Cursor results = database.rawQuery(query);
		
		if (results != null && results.moveToFirst()) {
			
			do {
				
				EventEntity evnt = new EventEntity(results.getString(results.getColumnIndex("clientId")),
						results.getString(results.getColumnIndex("contentType")),
						results.getString(results.getColumnIndex("documentId")),
						results.getString(results.getColumnIndex("eventType")),
						results.getString(results.getColumnIndex("info1")),
						results.getString(results.getColumnIndex("info2")),
						results.getString(results.getColumnIndex("info3")),
						results.getString(results.getColumnIndex("info4")),
						results.getString(results.getColumnIndex("info5")),
						results.getString(results.getColumnIndex("locationId")),
						results.getString(results.getColumnIndex("object1")),
						results.getString(results.getColumnIndex("object2")),
						results.getString(results.getColumnIndex("searchTags")),
						results.getString(results.getColumnIndex("sharedTo")),
						results.getString(results.getColumnIndex("shareType")),
						results.getString(results.getColumnIndex("timeSpent")),
						results.getString(results.getColumnIndex("timeStamp")));
							
				// rowid is column 0 of the SELECT above and is the key delete uses.
				evnt.rowid = results.getInt(0); 		
				events.add(evnt);
				
			}
			while(results.moveToNext());
						
		}
		
		if( results != null )
			results.close();
		
		database.close();
		
		return events;
		
	}

	/**
	 * Matches on rowid only, so the event should be one returned by getAll.
	 */
	public void delete(EventEntity event) {		
		
		database.open();
		String sql = "DELETE FROM EventEntity"
				+ " WHERE rowid=" + event.rowid;
		database.execSQL(sql);
		database.close();
		
	}
	
}
