/*
 * Binds ReviewCell items to rows of a list. Each row shows a numbered title, a rating bar, a
 * reformatted date followed by the reviewer name, and the review text, on alternating backgrounds.
 * Inflated rows are reused through a ReviewHolder stored in the row's tag, so the child views are
 * looked up only once per row.
 */
package com.valrelia.community.views.documentview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valrelia.community.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ReviewCellAdapter extends ArrayAdapter<ReviewCell> 
{
  Context context;
  int layoutResourceId;   

  ArrayList<ReviewCell> data = new ArrayList<ReviewCell>();

  public ReviewCellAdapter(Context context  , int layoutResourceId, ArrayList<ReviewCell> data )
  {
    super(context, layoutResourceId, data);
    
    this.layoutResourceId = layoutResourceId;
    this.context = context;
    // Holds the same list passed to the superclass, so changes to that list are seen by both
    // getView and the adapter.
    this.data = data;
  }

  @Override
  
  public View getView(int position, View convertView, ViewGroup parent) 
  {
    View row = convertView;
    ReviewHolder holder = null;

    // Row shading cycles through these two colours by position.
    int colors[] = {Color.WHITE ,  0xffd9d7db};

    if(row == null)
    {
      // The context must be an Activity, or this cast throws.
      LayoutInflater inflater = ((Activity)context).getLayoutInflater();
      row = inflater.inflate(layoutResourceId, parent, false);

      holder = new ReviewHolder();
      
      holder.title = (TextView)row.findViewById(R.id.titleReviewcell);
      holder.rating = (RatingBar)row.findViewById(R.id.ratingReviewcell);
      
      holder.date = (TextView)row.findViewById(R.id.dateReviewCell);
      holder.review = (TextView)row.findViewById(R.id.reviewTextcell);

      row.setTag(holder);
    }
    else
    {
      holder = (ReviewHolder)row.getTag();
    }

    ReviewCell cell = data.get(position);
    
    // For example, index 3 with title "Good" shows "3. Good".
    holder.title.setText(cell.index+". "+cell.title);
    holder.rating.setRating(cell.rating);

    String source = cell.date;     
    // The stored date is expected as month-day-year with a 24-hour time; text that does not match
    // leaves parsed null, and the raw text is shown instead.
    SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);
    
    Date parsed = null;
    try {
      parsed = formatter.parse(source);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    SimpleDateFormat displayFormat = new SimpleDateFormat("dd, MMMMMMM yyyy" , Locale.US); 
    // fall back to the raw date text when it could not be parsed
    String formattedString = parsed != null ? displayFormat.format(parsed) : source;
    holder.date.setText(formattedString+"   - "+cell.reviewername);
    
    holder.review.setText(cell.review);    
    
    // position % 2 alternates the colours: rows 0, 2, 4 are white and rows 1, 3, 5 are grey.
    int colorPos = position % colors.length;
    row.setBackgroundColor(colors[colorPos]);
    
    return row;       
  }
  
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
  }
  
  /**
   * Caches a row's child views so that a recycled row skips the findViewById calls.
   */
  static class ReviewHolder
  {
    TextView title;
    RatingBar rating;
    
    TextView date;
    TextView review;
  }
}
