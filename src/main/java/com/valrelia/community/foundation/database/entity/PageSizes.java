/*
 * Stores the width and height of one page, identified by the document id and page number, as a row
 * of the PageSizes table; all three numbers are ints.
 */
package com.valrelia.community.foundation.database.entity;

public class PageSizes extends EntityBase{

	public static final String TABLE = "PageSizes";

	public static final String DOCID = "docid";
	public static final String PAGENO = "pageno";
	public static final String PAGEWIDTH = "pagewidth";
	public static final String PAGEHEIGHT = "pageheight";
	
	public String docid;
	public int pageno;
	public int pagewidth;
	public int pageheight;
	
	public PageSizes(String docid,int pageno,int pagewidth,int pageheight)
	{
		this.docid = docid;
		this.pageno =pageno;
		this.pagewidth =  pagewidth;
		this.pageheight = pageheight;
	}
	
}
