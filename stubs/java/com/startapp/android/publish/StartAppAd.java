// Stand-in for the StartApp ads SDK, which no registry serves: it shows no ad.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.startapp.android.publish.model.AdPreferences;

public class StartAppAd {
    public StartAppAd(Context context) {}

    public static void showSplash(Activity activity, Bundle savedInstanceState) {}

    public static void showSlider(Activity activity) {}

    public void loadAd() {}

    public void loadAd(AdPreferences preferences) {}

    public boolean showAd() {
        return false;
    }

    public void onResume() {}

    public void onPause() {}

    public void onBackPressed() {}
}
