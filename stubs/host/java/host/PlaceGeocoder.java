// Stand-in for the phone's geocoder (android.location.Geocoder): names the place at a point. It
// answers the nearest of a few towns, with its locality and country, when the point lies within
// 50 km of it, and nothing farther out, whichever Geocoder instance asks. Every Robolectric run
// uses it (src/test/resources/robolectric.properties).
package host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class PlaceGeocoder {
    private static final float REACH_METRES = 50000;
    /**
     * Only these three towns are ever answered, while Android's Geocoder asks a backend service
     * about any point.
     */
    private static final Object[][] TOWNS = {
            {"Cairo", "Egypt", 30.0444, 31.2357},
            {"Dubai", "United Arab Emirates", 25.2048, 55.2708},
            {"Riyadh", "Saudi Arabia", 24.7136, 46.6753},
    };

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
        List<Address> found = new ArrayList<>();
        Object[] nearest = null;
        float shortest = REACH_METRES;
        for (Object[] town : TOWNS) {
            float[] metres = new float[1];
            Location.distanceBetween(lat, lng, (double) town[2], (double) town[3], metres);
            if (metres[0] <= shortest) {
                nearest = town;
                shortest = metres[0];
            }
        }
        if (nearest != null && max > 0) {
            Address place = new Address(Locale.getDefault());
            place.setLocality((String) nearest[0]);
            place.setCountryName((String) nearest[1]);
            place.setLatitude((double) nearest[2]);
            place.setLongitude((double) nearest[3]);
            found.add(place);
        }
        return found;
    }
}
