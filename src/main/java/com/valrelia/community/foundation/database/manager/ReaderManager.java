/*
 * Saves and reads reader rows in the ReaderEntity table through ZDatabase, building each SQL
 * statement by hand. Each public method opens the database, runs its statement, closes any cursor
 * it made and then closes the database, so the only setup is the ZDatabase given to the
 * constructor. save inserts or updates a row by readerId, get returns the first row found, and the
 * two delete overloads remove rows either by a blanket condition or by rowid.
 */
package com.valrelia.community.foundation.database.manager;

import android.database.Cursor;

import com.valrelia.community.foundation.database.ZDatabase;
import com.valrelia.community.foundation.database.entity.ReaderEntity;

public class ReaderManager {
	
	private ZDatabase database;
	
	public ReaderManager(ZDatabase db)
	{
		database = db;
	}
	
	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escape(Object value) {
		return String.valueOf(value).replace("'", "''");
	}
	
	public void save(ReaderEntity reader) {

		// Looks up the readerId first to choose between UPDATE and INSERT; a null readerid is
		// matched as the text "null", because escape passes it through String.valueOf.
		String sql = "SELECT readerId FROM ReaderEntity WHERE readerId='"
				+ escape(reader.readerid) + "'";

		database.open();

		Cursor results = database.rawQuery(sql);

		// A null cursor or an empty result takes the INSERT branch.
		if (results != null && results.moveToFirst()) {
			sql = "UPDATE ReaderEntity " + "SET email='"
					+ escape(reader.email) + "', firstName='"
					+ escape(reader.firstname) + "', lastName='"
					+ escape(reader.lastname) + "', password='"
					+ escape(reader.password) + "', phoneno='"
					+ escape(reader.phoneno) + "', "
					+ "readerId='" + escape(reader.readerid)
					+ "', syncon3g='" + reader.syncon3g
					+ "', enable='" + reader.enable
					+ "' WHERE readerId='" + escape(reader.readerid)
					+ "'";
			
			database.execSQL(sql);
		} else {
			sql = "INSERT INTO ReaderEntity "
					+ "(email, firstName, lastName, password, phoneno, readerId, syncon3g, enable) VALUES ('"
					+ escape(reader.email) + "', '"
					+ escape(reader.firstname) + "', '"
					+ escape(reader.lastname) + "', '" 
					+ escape(reader.password) + "', '" + escape(reader.phoneno) + "', '"
					+ escape(reader.readerid) + "', '" + reader.syncon3g + "', '" + reader.enable + "' )";
			
			database.execSQL(sql);
		}

		if (results!=null)
			results.close();
		
		database.close();
	}	
	
	/**
	 * Returns the first row the cursor yields, or null when the table is empty; the query has no
	 * WHERE or ORDER BY, so SQLite decides which row comes first.
	 */
	public ReaderEntity get () {
		ReaderEntity reader = null;

		database.open();
		
		String query = "SELECT rowid, email, firstName, lastName, password, phoneno, readerId, syncon3g, enable "
				+ "FROM ReaderEntity";
		
		Cursor results = database.rawQuery(query);

		if (results != null && results.moveToFirst()) {
		
			reader = new ReaderEntity(results.getString(results
					.getColumnIndex("email")), results.getString(results
					.getColumnIndex("firstName")), results.getString(results
					.getColumnIndex("lastName")), results.getString(results
					.getColumnIndex("password")), results.getString(results
					.getColumnIndex("phoneno")), results.getString(results
					.getColumnIndex("readerId")), results.getInt(results.getColumnIndex("syncon3g")),
					results.getInt(results.getColumnIndex("enable")));

					// Index 0 is rowid because rowid is listed first in the SELECT.
					reader.rowid = results.getInt(0);
		}
		if (results != null)
			results.close();

		database.close();

		return reader;
	}
	
	public void delete() {
	
		database.open();
			
			// Removes every row whose email is not empty; rows whose email is NULL or '' stay,
			// since NULL != '' is not true in SQL.
			String sql = "DELETE FROM ReaderEntity WHERE email != ''";
			
			database.execSQL(sql);
		
		database.close();
	}	
	
	public void delete(ReaderEntity reader) {
		
		database.open();
		
		// Uses the rowid that get filled in; it is a number, so it is concatenated without quotes.
		String sql = "DELETE FROM ReaderEntity WHERE rowid =" + reader.rowid;
		
		database.execSQL(sql);
		
		database.close();

	}	
	
}
