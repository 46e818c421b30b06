/*
 * Holds the immutable description of one store map marker: its position, icon type and offset
 * direction, appointment flag, top, bottom and time texts, and status branding. The equals,
 * hashCode and toString methods cover all eight fields, so two instances built from the same data
 * compare equal and hash alike.
 */
package app.branding;

import com.google.android.gms.maps.model.LatLng;
import com.talratia.activities.StoreMapFragment;

import kotlin.jvm.internal.Intrinsics;

public final class MarkerInfo {
    private final boolean appointmentBased;
    private final String bottomText;
    private final StatusBranding branding;
    private final LatLng location;
    private final int mapIconOffsetDirection;
    private final StoreMapFragment.MapIconType mapIconType;
    private final String timeText;
    private final String topText;

    /**
     * Only location and mapIconType are null-checked; topText, bottomText, branding and timeText
     * are stored as given and may be null.
     */
    public MarkerInfo(LatLng location, StoreMapFragment.MapIconType mapIconType, boolean appointmentBased, String topText, String bottomText, StatusBranding branding, String timeText, int mapIconOffsetDirection) {
        Intrinsics.checkNotNullParameter(location, "location");
        Intrinsics.checkNotNullParameter(mapIconType, "mapIconType");
        this.location = location;
        this.mapIconType = mapIconType;
        this.appointmentBased = appointmentBased;
        this.topText = topText;
        this.bottomText = bottomText;
        this.branding = branding;
        this.timeText = timeText;
        this.mapIconOffsetDirection = mapIconOffsetDirection;
    }

    public final boolean isAppointmentBased() {
        return this.appointmentBased;
    }

    public final String getBottomText() {
        return this.bottomText;
    }

    public final StatusBranding getBranding() {
        return this.branding;
    }

    public final LatLng getLocation() {
        return this.location;
    }

    public final int getMapIconOffsetDirection() {
        return this.mapIconOffsetDirection;
    }

    public final StoreMapFragment.MapIconType getMapIconType() {
        return this.mapIconType;
    }

    public final String getTimeText() {
        return this.timeText;
    }

    public final String getTopText() {
        return this.topText;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof test also returns false when obj is null.
        if (!(obj instanceof MarkerInfo)) {
            return false;
        }
        MarkerInfo other = (MarkerInfo) obj;
        if (!Intrinsics.areEqual(this.location, other.location)) {
            return false;
        }
        StoreMapFragment.MapIconType mapIconType = this.mapIconType;
        StoreMapFragment.MapIconType otherMapIconType = other.mapIconType;
        // The mapIconType values are compared by reference with !=. The nullable fields go through
        // Intrinsics.areEqual, which counts two nulls as equal.
        if (mapIconType != otherMapIconType || this.appointmentBased != other.appointmentBased || !Intrinsics.areEqual(this.topText, other.topText) || !Intrinsics.areEqual(this.bottomText, other.bottomText) || !Intrinsics.areEqual(this.branding, other.branding) || !Intrinsics.areEqual(this.timeText, other.timeText) || this.mapIconOffsetDirection != other.mapIconOffsetDirection) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Fields are folded in constructor order with multiplier 31, and int overflow simply
        // wraps. For example, with a location hash of 1, a mapIconType hash of 2 and
        // appointmentBased false (1237), this gives ((1*31+2)*31+1237)*31 = 70060.
        int hash = ((((this.location.hashCode() * 31) + this.mapIconType.hashCode()) * 31) + Boolean.hashCode(this.appointmentBased)) * 31;
        String topText = this.topText;
        // A null field adds 0, which keeps hashCode consistent with equals treating two nulls as
        // equal.
        int hash2 = (hash + (topText == null ? 0 : topText.hashCode())) * 31;
        String bottomText = this.bottomText;
        int hash3 = (hash2 + (bottomText == null ? 0 : bottomText.hashCode())) * 31;
        StatusBranding branding = this.branding;
        int hash4 = (hash3 + (branding == null ? 0 : branding.hashCode())) * 31;
        String timeText = this.timeText;
        // The last field is added without a further multiply by 31, so mapIconOffsetDirection
        // contributes its raw int value.
        return ((hash4 + (timeText != null ? timeText.hashCode() : 0)) * 31) + Integer.hashCode(this.mapIconOffsetDirection);
    }

    @Override
    public String toString() {
        // String concatenation prints any null field as "null" rather than throwing.
        return "MarkerInfo(location=" + this.location + ", mapIconType=" + this.mapIconType + ", appointmentBased=" + this.appointmentBased + ", topText=" + this.topText + ", bottomText=" + this.bottomText + ", branding=" + this.branding + ", timeText=" + this.timeText + ", mapIconOffsetDirection=" + this.mapIconOffsetDirection + ")";
    }
}
