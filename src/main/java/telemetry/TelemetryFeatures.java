package telemetry;

import com.google.android.gms.common.Feature;

/**
 * The Google Play services features that the client telemetry service offers: a telemetry call needs
 * CLIENT_TELEMETRY, and the client asks the service for both.
 */
public final class TelemetryFeatures {
    public static final Feature CLIENT_TELEMETRY = new Feature("CLIENT_TELEMETRY", 1L);
    public static final Feature CLIENT_NOTIFICATION_TELEMETRY = new Feature("CLIENT_NOTIFICATION_TELEMETRY", 1L);

    public static final Feature[] CALL_FEATURES = {CLIENT_TELEMETRY};
    public static final Feature[] CLIENT_FEATURES = {CLIENT_TELEMETRY, CLIENT_NOTIFICATION_TELEMETRY};

    private TelemetryFeatures() {
    }
}
