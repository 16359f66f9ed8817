// Stand-in for Google Play services' GoogleApiAvailability: tells whether the Play services app is
// usable on this device. Play services is a device service, and the device this stand-in models
// has it installed and up to date, so the check reports SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * The context goes unused here, where the library inspects the installed Play services through
     * it.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
