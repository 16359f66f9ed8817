// Stand-in for Google Play services' ConnectionResult: the result code a connection attempt or
// the availability check reports. The app only names SUCCESS and receives the type in
// onConnectionFailed (which this stand-in never calls: its connections do not fail).
package com.google.android.gms.common;

public final class ConnectionResult {

    /**
     * Only SUCCESS is defined here; the library declares many more codes.
     */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
