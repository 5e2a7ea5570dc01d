/*
 * Stores pending drafts as endpoint and requestxml pairs in the DraftEntity table, reads them all
 * back with their rowid and deletes them one at a time, opening and closing the shared database
 * around each call.
 */
package com.valrelia.community.foundation.database.manager;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.valrelia.community.foundation.database.ZDatabase;
import com.valrelia.community.foundation.database.entity.DraftEntity;

import java.util.ArrayList;

public class DraftManager {
	
	private ZDatabase database = null;
	
	public DraftManager(ZDatabase database) {
		this.database = database;
	}

	private static String quote(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * Always inserts, so saving the same draft twice gives two rows; a null field is stored as the
	 * text 'null' by quote.
	 */
	public void save(DraftEntity draft) {		
		database.open();
		String sql = "INSERT INTO DraftEntity" 
				+ " (" 
				+ "endpoint, "
				+ "requestxml"
				+ ") VALUES (" 
				+ quote(draft.endpoint) + ", "
				+ quote(draft.requestxml) + ")";
		database.execSQL(sql);
		database.close();
		
	}
	
	public ArrayList<DraftEntity> getAll(){
		
		ArrayList<DraftEntity> drafts = new ArrayList<DraftEntity>();
        
		database.open();
		
		String query = "SELECT rowid, endpoint, "
				+ "requestxml"
				+ " FROM DraftEntity";

		Cursor results = database.rawQuery(query);
		if (results != null && results.moveToFirst()) {
			
			do {
				DraftEntity draft = new DraftEntity(results.getString(results.getColumnIndex("endpoint")),
						results.getString(results.getColumnIndex("requestxml")));
				// rowid comes from column 0 and is what delete later matches on.
				draft.rowid = results.getInt(0);
				drafts.add(draft);
			}
			while(results.moveToNext());

		}
		if( results != null )
			results.close();
		database.close();
		
		return drafts;
		
	}

	/**
	 * Removes only the row whose rowid the draft carries, so pass drafts returned by getAll.
	 */
	public void delete(DraftEntity draft) {		
		database.open();
		String sql = "DELETE FROM DraftEntity"
				+ " WHERE rowid =" + draft.rowid;
		database.execSQL(sql);
		database.close();
	}
	
}
