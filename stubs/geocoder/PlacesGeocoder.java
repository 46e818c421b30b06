// Stand-in for the geocoding service (Google's server behind android.location.Geocoder, which these machines
// cannot reach): a Robolectric shadow of Geocoder that answers a place name from places.json beside it.
package geocoder;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class PlacesGeocoder {
    /** Answers the places named [locationName], ignoring case, at most [maxResults] of them. */
    @Implementation
    protected void getFromLocationName(String locationName, int maxResults, Geocoder.GeocodeListener listener)
            throws IOException, JSONException {
        List<Address> found = new ArrayList<>();
        try (InputStream in = PlacesGeocoder.class.getResourceAsStream("places.json")) {
            JSONArray places = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("places");
            for (int i = 0; i < places.length() && found.size() < maxResults; i++) {
                JSONObject place = places.getJSONObject(i);
                // Only a whole-name match counts here, unlike the geocoding service, which also
                // resolves partial or free-form addresses.
                if (place.getString("name").equalsIgnoreCase(locationName.trim())) {
                    Address address = new Address(Locale.getDefault());
                    address.setFeatureName(place.getString("name"));
                    address.setLatitude(place.getDouble("latitude"));
                    address.setLongitude(place.getDouble("longitude"));
                    found.add(address);
                }
            }
        }
        listener.onGeocode(found);
    }
}
