/*
 * Draws a notch image under a SeekBar for every progress step from 0 to getMax(). Notches whose
 * 1-based step number is in the list given to setPositions are tinted. Notch spacing is derived
 * from the view width, the padding and a density-scaled margin, and the notches are drawn before
 * the normal bar and thumb.
 */
package com.valrelia.community.views.documentview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.valrelia.community.R;
import com.valrelia.community.foundation.model.Model;

import java.util.ArrayList;

public class Scrubber extends SeekBar 
{

  private ArrayList<Integer> mDotsPositions = null;
  private Bitmap mDotBitmap = null;

  public Scrubber(Context context) 
  {
    super(context);

    init(null);
  }

  public Scrubber(Context context, AttributeSet attrs) 
  {
    super(context, attrs);

    init(attrs);
  }

  public Scrubber(Context context, AttributeSet attrs, int defStyle) 
  {
    super(context, attrs, defStyle);

    init(attrs);
  }

  private void init(AttributeSet attributeSet)
  {
    mDotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.scrubber_notch_glow);
    mDotsPositions = new ArrayList<Integer>();

    this.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
    {
      public void onStopTrackingTouch(SeekBar seekBar) 
      {
      }
      public void onStartTrackingTouch(SeekBar seekBar) 
      {
      }
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
      {
      }
    });

  }
  
  /**
   * A null argument is ignored, so the previous positions stay. The caller's list object itself is
   * kept, so later edits to it show up on the next redraw.
   */
  public void setPositions(ArrayList<Integer> positions)
  {
      
    if(positions != null)
    {
        mDotsPositions = positions;
    }
    
  }

  @Override
  protected synchronized void onDraw(Canvas canvas)
  {   
    int barHeight = 10;
    int barWidth = getMeasuredWidth();
    int padding = 0;

    Rect rect = new Rect();
    rect.left = padding + getPaddingLeft();
    rect.top = padding + getPaddingTop();
    rect.right = rect.left + barWidth - getPaddingRight() - getPaddingLeft();
    rect.bottom = rect.top + barHeight - getPaddingBottom() - getPaddingTop();

    Paint p = new Paint(0xffff00ff);

    // Multiplying by 0xffff00ff keeps the red and blue channels and removes green, which gives
    // marked notches their tint.
    ColorFilter cf = new LightingColorFilter(0xffff00ff, 0x00000001);
    p.setColorFilter(cf);


    int dotWidth = 8;       

    // 26 dp: a density of 1.5 gives 39 px.
    int tickswidth = (int) (Model.getInstance().deviceDensity*26);

    // Track width is split evenly across steps. For example, a width of 500 with no padding,
    // density 1.5 (tickswidth 39) and max 10 gives about 46.1 px per step.
    float progressUnit = (float) (barWidth - getPaddingRight() - getPaddingLeft() - tickswidth) / getMax() ;

    // The loop runs max+1 times, drawing one notch at each step including both ends.
    for(float i = 0 ; i <= getMax() ; i+=1 )
    {
      RectF dotsRect = new RectF();

      // Notches start half the margin in, centred on their step: with the numbers above, step 2
      // sits at thumbOffset + 19 - 4 + 92.2.
      dotsRect.left = getPaddingLeft() + getThumbOffset()+tickswidth/2 - (dotWidth/2) + i * progressUnit;
      dotsRect.top = 3 * Model.getInstance().deviceDensity;
      dotsRect.right = dotsRect.left + dotWidth;
      dotsRect.bottom = dotsRect.top + 20*Model.getInstance().deviceDensity;

      // Positions are 1-based, so step i is marked when i+1 is in the list; step 0 checks for 1.
      if(mDotsPositions.contains((int)(i+1)))
      {
          canvas.drawBitmap(mDotBitmap, null, dotsRect, p);
      }
      else
      {
          canvas.drawBitmap(mDotBitmap, null, dotsRect, null); 
      }
    }       

    // The superclass draws after the notches, so the bar and thumb appear on top of them.
    super.onDraw(canvas);
  }        
}//end of class Scrubber
