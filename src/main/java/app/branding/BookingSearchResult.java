/*
 * Wraps an API response together with the fetch mode and search location used for a booking
 * search. Callers go through the shared FACTORY: its create method checks the response, fetch mode
 * and location for null, then picks a constructor by whether the response reports an error. An
 * error response keeps its status and error, while a successful one hands its data, cast to
 * JSONArray, to the superclass. The extra object argument is passed to the superclass untouched in
 * both cases.
 */
package app.branding;

import async.ApiResponse;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;

import search.FetchMode;

public final class BookingSearchResult
extends ApiResponse {
    /**
     * Single shared factory instance; the null argument only selects the public constructor that
     * forwards to the private one.
     */
    public static final ResultFactory FACTORY = new ResultFactory(null);
    public final FetchMode fetchMode;
    public final LatLng searchLocation;

    private BookingSearchResult(ApiResponse apiResponse, FetchMode fetchMode, Object object, LatLng latLng) {
        // Copies status and error from the failed response so the error survives, without reading
        // its data.
        super(apiResponse.getStatus(), apiResponse.getError(), object);
        this.fetchMode = fetchMode;
        this.searchLocation = latLng;
    }

    private BookingSearchResult(JSONArray jSONArray, FetchMode fetchMode, Object object, LatLng latLng) {
        super(jSONArray, object);
        this.fetchMode = fetchMode;
        this.searchLocation = latLng;
    }

    /**
     * Public overload whose marker argument is ignored; the factory calls it to reach the private
     * error constructor.
     */
    public BookingSearchResult(ApiResponse apiResponse, FetchMode fetchMode, Object object, LatLng latLng, DefaultConstructorMarker defaultConstructorMarker) {
        this(apiResponse, fetchMode, object, latLng);
    }

    /**
     * Same forwarding overload for the success path, reaching the JSONArray constructor.
     */
    public BookingSearchResult(JSONArray jSONArray, FetchMode fetchMode, Object object, LatLng latLng, DefaultConstructorMarker defaultConstructorMarker) {
        this(jSONArray, fetchMode, object, latLng);
    }

    public static final class ResultFactory {
        private ResultFactory() {
        }

        public ResultFactory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final BookingSearchResult create(ApiResponse apiResponse, Object object, FetchMode fetchMode, LatLng latLng) {
            Intrinsics.checkNotNullParameter(apiResponse, "result");
            Intrinsics.checkNotNullParameter(fetchMode, "fetchMode");
            Intrinsics.checkNotNullParameter(latLng, "searchLocation");
            // An error response takes the status and error path; otherwise its data must be a
            // JSONArray.
            if (apiResponse.isError()) {
                return new BookingSearchResult(apiResponse, fetchMode, object, latLng, null);
            }
            // Throws ClassCastException if a non-error response's data is anything but a
            // JSONArray.
            return new BookingSearchResult((JSONArray)apiResponse.getData(), fetchMode, object, latLng, null);
        }
    }

}
