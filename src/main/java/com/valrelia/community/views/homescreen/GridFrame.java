/*
 * Builds one grid tile from an inflated layout with a name label, an image inside a container, a
 * play button and a delete button. The sizing methods lay the container out within the width and
 * height given to the first constructor, keeping a plank of PLANK pixels free at the bottom. When
 * the model's edit flags are set, they show the delete button, whose click fires
 * "CLOSEBUTTON_CLICK" carrying the tag. dispose clears the image and recycles the bitmap it
 * showed.
 */
package com.valrelia.community.views.homescreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelia.community.R;
import com.valrelia.community.foundation.event.EventData;
import com.valrelia.community.foundation.model.Model;

public class GridFrame extends FrameLayout {
	private TextView text;
	private ImageView image;
	public ImageView mPlay,delete;
	private RelativeLayout mContainerImage;
	/**
	 * Plank height in pixels, read from a dimension resource on each construction and shared by
	 * all tiles.
	 */
	static  int PLANK;
	Context context;
	int grid_height,grid_width;
	static int H_PAD = 30;
	public Object tag;
	/**
	 * Clears the image and recycles its bitmap; the drawable must be a BitmapDrawable or the cast
	 * throws.
	 */
	private Runnable runner = new Runnable() {
		
		@Override
		public void run() {
			Drawable d= image.getDrawable();
			Bitmap bm =null;
			if(d!=null){
				BitmapDrawable bd =((BitmapDrawable)d);
				bm = bd.getBitmap();
			}
			image.setImageBitmap(null);
			if(bm!=null)
				bm.recycle();
		}
	};  
	  
	
	/**
	 * Inflates the layout into this frame and stores the tile size that every sizing method lays
	 * out against.
	 */
	public GridFrame(Context ctx, int width, int height)
	{
		super(ctx,null);
		 this.context =ctx;
	    LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    li.inflate(R.layout.grid_frame, this,true);
	    text = (TextView)findViewById(R.id.gridText);
	    image = (ImageView)findViewById(R.id.gridImage);
	    delete = (ImageView)findViewById(R.id.deleteGridframe);
	    mPlay = ((ImageView)findViewById(R.id.playBtnGridFrame));
	    mContainerImage = (RelativeLayout)findViewById(R.id.containerGridImage);
	    PLANK = context.getResources().getDimensionPixelSize(R.dimen.gridframe_plank_height);
	    grid_height=height;
	    grid_width=width;
	}
	public GridFrame(Context ctx, AttributeSet attrs)
	{
		super(ctx,attrs);
		
	}
	
	public GridFrame(Context context, AttributeSet attrs, int defStyle) 
	{
	    super(context, attrs, defStyle);
	   
	}
	
	@Override
	public Object getTag() {
		return tag;
	}
	
	/**
	 * The tag is kept in its own field and copied to the delete button, whose click listener sends it as
	 * event data.
	 */
	@Override
	public void setTag( Object Id)
	{
		this.tag=Id;
		delete.setTag(Id);
	}
	public ImageView getImage(){
		return image;
	}
	/**
	 * Fits the bitmap's width into the padded tile width, then checks whether the scaled height
	 * still fits above the plank; if not, the box is bound by height and centred. Example: tile
	 * 300x300, PLANK 40, bitmap 460x300 gives scale 230/460=0.5, height 150 and top margin
	 * 255-150=105, so the box is 240x155 with margins 30,105,30,40.
	 */
	public void setBitmapDocument(Bitmap bitmap){
		image.setImageBitmap(bitmap);
		image.setBackgroundResource(R.drawable.gridbg);	
	    image.setBaselineAlignBottom(true);
	    float h_bitmap = bitmap.getHeight();
	    float w_bitmap = bitmap.getWidth();
	    float hscale = (grid_width -10 -H_PAD*2)/w_bitmap;
	    int 	r_width= (int) ((grid_height-5 -PLANK)*w_bitmap/h_bitmap);
	    int top_margin = (int) ((grid_height - 5 - PLANK) - h_bitmap*hscale);
	    FrameLayout.LayoutParams params=null;
	    if(top_margin>=0){
	    	 params = new FrameLayout.LayoutParams(grid_width -H_PAD*2, (int) (h_bitmap*hscale+5));
             params.setMargins(H_PAD,top_margin, H_PAD,PLANK);
	    }else{
	    	params = new FrameLayout.LayoutParams(r_width+10, grid_height-(PLANK));
	    	params.setMargins((grid_width -r_width -10)/2, 0, (grid_width -r_width -10)/2,PLANK);
	    }
	     
	    this.mContainerImage.setLayoutParams(params);
	    if(Model.getInstance().appState.editDocumentGrid){
	    		delete.setVisibility(View.VISIBLE);
	    		delete.setOnClickListener(deleteListener);
	    }
	}
	/**
	 * Pads the image by fractions of the tile width on a 250-pixel basis: at width 250 the top,
	 * bottom and side pads are 56, 9 and 32, as long as the height limit is larger.
	 */
	public void setBitmapClient(Bitmap bitmap){
		image.setImageBitmap(bitmap);
		// each padding is capped by the same fraction of the available height
		float heightLimit = (grid_height-PLANK)*56.0f/176.0f;
		int topPad = (int) Math.min(grid_width*56.0f/250.0f, heightLimit);
	    int bottomPad = (int) Math.min(9.0f*grid_width/250.0f, heightLimit);
	    int sidePad= (int) Math.min(32.0f*grid_width/250.0f, heightLimit);
		image.setPadding(sidePad, topPad, sidePad,bottomPad);
	    image.setBaselineAlignBottom(true); 
	}
	/**
	 * Sizes the container to a fixed 0.712 height-to-width ratio: a tile 300 wide gets a box 213
	 * tall, bottom-aligned above the plank when that fits, otherwise as tall as the space above
	 * the plank and centred across.
	 */
	public void setBackground(int resID){
		 image.setBackgroundResource(resID);
		 float scale =0.712f;
		 FrameLayout.LayoutParams params=null;
		 if(grid_height-PLANK> grid_width*scale){
			 params = new FrameLayout.LayoutParams(grid_width , (int) (grid_width*scale));
		     params.setMargins(0, grid_height- (int) (grid_width*scale)-PLANK,0,PLANK);
		 }
		 else{
			 params = new FrameLayout.LayoutParams((int) ((grid_height-PLANK)/scale ), grid_height-PLANK);
			 params.setMargins((int)(grid_width-((grid_height-PLANK)/scale))/2, 0,(int) (grid_width-((grid_height-PLANK)/scale))/2,PLANK);
		 }
		 this.mContainerImage.setLayoutParams(params);
		 
		  // The != compares references, so only a tag that is the very "likes" literal object
		  // keeps the delete button hidden here.
		  if(Model.getInstance().appState.editClientGrid && this.tag!="likes"){
		    		delete.setVisibility(View.VISIBLE);
		    		delete.setOnClickListener(deleteListener);
		    }
	}
	/**
	 * Lays the container out as a near-square: full padded width when the space above the plank is
	 * at least as tall as it is wide, otherwise a square of that height, 5 wider, centred across
	 * the tile.
	 */
	public void setImageResource(int resource) {
		// A bitmap of its own, since dispose recycles what the image shows.
		image.setImageBitmap(BitmapFactory.decodeResource(getResources(), resource));
		image.setBackgroundResource(R.drawable.gridbg);	
	    image.setBaselineAlignBottom(true);
	    int width = grid_width-H_PAD*2-10;
	    int height = grid_height-5-PLANK;
	    FrameLayout.LayoutParams params=null;
	    if(height>=width){
	    	 params = new FrameLayout.LayoutParams(grid_width -H_PAD*2, (grid_width) - 5-H_PAD*2 );
             params.setMargins(H_PAD, (int)height -grid_width+H_PAD*2+10 ,H_PAD,PLANK);
	    }else{
	    	params = new FrameLayout.LayoutParams(grid_height-PLANK+5, grid_height-(PLANK));
	     	params.setMargins((grid_width - 5- grid_height+PLANK)/2, 0, (grid_width - 5- grid_height+PLANK)/2,PLANK);
	    }
	     
	    this.mContainerImage.setLayoutParams(params);
	    if(Model.getInstance().appState.editDocumentGrid){
    		delete.setVisibility(View.VISIBLE);
    		delete.setOnClickListener(deleteListener);
	    }
	}
	
	public void dispose(){
		runner.run();
	}
	
	/**
	 * Sends the clicked view's tag, which setTag copies from this frame, with this frame as the
	 * event source.
	 */
	private OnClickListener deleteListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			EventData data = new EventData();
			data.data = v.getTag();
			System.err.println("close clicked ");
			Model.getInstance().fireEvent("CLOSEBUTTON_CLICK", GridFrame.this, data);
		}
	};
	public void setName(String Text) {
		text.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		text.setText(Text);
	}
	public void setMultiLineName(String Text) {
		text.setSingleLine(false);
		text.setMaxLines(2);
		text.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		text.setEllipsize(TextUtils.TruncateAt.END);	
		text.setText(Text);
		
	}
}
