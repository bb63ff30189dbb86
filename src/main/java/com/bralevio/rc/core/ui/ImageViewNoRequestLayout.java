/*
 * ImageView that can swap its bitmap without asking its parents for a new layout pass.
 */
package com.bralevio.rc.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewNoRequestLayout extends ImageView {
    private boolean makeRequest = true;

    public ImageViewNoRequestLayout(Context context) {
        super(context);
    }

    public ImageViewNoRequestLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewNoRequestLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageBitmapNoRequestLayout(Bitmap bm) {
        // The flag is false only while setImageBitmap runs, so layout requests it raises are
        // dropped and all other requests still reach the superclass.
        makeRequest = false;
        setImageBitmap(bm);
        makeRequest = true;
    }

    @Override
    public void requestLayout() {
        if (makeRequest)
            super.requestLayout();
    }
}
