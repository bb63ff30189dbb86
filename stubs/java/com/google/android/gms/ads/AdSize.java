// Stand-in for the Play services ads SDK, which no registry serves: it loads no ad.
package com.google.android.gms.ads;

public class AdSize {
    /**
     * Carries no size; the SDK's BANNER is 320x50.
     */
    public static final AdSize BANNER = new AdSize();
}
