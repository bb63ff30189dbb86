// Stand-in for the Play services analytics SDK, which no registry serves: hits are only logged.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    public static GoogleAnalytics getInstance(Context context) {
        // A new object per call; the SDK returns one shared instance.
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String id) {
        return new Tracker(id);
    }
}
