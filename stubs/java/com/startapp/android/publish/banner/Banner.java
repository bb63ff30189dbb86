// Stand-in for the StartApp ads SDK, which no registry serves: it shows no ad.
package com.startapp.android.publish.banner;

import android.content.Context;
import android.widget.FrameLayout;

public class Banner extends FrameLayout {
    public Banner(Context context, BannerListener listener) {
        super(context);
        // Fails inside the constructor, unlike the SDK, which reports asynchronously.
        listener.onFailedToReceiveAd(this);
    }
}
