/*
 * Holds the client-side state of one party's place in a store's queue: ids, status, position,
 * timing and extra server fields. Status is kept as a QueueStatus ordinal. Position uses -2 for
 * "unknown" and remembers the first known position. reset() returns the object to its empty state
 * so it can be reused, and toMap() turns the ids and extras into a map.
 */
package app.branding;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public final class QueueEntry {

    public static final Companion factory = new Companion(null);
    /**
     * Ordinal of WAITING, which is 0 because it is the first constant.
     */
    public static int defaultStatus = QueueStatus.WAITING.ordinal();
    private long storeId;
    private long partyId;
    private Date date;
    private String employeeName;
    /**
     * Stores QueueStatus.ordinal(), so reordering the enum constants would change what the stored
     * ints and isInvited/isNearby mean.
     */
    private int status;
    private boolean canMessage;
    private boolean backgroundDenied;
    private long checkInTime;
    private int initialPosition;
    private String filterType = "";
    private String firebaseTopics;
    /**
     * Starts at -2 so the first real position passed to updatePosition becomes initialPosition.
     */
    private int position = -2;
    private Map extras = MapsKt.emptyMap();

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    public enum QueueStatus {
        WAITING,
        NEARBY,
        CONFIRMED,
        INVITED,
        SERVING,
        FINISHED,
        CANCELLED,
        VOIDED;
        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    }

    public final void setStoreId(long storeId) {
        this.storeId = storeId;
    }

    // -2 means "no position"; the first known position is remembered.
    public final void updatePosition(int position) {
        // From -2, updatePosition(5) sets initialPosition to 5, and a later updatePosition(3)
        // leaves it at 5. After reset the next real position becomes the new initial one.
        if (position != -2 && this.position == -2) {
            this.initialPosition = position;
        }
        this.position = position;
    }

    public final void update(long storeId, long partyId, int position, Date date, String employeeName) {
        this.storeId = storeId;
        this.partyId = partyId;
        updatePosition(position);
        this.date = date;
        this.employeeName = employeeName;
    }

    /**
     * Leaves backgroundDenied, extras, firebaseTopics and initialPosition as they were. Setting
     * position to -2 here does not touch initialPosition.
     */
    public final void reset() {
        this.storeId = 0L;
        updatePosition(-2);
        this.partyId = 0L;
        this.status = QueueStatus.WAITING.ordinal();
        this.canMessage = false;
        this.date = null;
        this.employeeName = null;
        this.filterType = "";
        this.checkInTime = 0L;
    }

    public final Date getDate() {
        return this.date;
    }

    public final boolean getCanMessage() {
        return this.canMessage;
    }

    public final long getCheckInTime() {
        return this.checkInTime;
    }

    public final boolean isBackgroundDenied() {
        return this.backgroundDenied;
    }

    public final Map<String, Object> getExtras() {
        return this.extras;
    }

    /**
     * The store id is put after the extras, so it replaces any "store" key that the extras already
     * hold. The extras map itself is copied, not changed.
     */
    public final Map toMap() {
        HashMap map = new HashMap(this.extras.size() + 1);
        map.putAll(this.extras);
        map.put("store", Long.valueOf(this.storeId));
        return map;
    }

    public final boolean isInvited() {
        return this.status == QueueStatus.INVITED.ordinal();
    }

    public final long getPartyId() {
        return this.partyId;
    }

    public final String getFilterType() {
        return this.filterType;
    }

    public final boolean isNearby() {
        return this.status == QueueStatus.NEARBY.ordinal();
    }

    public final int getStatus() {
        return this.status;
    }

    public final long getStoreId() {
        return this.storeId;
    }

    public final int getPosition() {
        return this.position;
    }

    /**
     * True only when both the store id and the party id are set to a non-zero value.
     */
    public final boolean hasIds() {
        return (this.storeId == 0 || this.partyId == 0) ? false : true;
    }

    public final boolean matchesStore(long storeId) {
        return this.storeId == storeId;
    }

    public final void setDate(Date date) {
        this.date = date;
    }

    public final void setCanMessage(boolean canMessage) {
        this.canMessage = canMessage;
    }

    public final void setCheckInTime(long checkInTime) {
        this.checkInTime = checkInTime;
    }

    public final void setBackgroundDenied(boolean backgroundDenied) {
        this.backgroundDenied = backgroundDenied;
    }

    public final void setExtras(Map<String, Object> map) {
        Intrinsics.checkNotNullParameter(map, "<set-?>");
        this.extras = map;
    }

    public final void setPartyId(long partyId) {
        this.partyId = partyId;
    }

    public final void setFirebaseTopics(String firebaseTopics) {
        this.firebaseTopics = firebaseTopics;
    }

    public final void setFilterType(String filterType) {
        Intrinsics.checkNotNullParameter(filterType, "<set-?>");
        this.filterType = filterType;
    }

    public final void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public final void setStatus(int status) {
        this.status = status;
    }
}
