// Stand-in for Google Maps (which needs Google Play services and Google's servers): an image for a marker or
// an overlay. It keeps the bitmap, or the drawable resource id, that it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Unlike Google Maps, whose descriptor is opaque, exposes its source.
 */
public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The bitmap given to {@link BitmapDescriptorFactory#fromBitmap}, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The resource id given to {@link BitmapDescriptorFactory#fromResource}, or 0. */
    public int getResourceId() {
        return resourceId;
    }
}
