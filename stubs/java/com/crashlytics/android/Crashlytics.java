// Stand-in for the Crashlytics SDK, which no registry serves: it reports nothing and logs to android.util.Log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
    /**
     * Does nothing; the SDK's start sets up crash reporting.
     */
    public static void start(Context context) {}

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
