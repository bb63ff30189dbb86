// Stand-in for a usage-monitoring SDK, which no registry serves: it does nothing.
package com.usage.mmsdk;

import android.content.Context;

public class SDKMonitoringApi {
    public static void Start(Context context) {}
}
