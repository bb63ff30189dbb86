// Stand-in for the Play services analytics SDK, which no registry serves: hits are only logged.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String _id;

    Tracker(String id) {
        _id = id;
    }

    public void send(Map<String, String> hit) {
        Log.d("GA", _id + " hit " + hit);
    }
}
