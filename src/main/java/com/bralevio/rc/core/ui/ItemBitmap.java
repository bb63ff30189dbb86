/*
 * Immutable pair of a bitmap and a stretchable flag, whose toString prints both as {bitmap,flag}.
 */
package com.bralevio.rc.core.ui;

import android.graphics.Bitmap;

public class ItemBitmap {
    private Bitmap  bitmap;
    private boolean stretchable;

    public ItemBitmap (Bitmap $bitmap, boolean $stretchable) {
        bitmap = $bitmap;
        stretchable = $stretchable;
    }

    public Bitmap getBitmap () {
        return bitmap;
    }

    public boolean isStretchable () {
        return stretchable;
    }

    @Override
    public String toString () {
        return "{" + bitmap + "," + stretchable + "}";
    }
}
