/*
 * Bitmap helpers that scale to exact dimensions or cut a centered rectangle of a given
 * height/width ratio. Both set density 0 on the result, so it is drawn without density scaling.
 */
package com.bralevio.rc.core.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class UiUtils {

	public static Bitmap resizeBitmap(Bitmap $bitmap, final int newWidth, final int newHeight) {
		int $oldWidth   = $bitmap.getWidth();
		int $oldHeight  = $bitmap.getHeight();
		// The separate x and y factors can distort: 400x200 to 100x100 scales width by 0.25 and
		// height by 0.5.
		float $scaleWidth = ((float) newWidth) / $oldWidth;
		float $scaleHeight = ((float) newHeight) / $oldHeight;

		Matrix $matrix = new Matrix();
		$matrix.postScale($scaleWidth, $scaleHeight);

		Bitmap $resizedBmp = Bitmap.createBitmap($bitmap, 0, 0, $oldWidth, $oldHeight, $matrix, false);
		$resizedBmp.setDensity(0);

		return $resizedBmp;
	}

	public static Bitmap extractBitmapMiddleSquare (Bitmap $bitmap) {
		return extractBitmapMiddleRectangle($bitmap, 1.0f);
	}

	public static Bitmap extractBitmapMiddleRectangle (Bitmap $bitmap, float hwRatio) {
		int width = $bitmap.getWidth();
		int height = $bitmap.getHeight();
		
		int heightForFullWidth = (int) (width * hwRatio);
		int widthForFullHeight = (int) (height / hwRatio);
		
		// Uses the full height when that width fits, otherwise the full width. For example,
		// 640x480 at ratio 1 crops 480x480 at x 80, and 300x600 at 0.5 crops 300x150 at y 225.
		int $cropWidth = (int) ((widthForFullHeight <= width) ? widthForFullHeight : heightForFullWidth / hwRatio);
		int $cropHeight = (int) ($cropWidth * hwRatio);
		
		final int $xOffset = ($cropWidth == width) ? 0 : (width - $cropWidth) / 2;
		final int $yOffset = ($cropHeight == height) ? 0 : (height - $cropHeight) / 2;

		Bitmap result = Bitmap.createBitmap($bitmap, $xOffset,
						$yOffset, $cropWidth, $cropHeight);
		
		result.setDensity(0);

		return result;
	}

}
