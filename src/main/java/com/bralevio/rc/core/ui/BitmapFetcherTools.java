/*
 * Turns raw image bytes into display-ready bitmaps. Instances are cached per frame drawable by
 * get, and each keeps the decoded frame plus the mask size and corner radius it was built with.
 * prepareBitmap cuts a centered square from the picture, clips it to a rounded rectangle scaled to
 * the output size, and draws the frame on top. The static prepareBitmapByHwRatio needs no frame:
 * it crops to a height/width ratio and only ever shrinks the result. Each new bitmap is reported
 * to BitmapFetcher.onNewBitmap.
 */
package com.bralevio.rc.core.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.Logger;

import java.util.HashMap;
import java.util.Map;

public class BitmapFetcherTools {
    /**
     * Keyed by the frame resource id as a string. The mask arguments are not part of the key, so a
     * later get with the same frame but other mask values receives the first instance.
     */
    private static Map<String, BitmapFetcherTools> _allTools = new HashMap<String, BitmapFetcherTools>();

    public Bitmap frame;
    public boolean done = false;
    public int     frameResource;
    public int     maskRoundPx;
    public int     maskSize;

    /**
     * Half the spare space around a centered mask of maskSize pixels inside the frame, set by
     * fitMaskToFrame.
     */
    private int         _maskOffsetX;
    private int         _maskOffsetY;

    private BitmapFetcherTools (int $frameResource, int $maskRoundPx, int $maskSize) throws Exception {
        frameResource = $frameResource;
        maskRoundPx = $maskRoundPx;
        maskSize = $maskSize;

        final BitmapFactory.Options $options = new BitmapFactory.Options();
        // With inScaled off, the frame keeps its resource pixel size, so the mask math below works
        // in those pixels and not density-scaled ones.
        $options.inScaled = false;
        frame = BitmapFactory.decodeResource(AppletApplication.getInstance().getResources(), $frameResource, $options);
        
        BitmapFetcher.onNewBitmap();
        
        fitMaskToFrame();
        
        if (frame  == null)
            throw new Exception();
    }

    public static BitmapFetcherTools get (int $frameResource, int $maskRoundPx, int $maskSize) {
        BitmapFetcherTools $tools;
        String $key = Integer.toString($frameResource);

        if (_allTools.containsKey($key)) {
            $tools = _allTools.get($key);
        }
        else {
            // A failed construction is logged and returns null without caching, so a later call
            // for the same frame tries again.
            try {
                $tools = new BitmapFetcherTools($frameResource, $maskRoundPx, $maskSize);
            }
            catch (Exception $e) {
                Logger.logE("Failed.", $e);
                return null;
            }

            _allTools.put($key, $tools);
        }

        return $tools;
    }

    private void fitMaskToFrame () throws Exception {
        // Integer division centers the mask: a 200x200 frame with maskSize 160 gives offsets 20
        // and 20, while maskSize 220 gives -10 and the exception below.
        _maskOffsetX = (frame.getWidth() - maskSize) / 2;
        _maskOffsetY = (frame.getHeight() - maskSize) / 2;

        if (_maskOffsetX < 0 || _maskOffsetY < 0)
            throw new Exception("Bad mask: frame-WxH=" + frame.getWidth() + frame.getHeight() + ", maskSize=" + maskSize);
    }

    public Bitmap prepareBitmap (byte[] bytes, final int size) {
        Bitmap $result;

        if (bytes == null || size == 0) {
            return null;
        }

        try {
            final BitmapFactory.Options $options = new BitmapFactory.Options();
            $options.inScaled = false;
            $options.inPurgeable = true;
            
            Bitmap $decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, $options);
            
            if ($decoded != null) {
            // Create output bitmap
                
                BitmapFetcher.onNewBitmap();
                
                int $width = $decoded.getWidth();
                int $height = $decoded.getHeight();
                
                // The shorter side picks a centered square from the decoded image: 400x300 gives
                // side 300, xOffset 50, yOffset 0.
                int $squareSide = ($width <= $height) ? $width : $height;
                final int $xOffset = ($squareSide == $width) ? 0 : ($width - $squareSide) / 2;
                final int $yOffset = ($squareSide == $height) ? 0 : ($height - $squareSide) / 2;
                
                $result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                
                Canvas canvas = new Canvas($result);
                // The output starts fully transparent, so only the rounded picture and the frame
                // show.
                canvas.drawARGB(0, 0, 0, 0);

                final Rect $src = new Rect($xOffset,
                                           $yOffset,
                                           $xOffset + $squareSide,
                                           $yOffset + $squareSide);
                // The mask is scaled from frame pixels to the output size: maskSize 160 on a
                // 200-wide frame with size 100 gives 80, offset 10 and destination (10,10,90,90).
                final int maskRealWidth = maskSize * size / frame.getWidth();
                final int maskRealHeight = maskSize * size / frame.getHeight();
                final int realMaskOffsetX = (size - maskRealWidth) / 2;
                final int realMaskOffsetY = (size - maskRealHeight) / 2;
                final Rect $finalDst = new Rect(realMaskOffsetX,
                                                realMaskOffsetY,
                                                realMaskOffsetX + maskRealWidth,
                                                realMaskOffsetY + maskRealHeight);

                final int           $color = 0xff000000;
                final Paint         $paint = new Paint();
                final RectF         $dstRectF = new RectF($finalDst);
                // The multiply and divide are integer math, done before widening to float:
                // maskRoundPx 20 with the numbers above gives 20*80/160 = 10.
                final float         $roundPx = maskRoundPx * maskRealWidth / maskSize;

                $paint.setAntiAlias(true);
                $paint.setColor($color);
                // The opaque rounded rectangle must come first. SRC_IN below keeps the picture
                // only where these pixels already exist, and that is what rounds its corners.
                canvas.drawRoundRect($dstRectF, $roundPx, $roundPx, $paint);

                $paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap($decoded, $src, $finalDst, $paint);
                
                final Rect $finalDst_ = new Rect(0, 0, size, size);
                // The frame is drawn last, over the whole output, so it covers the picture's
                // edges.
                canvas.drawBitmap(frame, null, $finalDst_, null);
            }
            else
                $result = null;
        }
        catch (OutOfMemoryError $e) {
            // Running out of memory while decoding or drawing is logged and gives a null result.
            Logger.logE("BFT: out of memory.", $e);
            $result = null;
        }

        return $result;
    }
    
    public static Bitmap prepareBitmapByHwRatio(byte[] bytes, final int size, float hwRatio) {
            if (bytes == null || size == 0) {
                    return null;
            }

            Bitmap $result = null;
            try {
                    final BitmapFactory.Options $options = new BitmapFactory.Options();
                    $options.inScaled = false;
                    $options.inPurgeable = true;
                    
                    Bitmap $decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, $options);
                    BitmapFetcher.onNewBitmap();
                    
                    // Crops to a centered rectangle whose height is hwRatio times its width. If
                    // decoding returned null, this call throws and the catch below leaves the
                    // result null.
                    Bitmap decodedCropped = UiUtils.extractBitmapMiddleRectangle($decoded, hwRatio);
                    
                    // The decoded bitmap is recycled only when the crop produced a separate
                    // object.
                    if( decodedCropped != $decoded){
                            BitmapFetcher.onNewBitmap();
                            BitmapFetcher.recycle("BITMAP FETCHER", $decoded);
                    }
                    	
                    
                    // Only shrinks: hwRatio 0.5, size 100 and a 400x200 crop give 100x50, and a
                    // crop no wider than size is returned unscaled.
                    if(size < decodedCropped.getWidth()){
                    	$result = UiUtils.resizeBitmap(decodedCropped, size, (int) (hwRatio * size));
                    	if( $result != decodedCropped ){ 
                    		BitmapFetcher.onNewBitmap();
                    		BitmapFetcher.recycle("BITMAP FETCHER", decodedCropped);
                    	}
                    }
                    else
                    	$result = decodedCropped;
            } catch (Exception $e) {
                    Logger.logE("BFT: prepareBitmapByHwRatio failed", $e);
            }
            System.gc();
            return $result;
    }
}
