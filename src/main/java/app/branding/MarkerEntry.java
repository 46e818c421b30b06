package app.branding;

import O0.i_2;

public final class MarkerEntry {
    private final i_2 marker;
    private final MarkerInfo info;

    public MarkerEntry(i_2 marker, MarkerInfo info) {
        R1.Intrinsics.e(marker, "marker");
        R1.Intrinsics.e(info, "info");
        this.marker = marker;
        this.info = info;
    }

    public final MarkerInfo getInfo() {
        return this.info;
    }

    public final i_2 getMarker() {
        return this.marker;
    }
}
