// Stand-in for the StartApp ads SDK, which no registry serves: it shows no ad.
package com.startapp.android.publish.model;

public class AdPreferences {
    /**
     * Both setters drop the value, unlike the SDK's, which keep it.
     */
    public AdPreferences setLatitude(double latitude) {
        return this;
    }

    public AdPreferences setLongitude(double longitude) {
        return this;
    }
}
