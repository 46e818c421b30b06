package search;

import com.google.android.gms.maps.model.LatLng;

/** Where the map starts while no location is known. */
public final class LocationDefaults {
    private LocationDefaults() {
    }

    /** The geographic centre of the contiguous United States. */
    public static LatLng defaultLatLng() {
        return new LatLng(39.8283, -98.5795);
    }
}
