// Stand-in for Google Play services' FusedLocationProviderApi: the best last known fix of the
// device. As on a device it is read from the platform's LocationManager (GPS first, then network,
// then passive); under Robolectric a test sets that fix through ShadowLocationManager. Like the
// real API it needs the fine-location permission, which the callers check first.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    FusedLocationProviderApi() {
    }

    /**
     * Returns null when the client is not connected or no provider has a fix.
     */
    public Location getLastLocation(GoogleApiClient client) {
        // A disconnected client gives null here, while the library throws IllegalStateException
        // for a client not yet connected.
        if (client == null || !client.isConnected()) {
            return null;
        }
        LocationManager locationManager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }
}
