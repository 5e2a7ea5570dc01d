/*
 * Stores and reads reviews in the ReviewEntity table through ZDatabase, keyed by reviewid and
 * grouped by docid. Each method opens the database around one statement and closes it, and any
 * cursor, before returning. save inserts or updates by first checking for an existing reviewid,
 * while get and getAllForDocument map cursor rows to ReviewEntity objects using the same column
 * order. The free-text fields review and title go through DatabaseUtils.sqlEscapeString, which
 * adds its own surrounding quotes, while the other fields are put in quotes by hand after escape.
 */
package com.valrelia.community.foundation.database.manager;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.valrelia.community.foundation.database.ZDatabase;
import com.valrelia.community.foundation.database.entity.ReviewEntity;

import java.util.ArrayList;

public class ReviewManager {
	
	private ZDatabase database;
	
	public ReviewManager(ZDatabase db)
	{
		database = db;
	}
	
	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escape(Object value) {
		return String.valueOf(value).replace("'", "''");
	}
	
	public void save(ReviewEntity review) {
		// The existence check decides between UPDATE and INSERT; a null reviewid is matched as the
		// text "null".
		String sql = "SELECT reviewid FROM ReviewEntity WHERE reviewid='" + escape(review.reviewid) + "'";

		database.open();

		Cursor results = database.rawQuery(sql);

		// A null cursor or an empty result takes the INSERT branch.
		if (results != null && results.moveToFirst()) {
			// review and title get no hand-written quotes because sqlEscapeString returns the
			// value already quoted, so it's becomes 'it''s'.
			sql = "UPDATE ReviewEntity " + "SET date='" + escape(review.date)
					+ "', rating='" + escape(review.rating) + "', review=" + DatabaseUtils.sqlEscapeString(review.review) 
					+ ", reviewerid='" + escape(review.reviewerid) + "', reviewername='"
					+ escape(review.reviewername) + "', " + "reviewid='" + escape(review.reviewid)
					+ "', docid='" + escape(review.docid) + "', title=" + DatabaseUtils.sqlEscapeString(review.title) 
					+ " WHERE reviewid='" + escape(review.reviewid) + "'";
			
			database.execSQL(sql);
		} else {
			// The column list must stay in the same order as the values concatenated below.
			sql = "INSERT INTO ReviewEntity "
					+ "(date, rating, review, reviewerid, reviewername, reviewid, docid, title) VALUES ('"
					+ escape(review.date) + "', '" + escape(review.rating) + "', " + DatabaseUtils.sqlEscapeString(review.review) 
					+ ", '"  + escape(review.reviewerid)
					+ "', '" + escape(review.reviewername) + "', '" + escape(review.reviewid) + "', '"
					+ escape(review.docid) + "', " + DatabaseUtils.sqlEscapeString(review.title) + " )";
			
			database.execSQL(sql);
		}
		
		if (results!=null)
			results.close();

		database.close();
	}	
	
	/**
	 * Returns null when no row matches; if several rows share the reviewid, only the first one is
	 * returned.
	 */
	public ReviewEntity get (String reviewid) {
		ReviewEntity review = null;
		
		database.open();

		String query = "SELECT rowid, date, rating, review, reviewerid, reviewername, reviewid, docid, title "
				+ "FROM ReviewEntity WHERE reviewid='" + escape(reviewid) + "'";
		
		Cursor results = database.rawQuery(query);

		if (results != null && results.moveToFirst()) {
			review = new ReviewEntity(results.getString(results
					.getColumnIndex("date")), results.getString(results
					.getColumnIndex("rating")), results.getString(results
					.getColumnIndex("review")), results.getString(results
					.getColumnIndex("reviewerid")), results.getString(results
					.getColumnIndex("reviewername")), results.getString(results
					.getColumnIndex("reviewid")), results.getString(results
					.getColumnIndex("docid")), results.getString(results
					.getColumnIndex("title")));

			// Index 0 is rowid, listed first in the SELECT; delete(ReviewEntity) later uses it to
			// target this exact row.
			review.rowid = results.getInt(0);
		}
		if (results!=null)
			results.close();

		database.close();

		return review;
	}

	/**
	 * Returns a list that is never null: it is empty when the cursor is null or no review has this
	 * docid.
	 */
	public ArrayList<ReviewEntity> getAllForDocument (String docid) {
		
		ArrayList<ReviewEntity> reviews = new ArrayList<ReviewEntity>();
		
		database.open();

		String query = "SELECT rowid, date, rating, review, reviewerid, reviewername, reviewid, docid, title "
				+ "FROM ReviewEntity WHERE docid='" + escape(docid) + "'";
		
		Cursor results = database.rawQuery(query);

		if (results != null && results.moveToFirst()) {
		
			// A do-while is used because moveToFirst already sits on the first row; a plain
			// while(moveToNext) loop would skip that row.
			do {
				ReviewEntity review = new ReviewEntity(results.getString(results
						.getColumnIndex("date")), results.getString(results
						.getColumnIndex("rating")), results.getString(results
						.getColumnIndex("review")), results.getString(results
						.getColumnIndex("reviewerid")), results.getString(results
						.getColumnIndex("reviewername")), results.getString(results
						.getColumnIndex("reviewid")), results.getString(results
						.getColumnIndex("docid")), results.getString(results
						.getColumnIndex("title")));

				review.rowid = results.getInt(0);

				reviews.add(review);

			} while (results.moveToNext());
			
		}
		
		if (results!=null)
			results.close();
		
		database.close();

		return reviews;
	}
	
	public void delete(String reviewid) {
		
		database.open();
			
			// Removes every row with this reviewid, not just one.
			String sql = "DELETE FROM ReviewEntity WHERE reviewid='" + escape(reviewid) + "'";
			
			database.execSQL(sql);
		
		database.close();

	}	
	

	public void delete(ReviewEntity review) {
		
		database.open();
		
		// Deletes only the row that was loaded, using the rowid set by get or getAllForDocument.
		String sql = "DELETE FROM ReviewEntity WHERE rowid =" + review.rowid;
		
		database.execSQL(sql);
		
		database.close();

	}	
	
}
