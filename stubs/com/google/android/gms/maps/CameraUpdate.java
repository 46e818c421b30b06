// Stand-in for Google Maps (which needs Google Play services and Google's servers): a camera move, either to a
// point at a zoom level, or to frame some bounds in the map's view (Web Mercator, 256 dp tiles).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this move, on a map of the given size in pixels. */
    CameraPosition apply(int widthPx, int heightPx, float density, float minZoom, float maxZoom) {
        if (bounds == null) {
            return CameraPosition.fromLatLngZoom(target, Math.max(minZoom, Math.min(maxZoom, zoom)));
        }
        double widthDp = Math.max(1, widthPx - 2 * padding) / density;
        double heightDp = Math.max(1, heightPx - 2 * padding) / density;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0;
        }
        double latSpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
        double fit = maxZoom;
        if (lngSpan > 0) {
            fit = Math.min(fit, log2(widthDp * 360.0 / (256.0 * lngSpan)));
        }
        if (latSpan > 0) {
            fit = Math.min(fit, log2(heightDp * 2 * Math.PI / (256.0 * latSpan)));
        }
        return CameraPosition.fromLatLngZoom(bounds.getCenter(), (float) Math.max(minZoom, fit));
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
