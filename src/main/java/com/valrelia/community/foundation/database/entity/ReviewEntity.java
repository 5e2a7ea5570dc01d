/*
 * Holds one review of a document as strings: its id, title, text, rating, date and the reviewer's
 * id and name, linked to the document by docid.
 */
package com.valrelia.community.foundation.database.entity;

public class ReviewEntity extends EntityBase{

	public static final String TABLE = "ReviewEntity";
	
	public static final String DATE = "date";
	public static final String RATING = "rating";
	public static final String REVIEW = "review";
	public static final String REVIEWERID = "reviewerid";
	public static final String REVIEWERNAME = "reviewername";
	public static final String REVIEWID = "reviewid";
	public static final String DOCID = "docid";
	public static final String TITLE = "title";
		
	public String date;
	public String rating;
	public String review;
	public String reviewerid;
	public String reviewername;
	public String reviewid;
	public String docid;
	public String title;
	
	/**
	 * The parameters put docid before title; with eight String parameters, swapping those two
	 * would still compile.
	 */
	public ReviewEntity(String date,String rating,String review,String reviewerid,String reviewername,String reviewid,String docid,String title)
	{
		this.date = date;
		this.rating = rating;
		this.review = review;
		this.reviewerid = reviewerid;
		this.reviewername = reviewername;
		this.reviewid = reviewid;
		this.title = title;
		this.docid = docid;
	}
}
