package com.talratia.activities;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Called when the notification disclosure is dismissed: declined, the check-in is submitted
 * right away; accepted, the notification permission is asked for first.
 */
public final class NotificationsDisclosureFunction implements Function1<Boolean, Unit> {
    final AbstractCheckInActivity owner;

    NotificationsDisclosureFunction(AbstractCheckInActivity owner) {
        this.owner = owner;
    }

    /**
     * @param declined True when the disclosure's negative button was clicked
     */
    @Override
    public Unit invoke(Boolean declined) {
        owner.submitOrRequestPermission(declined);
        return Unit.INSTANCE;
    }
}
