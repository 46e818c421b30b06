package model;

import app.branding.Booking;

/**
 * The guest's choice of employee when the store offers none to choose from.
 */
public final class Proximity {
    private Proximity() {
    }

    /**
     * @return Whoever is available first
     */
    public static Booking defaultValue() {
        return Booking.FACTORY.nextAvailable();
    }
}
