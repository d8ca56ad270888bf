/*
 * Makes small preview bitmaps from encoded image bytes. resize first reads only the image bounds
 * and picks a power-of-two target size for each side, capped at 128. It then decodes with a
 * power-of-two inSampleSize from calculateInSampleSize and stretches the result onto a new
 * ARGB_8888 bitmap of the target size.
 */
package de.garlevan.mbplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class Processing {
    
    /**
     * Copies the highest set bit of n-1 into every lower bit and adds one, giving the smallest
     * power of two at or above a positive n. For example, 100 becomes 99 (1100011 in binary), then
     * 127, then 128, while 64 stays 64.
     */
    static int nextPowerOfTwo (int n) {
        n--;
        n |= n >> 1;
        n |= n >> 2;
        n |= n >> 4;
        n |= n >> 8;
        n |= n >> 16;
        return n + 1;
      }
    
    /**
     * Doubles the factor while both half-sides divided by it still exceed the request. For
     * 1000x800 against 128x128 the half-sides are 500x400: 500 and 400 lead to 2, 250 and 200 lead
     * to 4, and 125 stops the loop at 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {    
        final int height = options.outHeight;  
        final int width = options.outWidth;  
        int inSampleSize = 1;    
       if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;    
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        } 
       return inSampleSize;
    } 
    
    
    public static Bitmap resize(byte[] pic, int length) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(pic, 0, length, options);
        
        int imgWidth = options.outWidth;  
        int imgHeight = options.outHeight; 
        
        int thumbWidth = nextPowerOfTwo(imgWidth);
        int thumbHeight = nextPowerOfTwo(imgHeight);
        
        // Drops one power when the image fills less than three quarters of it: for a width of 90,
        // 64+32 = 96 > 90 gives 64, while a width of 100 keeps 128.
        if ((thumbWidth / 2) + (thumbWidth/4) > imgWidth){
            thumbWidth = (thumbWidth / 2);
        }
        if ((thumbHeight / 2) + (thumbHeight/4) > imgHeight){
            thumbHeight = (thumbHeight / 2);
        }
        
        if (thumbWidth > 128) thumbWidth = 128;
        if (thumbHeight > 128) thumbHeight = 128;
        
        // An image that already has exactly the target size is decoded at full size and returned
        // as it is.
        if ((thumbWidth == imgWidth) && (thumbHeight == imgHeight)){
            options.inSampleSize = 1;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(pic, 0, length, options);
        }
       
        
        options.inSampleSize = calculateInSampleSize(options, thumbWidth, thumbHeight);
        options.inJustDecodeBounds = false;
        Bitmap srcBmp = BitmapFactory.decodeByteArray(pic, 0, length, options);
        
        int srcWidth = srcBmp.getWidth();  
        int srcHeight = srcBmp.getHeight();  
        
        imgWidth = thumbWidth;  
        imgHeight = thumbHeight;  
        
        Bitmap resizedBitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);  
        
        
        float originalWidth = srcWidth;   
        float originalHeight = srcHeight;    
        float canvasWidth = imgWidth;   
        float canvasHeight = imgHeight;  
        float centreX = canvasWidth/2;  
        float centreY = canvasHeight/2;  
        
        // Each axis is scaled on its own to fill the target, so the aspect ratio is not kept.
        float scaleX = canvasWidth / originalWidth;  
        float scaleY = canvasHeight / originalHeight;  
        
        Matrix transformation = new Matrix();  
        transformation.setScale(scaleX, scaleY, centreX, centreY);  
        
        Canvas canvas = new Canvas(resizedBitmap);  
        canvas.setMatrix(transformation);  
        
        canvas.drawBitmap(srcBmp, centreX - srcWidth/2, centreY - srcHeight/2, new Paint(Paint.FILTER_BITMAP_FLAG));  
                
        srcBmp.recycle();
        System.gc();
        
        return resizedBitmap;  
    }
}
