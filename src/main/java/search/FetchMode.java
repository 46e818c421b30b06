package search;

/** How the locator found the point it searches around. */
public enum FetchMode {
    MANUAL_ADDRESS,
    MANUAL_LOCATION,
    AUTO_LOCATION;

    public boolean isManual() {
        return this != AUTO_LOCATION;
    }

    /** What a fresh start does after a session that ended in this mode. */
    public FetchMode toStartupMode() {
        return this == MANUAL_LOCATION ? AUTO_LOCATION : this;
    }

    /** What a periodic refresh uses: the same point, found the same way. */
    public FetchMode toRefreshMode() {
        return this;
    }
}
