/*
 * Decodes an image from a file path or an app resource in two passes. A bounds-only decode reads
 * the source size, calculateInSampleSize turns it into a subsampling factor, and a second decode
 * loads the reduced pixels. createScaledBitmap then stretches the result to exactly reqWidth by
 * reqHeight, which can change the aspect ratio. The short overloads pass a null config, which
 * keeps the decoder's default pixel format. Elapsed times are logged for each stage.
 */
package ro.daldalio.clopotel.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class ImageDecoder {
	
    /**
     * Example: a 1000x800 source with a 300x200 request gives heightRatio round(4.0)=4 and
     * widthRatio round(3.33)=3, so the factor is 3. A source already within both bounds keeps the
     * factor at 1.
     */
    public static int calculateInSampleSize(

            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        Log.d("decode:","reqWidth:"+reqWidth+" reqHeight:"+reqHeight);
        // Raw height and width of image
        final int height =  options.outHeight;
        final int width = options.outWidth;
        Log.d("decode:","width:"+width+" height:"+height);
        int inSampleSize = 1;

        if ( height > reqHeight || width >  reqWidth){
        	
            // Calculate ratios of height and width to requested height and width
            final int heightRatio =  Math.round((float) height / (float) reqHeight);
            final int widthRatio =  Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
 
        return inSampleSize;
    }

    
    
    
    
    /**
     * Same as the four-argument version, with no preferred pixel config.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth,int reqHeight) {
    	return decodeSampledBitmapFromFile(filePath,reqWidth,reqHeight,null);
    }
    
    
    public static Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth,int reqHeight, Bitmap.Config pref) {
         
    	// Kept only to log how long each decoding stage took.
    	double startTime = System.currentTimeMillis();
    	// First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call loads no pixels; it only fills outWidth and
        // outHeight for calculateInSampleSize.
        BitmapFactory.decodeFile(filePath, options);
        Log.d("decode:","reqWidth:"+reqWidth+" reqHeight:"+reqHeight+" startTime"+(System.currentTimeMillis() - startTime));
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        Log.d("calcSample:",""+(System.currentTimeMillis() - startTime));
        options.inJustDecodeBounds = false;
        // Turning off density scaling makes the decoded size depend only on inSampleSize.
        options.inScaled = false;
        options.inPurgeable=true;
        if(pref != null){
        	options.inPreferredConfig = pref;
        }
        
        // Decode bitmap with inSampleSize set
        Bitmap bmp = BitmapFactory.decodeFile(filePath,options); 
        // decodeFile returns null for a missing or unreadable file, and that null is passed back
        // to the caller.
        if(bmp != null){
        	// Final stretch to the exact requested size, with filtering enabled.
        	bmp=Bitmap.createScaledBitmap(bmp, reqWidth, reqHeight,true);
        }
        return bmp;
    }
    
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,  int reqWidth, int reqHeight) {
        return decodeSampledBitmapFromResource(res,  resId, reqWidth, reqHeight,null);
    }
    
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,  int reqWidth, int reqHeight, Bitmap.Config pref) {

    	double startTime = System.currentTimeMillis();
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        
        BitmapFactory.decodeResource(res, resId, options);
        Log.d("decode:",""+(System.currentTimeMillis() - startTime));
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        Log.d("calcSample:",""+(System.currentTimeMillis() - startTime));
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inScaled = false;
        options.inPurgeable=true;
        if(pref != null){
        	options.inPreferredConfig = pref;
        }
        Bitmap bm = null;
        try{
        	// If the resource cannot be decoded, the null bitmap makes createScaledBitmap throw.
        	// The catch reports the sizes and factor to Crashlytics and returns null.
        	bm = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, resId, options), reqWidth, reqHeight,true);
        }catch(Exception e){
        	Crashlytics.log("createScaledBitmap problem reqWidth:"+reqWidth+" reqHeight:"+reqHeight+" inSampleSize:"+options.inSampleSize);
        	Crashlytics.logException(e);
        }
        return bm;
    }	
    

}
