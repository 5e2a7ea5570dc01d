/*
 * Keeps page dimensions per document in the PageSizes table, one row for each docid and page
 * number pair, and reads them back as PointF values. save updates or inserts a single page's size,
 * get returns every stored page of a document keyed by page number, and getPageSize looks up one
 * page.
 */
package com.valrelia.community.foundation.database.manager;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.PointF;
import android.util.SparseArray;

import com.valrelia.community.foundation.database.ZDatabase;

public class PageSizeManager {

	private ZDatabase database = null;
	
	public PageSizeManager(ZDatabase database) {
		this.database = database;
	}

	private static String quote(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Upserts on the docid and pageNo pair; sizes are cast to int before storing, so a width of
	 * 612.9 is saved as 612, and pageNo is written as quoted text such as '3'.
	 */
	public void save(String docid, int pageNo, PointF pageSize) {
		
		String sql = "SELECT docid FROM PageSizes"
				+ " WHERE docid="+ quote(docid)
				+ " AND pageno='"+ pageNo + "'";
		database.open();
		Cursor results = database.rawQuery(sql);
		if (results != null && results.moveToFirst()) {
			sql = "UPDATE PageSizes SET "
					+ "docid="+ quote(docid) + ", "
					+ "pageno='"+ pageNo + "', "
					+ "pagewidth='"+ (int)pageSize.x + "', "
					+ "pageheight='"+ (int)pageSize.y + "'"
					+ " WHERE docid="
					+ quote(docid) + " AND pageno='"
					+ pageNo + "'";
			database.execSQL(sql);
		} else {
			sql = "INSERT INTO PageSizes"
					+ " (docid, "
					+ "pageno, "
					+ "pagewidth, "
					+ "pageheight"
					+ ") VALUES (" + quote(docid) + ", '"
					+ pageNo + "', '"
					+ (int)pageSize.x + "', '"
					+ (int)pageSize.y + "' )";
			database.execSQL(sql);
		}
		if (results != null)
			results.close();
		database.close();
		
	}

	/**
	 * Builds a map from page number to size for one document; when a page has more than one row
	 * the later row overwrites the earlier, and an empty map comes back when nothing is stored.
	 */
	public SparseArray<PointF> get(String docid){
		
		SparseArray<PointF> mPageSizes = new SparseArray<PointF>();
        
		database.open();
		
		String query = "SELECT " 
				+ "docid, "
				+ "pageno, "
				+ "pagewidth, "
				+ "pageheight"
					+ " FROM PageSizes"
					+ " WHERE docid=" + quote(docid);
		
		Cursor results = database.rawQuery(query);
		if (results != null && results.moveToFirst()) {
			do {
				PointF pagesize = new PointF();
				// getInt reads the stored text '3' back as the key 3.
				int position = results.getInt(results.getColumnIndex("pageno"));
				pagesize.x = results.getInt(results.getColumnIndex("pagewidth"));
				pagesize.y = results.getInt(results.getColumnIndex("pageheight"));
				mPageSizes.put(position, pagesize);
			}
			while(results.moveToNext());
		}
		
		if( results != null )
			results.close();
		database.close();
		return mPageSizes;
		
	}
	
	/**
	 * Returns null when no row matches; the loop visits every matching row, so if a page has
	 * duplicates the last one read is the one returned.
	 */
	public PointF getPageSize(String docid, int pageNo){
		
		PointF mPageSize = null;
        
		database.open();
		
		String query = "SELECT "
				+ "docid, "
				+ "pageno, "
				+ "pagewidth, "
				+ "pageheight"
					+ " FROM PageSizes"
					+ " WHERE docid=" + quote(docid)
					+ " AND pageno='" + pageNo + "'";
		
		Cursor results = database.rawQuery(query);
		if (results != null && results.moveToFirst()) {
			do {
				mPageSize = new PointF();
				mPageSize.x = results.getInt(results.getColumnIndex("pagewidth"));
				mPageSize.y = results.getInt(results.getColumnIndex("pageheight"));
			}
			while(results.moveToNext());
		}
		
		if( results != null )
			results.close();
		database.close();
		return mPageSize;
		
	}
	
}
