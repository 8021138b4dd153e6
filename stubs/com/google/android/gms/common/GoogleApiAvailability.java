/*
 * Stand-in for Google Play services (a device service, not served by any registry): Play
 * services are always reported available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /**
     * @return 0, the code for "available"
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
