package com.valrelia.community.foundation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This class provides functionality related to images.
 * 
 * @category Foundation
 * @package com.valrelia.community.foundation
 */
public class ImageUtils{
	/**
	 * This function returns the sample size of an image which has to be set in Bitmap Factory
	 * @param options - Bitmap factory options
	 * @param reqWidth - requested width for the image
	 * @param reqHeight - requested height for the image
	 * @return integer - inSample size of the image
	 */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {		      
	    // Reads outHeight and outWidth, so options must already have been filled by a bounds-only
	    // decode.
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
    	
	    // Only downsamples; an image within the request in both dimensions keeps a factor of 1.
	    if (height > reqHeight || width > reqWidth) {
	// Calculate ratios of height and width to requested height and
	      // width
	        final int heightRatio = Math.round((float) height / (float) reqHeight);
	        // Ratios are rounded to nearest, so 2.6 becomes 3. Example: 4000x3000 with request
	        // 1000x1000 gives ratios 3 and 4, and 3 is chosen.
	        final int widthRatio = Math.round((float) width / (float) reqWidth);
	// Choose the smallest ratio as inSampleSize value, this will guarantee
	        // a final image with both dimensions larger than or equal to the
	        // requested height and width.
	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	    }
			      return inSampleSize;
    }
		/**
	     * Decodes a bitmap from a local file, sampled down to roughly the
	     * requested size.
	     * 
	     * @param file - the local file of the image
	     * @param reqWidth - bitmaps reqWidth.
	     * @param reqHeight - bitmaps reqHeight.
	     * @return - bitmap, or null if the file could not be read
	     */
	    
	    public Bitmap decodeSampledBitmapFromFile(File file,int reqWidth,int reqHeight) 
	    {
	        Bitmap bitmap = null;
	        try {
	// First decode with inJustDecodeBounds=true to check dimensions
	            final BitmapFactory.Options options = new BitmapFactory.Options();
	            // The bounds-only pass allocates no pixels and returns null. It consumes the
	            // stream, so the file is opened again for the real decode.
	            options.inJustDecodeBounds = true;
		         
	            FileInputStream fis = new FileInputStream(file);
	            BitmapFactory.decodeStream(fis,null,options);
	            fis.close();
		
	// Calculate inSampleSize
	            options.inSampleSize = calculateInSampleSize(options, reqWidth,reqHeight);
		
	// Decode bitmap with inSampleSize set
		        options.inJustDecodeBounds = false;
		        try {
					fis = new FileInputStream(file);
					bitmap = BitmapFactory.decodeStream(fis,null,options);
					fis.close();
				} catch (FileNotFoundException e) {
					// File vanished between the two reads; return null
				}
		         
	    
	        } catch (FileNotFoundException e) {
            // No file found
	        } catch (IOException e) {
            // Error while reading file
                e.printStackTrace();
	        }
	        // Null when the file is missing, unreadable or not decodable.
	        return bitmap;
	    }
	 
	    /**
		 * This method corrects the provided image's aspect ratio maintaining the required
		 * resolution. Doing this ensures that image is not stretched horizontally or
		 * vertically.
		 * 
		 * @param bmpHeight
		 *            Height of the bitmap.
		 * @param bmpWidth
		 *            Width of the bitmap.
		 * @param reqHeight
		 *            Required height of the image to display on screen taking screen
		 *            resolution in account.
		 * @param reqWidth
		 *            Required width of the image to display on screen taking screen
		 *            resolution in account.
		 * @return list holding the width and the height
		 */
		private ArrayList<Float> getAvailableBitmapDimensions(int bmpHeight, int bmpWidth, int reqHeight,
				int reqWidth) {
			float ar = (float) bmpWidth / bmpHeight;
			float x = bmpWidth, y = bmpHeight;
			if (bmpHeight > reqHeight || bmpWidth > reqWidth) {
				if (bmpHeight > reqHeight) {
					x = ar * reqHeight;
					y = reqHeight;
				} else {
					x = reqWidth;
					y = (reqWidth / ar);
				}
			}

			ArrayList<Float> availableDimensions = new ArrayList<Float>();
			availableDimensions.add(x);
			availableDimensions.add(y);
			return availableDimensions;
		}
		
		/**
	     * This is done to handle Out Of Memory Error. We peep into the file
	     * and load only size of the file and resize accordingly
	     */
	    public Bitmap getBitmap(File file, int reqWidth, int reqHeight) 
	    {
	        // maxSize 0 removes the byte cap; on the downsampled path it also skips the memory and
	        // fit-inside-request checks.
	        return getBitmap(file, reqWidth, reqHeight, 0);
	    }
	    
	    public Bitmap getBitmap(File file, int reqWidth, int reqHeight, long maxSize) 
	    {
	        Bitmap bm = null;
	        
	        try 
	        {
	            /** Get the size of the image with out decoding. **/
	            BitmapFactory.Options opts = new BitmapFactory.Options();
	            opts.inJustDecodeBounds = true;
	            FileInputStream fis = new FileInputStream(file);
	            BitmapFactory.decodeStream(fis,null,opts);
	            fis.close();
	            
	            /** Find the smallest scale at which the pixel count fits into the requested area. **/
	            double photoAR = opts.outWidth * opts.outHeight;
	            int inSampleSize = 1;
	            // Finds the smallest whole factor n for which the pixel count divided by n squared
	            // fits in reqWidth x reqHeight. Both must be positive or the loop never ends. A
	            // 4000x3000 photo (12,000,000 px) against 1000x1000 stops at n = 4, since 3 still
	            // leaves about 1,333,333 px.
	            while ((1.0d/Math.pow(inSampleSize, 2)) * photoAR > (reqWidth * reqHeight)) 
	            {
	                ++inSampleSize;
	            }
	            
	            /** If inSampleSize > 1, load the image scaled down by that factor. **/
	            if (inSampleSize > 1) 
	            {
	                // Step back to one scale less than the computed one
	                inSampleSize -= 1;
	                // The second bounds-only pass reports the dimensions the decoder will produce
	                // at this factor, which the checks below use instead of a computed guess.
	                opts = new BitmapFactory.Options();
	                opts.inSampleSize = inSampleSize;
	                opts.inJustDecodeBounds = true;
	                fis = new FileInputStream(file);
		            BitmapFactory.decodeStream(fis,null,opts);
		            fis.close();
		            
	                // 4 bytes per pixel
	                long availableMemory = Helper.getAvailableMemory();
	                System.err.println("AM:"+(availableMemory/1024)+"K RM:"+((opts.outHeight * opts.outWidth * 4)/1024));
	                // With maxSize 0 the available-memory check is skipped. With a positive
	                // maxSize the sampled bitmap at 4 bytes per pixel must be below available
	                // memory, and the value of maxSize itself is not compared. A negative maxSize
	                // decodes nothing in this branch.
	                if ((maxSize > 0 && (opts.outHeight * opts.outWidth * 4) < availableMemory) || maxSize == 0) 
	                {
	                    // With a positive maxSize the sampled dimensions must also fit inside
	                    // reqWidth x reqHeight, otherwise null is returned.
	                    if((opts.outHeight <= reqHeight && opts.outWidth <= reqWidth) || maxSize == 0)
	                    {
		                    opts = new BitmapFactory.Options();
		                    opts.inSampleSize = inSampleSize;
			                fis = new FileInputStream(file);
			                bm = BitmapFactory.decodeStream(fis,null,opts);
			                fis.close();
	                    }
	                }
	            }
	            else
	            {
	                // Unsampled path: maxSize 0 or less means no byte cap, otherwise 4 bytes per
	                // pixel must fit in maxSize; a 1000x800 image needs 3,200,000 bytes.
	                if(maxSize <= 0 || (opts.outWidth * opts.outHeight * 4) <= maxSize)
	                {
	                    /** Decode the full sized image. *IF* we have the memory. **/
	                    System.gc();
	                    long availableMemory = Helper.getAvailableMemory();
	                    // 4 bytes per pixel
		                System.err.println("AM:"+(availableMemory/1024)+"K RM:"+((opts.outHeight * opts.outWidth * 4)/1024));
		                if ((opts.outHeight * opts.outWidth * 4) < availableMemory) 
		                {
			                // opts still has inJustDecodeBounds set from the bounds pass; clearing
			                // it makes this call return pixels.
			                opts.inJustDecodeBounds = false;
			                fis = new FileInputStream(file);
			                bm = BitmapFactory.decodeStream(fis,null,opts);
			                fis.close();
		                }
	                }
	            }
	        } 
	        catch (IOException e) 
	        {
	            // Any read failure, including a missing file, yields null.
	            Log.e("", e.getMessage(), e);
	            bm = null;
	        }
	        return bm;
	    }
	    
}
