/*
 * Draws a row of getMax()+1 equal dot bitmaps centred in the view, with the "on" bitmap at the
 * index equal to the current progress and the "off" bitmap at every other index. Both bitmaps are
 * decoded once by every constructor, and onDraw derives dot size and gap from the model's device
 * density on each pass.
 */
package com.valrelia.community.views.homescreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.valrelia.community.R;
import com.valrelia.community.foundation.model.Model;

public class DotsProgressBar extends ProgressBar {
	private Bitmap mDotOn,mDotOff=null;
	RectF notch = new RectF();
	public DotsProgressBar(Context context) {
		super(context);
		init(context);
	}
	
    public DotsProgressBar(Context context, AttributeSet attrs){
         super(context, attrs);
         init(context);
     }

     public DotsProgressBar(Context context, AttributeSet attrs, int defStyle){
         super(context, attrs, defStyle);
         init(context);
     }

     private void init(Context context){
         mDotOn = BitmapFactory.decodeResource(getResources(), R.drawable.dot_on);
         mDotOff = BitmapFactory.decodeResource(getResources(), R.drawable.dot_off);
     }

     @Override
     protected synchronized void onDraw(Canvas canvas){
    	 int width = getMeasuredWidth() - getPaddingRight() - getPaddingLeft();
    	 // Density is cut to an int before scaling, so at density 1.5 the gap is 6 and the dot 8
    	 // pixels.
    	 int space =  ((int)Model.getInstance().deviceDensity)* 6;
    	 int dot_width = ((int)Model.getInstance().deviceDensity)* 8;
    	 // Left-over width is split on both sides: with density 2, max 4 and width 200 it is
    	 // 200-48-80=72, so the first dot starts 36 past the left padding.
    	 int adjustforright= width- getMax()*space-(getMax()+1)*dot_width;
    	 for(float i=0.0f;i<=this.getMax();i++)
    	 {
    		 notch.left = getPaddingLeft() + adjustforright/2+dot_width*i+space*i;
    		 notch.top = (getMeasuredHeight() - dot_width)/2;
    		 notch.right = notch.left + dot_width;
    		 notch.bottom = notch.top + dot_width; 
    		 if(i==this.getProgress()){
    				canvas.drawBitmap(mDotOn, null, notch, null);
    		 }else{
    				canvas.drawBitmap(mDotOff, null, notch, null);    			 
    		 }			
    	 }
    	    		 
     }
     
}
