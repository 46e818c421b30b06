// Stand-in for Google Maps (which needs Google Play services and Google's servers): where the camera looks.
package com.google.android.gms.maps.model;

/**
 * Unlike Google Maps: no tilt, bearing or equals().
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
