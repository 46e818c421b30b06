/*
 * Pairs a map Marker with the MarkerInfo that describes it, holding both as fixed references read
 * back through getters.
 */
package app.branding;

import com.google.android.gms.maps.model.Marker;

import kotlin.jvm.internal.Intrinsics;

public final class MarkerEntry {
    private final Marker marker;
    private final MarkerInfo info;

    /**
     * Either argument being null makes the Kotlin null check throw, so neither getter ever returns
     * null.
     */
    public MarkerEntry(Marker marker, MarkerInfo info) {
        Intrinsics.checkNotNullParameter(marker, "marker");
        Intrinsics.checkNotNullParameter(info, "info");
        this.marker = marker;
        this.info = info;
    }

    public final MarkerInfo getInfo() {
        return this.info;
    }

    public final Marker getMarker() {
        return this.marker;
    }
}
