/*
 * Holds the data for one row in the review list: its position number, title, star rating, raw date
 * text, reviewer name and review body, all public and read directly by ReviewCellAdapter.
 */
package com.valrelia.community.views.documentview;

public class ReviewCell {
  
  public int index;
  public String title;
  public int rating;
  
  public String date;
  public String reviewername;    
  public String review;
  
  public ReviewCell() {
    
  }

  public ReviewCell(int index, String title , int rating , String date , String reviewername , String review) {
    
    this.index = index;
    this.title = title;
    this.rating = rating;
    
    this.date = date;
    this.reviewername = reviewername;    
    this.review = review;
  }
}
