// Stand-in for Google Maps (which needs Google Play services and Google's servers): told when the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
