/*
 * Declares the C2D_MESSAGE permission name as a string constant in a nested permission class.
 */
package com.bralevio.rc;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.bralevio.wls_60751536.rc.C2D_MESSAGE";
    }
}
