// Stand-in for Google Maps (which needs Google Play services and Google's servers): an image laid flat on
// the map. remove() takes it off its map's list of ground overlays.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * Unlike Google Maps, has no bearing, bounds or setters.
 */
public final class GroundOverlay {
    private final Collection<GroundOverlay> owner;
    private final LatLng position;
    private final float width;
    private final float height;
    private final float transparency;

    /** Made by GoogleMap.addGroundOverlay, which passes its list of ground overlays as {@code owner}. */
    public GroundOverlay(GroundOverlayOptions options, Collection<GroundOverlay> owner) {
        this.owner = owner;
        this.position = options.getLocation();
        this.width = options.getWidth();
        this.height = options.getHeight();
        this.transparency = options.getTransparency();
    }

    public LatLng getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getTransparency() {
        return transparency;
    }

    public void remove() {
        owner.remove(this);
    }
}
