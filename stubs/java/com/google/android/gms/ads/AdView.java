// Stand-in for the Play services ads SDK, which no registry serves: it loads no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener _listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {}

    public void setAdUnitId(String id) {}

    public void setAdListener(AdListener listener) {
        _listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Fails at once on the calling thread; the SDK reports asynchronously.
        _listener.onAdFailedToLoad(3); // no fill
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {}
}
