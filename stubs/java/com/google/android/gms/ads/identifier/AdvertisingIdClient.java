// Stand-in for the Play services advertising-id client, which no registry serves: one random id per process.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final Info _info = new Info();

    public static class Info {
        private final String _id = UUID.randomUUID().toString();

        public String getId() {
            return _id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return false;
        }
    }

    /**
     * Any thread gets this process-wide random id; the SDK reads the device's id and refuses the
     * main thread.
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        return _info;
    }
}
