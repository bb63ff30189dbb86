// Stand-in for the Play services common SDK, which no registry serves: services are always available.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
