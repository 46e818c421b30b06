/*
 * Models one store location: its address parts, opening hours per ISO weekday, wait-time figures,
 * product and employee lists, per-employee wait times, translated texts and check-in form fields.
 * Fresh server data is merged in through updateFrom, which copies most fields and notifies the
 * wait time listeners. Products, employees and employee wait times arrive instead through their
 * own setters. Each of those setters records an uptime timestamp and notifies its listener list
 * only when the content differs. Form fields are parsed lazily from raw JSON and cached until the
 * next merge.
 */
package app.branding;

import observable.ChangeListener;
import observable.Mergeable;
import observable.ObservableList;

import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import androidx.collection.LongSparseArray;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store implements Mergeable {
    public static final Companion Companion = new Companion(null);
    /**
     * Cap used by getWaitTimeText; larger waits are shown as this value followed by a plus sign.
     */
    private int maxWait;
    private int queueLength;
    private String proximity;
    private int lowWait;
    private int highWait;
    private int waitBucket;
    private int maxEstimate;
    private int waitLevel;
    private boolean disabled;
    private boolean locked;
    private boolean hidden;
    private boolean useCustomFields;
    /**
     * Cache filled by getFormFields and cleared by update; null means the fields are not parsed
     * yet.
     */
    private List formFields;
    private JSONObject translations;
    /**
     * These are SystemClock.uptimeMillis stamps, counting milliseconds since boot. They compare
     * only with other uptime values, not with wall-clock dates.
     */
    private long productsUpdatedAt;
    private long employeesUpdatedAt;
    private long employeeWaitTimesUpdatedAt;
    private long waitTimeUpdatedAt;
    private LatLng location;
    private String brandName;
    private String name;
    private String number;
    private String street;
    private String street2;
    private String city;
    private String state;
    private String zipCode;
    private String phone;
    private String fax;
    private boolean hasDetails;
    private boolean hasDate;
    private boolean published;
    private boolean acceptsWalkIns;
    private boolean acceptsOnline;
    private boolean reservable;
    private boolean temporarilyClosed;
    private boolean visible;
    /**
     * Replaced during update only when the incoming store has hasDate set.
     */
    private Date date;
    private long id;
    /**
     * A negative value means no wait time is known; getWaitTimeText shows it as N/A.
     */
    private int waitTime;
    /**
     * Keyed by ISO day, Monday = 1 to Sunday = 7; getHoursForCalendarDay converts Calendar days to
     * these keys.
     */
    private SparseArray hours = new SparseArray<>();
    /**
     * Updated in place through replaceWith, so this object and the views returned by getProducts
     * stay current.
     */
    private final ObservableList products = new ObservableList(0);
    private final ObservableList employees = new ObservableList(0);
    /**
     * Maps employee id to wait time. setEmployeeWaitTimes swaps the whole map rather than editing
     * entries.
     */
    private LongSparseArray employeeWaitTimes = new LongSparseArray();
    private JSONArray rawFormFields = new JSONArray();
    /**
     * These lists are plain ArrayLists iterated directly. A listener must not add or remove
     * listeners inside onChanged, or the loop throws ConcurrentModificationException.
     */
    private final List productListeners = new ArrayList<>(1);
    private final List employeeListeners = new ArrayList<>(1);
    private final List employeeWaitTimeListeners = new ArrayList<>(1);
    private final List waitTimeListeners = new ArrayList<>(1);

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    /**
     * Bit 0 of mask marks withProximity as not given, in which case it defaults to true; with mask
     * 1, the passed value is ignored.
     */
    public static String formatAddress$default(Store store, boolean withProximity, int mask, Object marker) {
        if ((mask & 1) != 0) {
            withProximity = true;
        }
        return store.formatAddress(withProximity);
    }

    private final List defaultFormFields(String category) {
        // One exact category string selects the contact field set. Every other category, including
        // null, gets the queue field set.
        if (Intrinsics.areEqual(category, "Gamma-Dynacare")) {
            return FormField.factory.loadContactFields();
        }
        return FormField.factory.loadQueueFields();
    }

    public final LatLng getLocation() {
        return this.location;
    }

    public final void setWaitLevel(int waitLevel) {
        this.waitLevel = waitLevel;
    }

    public final int getWaitLevel() {
        return this.waitLevel;
    }

    public final void setMaxWait(int maxWait) {
        this.maxWait = maxWait;
    }

    public final int getMaxEstimate() {
        return this.maxEstimate;
    }

    public final void setMaxEstimate(int maxEstimate) {
        this.maxEstimate = maxEstimate;
    }

    public final int getLowWait() {
        return this.lowWait;
    }

    public final void setLowWait(int lowWait) {
        this.lowWait = lowWait;
    }

    public final int getHighWait() {
        return this.highWait;
    }

    public final void setHighWait(int highWait) {
        this.highWait = highWait;
    }

    public final int getWaitBucket() {
        return this.waitBucket;
    }

    public final void setWaitBucket(int waitBucket) {
        this.waitBucket = waitBucket;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final Date getDate() {
        return ConfigUtils.copyDate(this.date);
    }

    public final void setDate(Date date) {
        this.date = ConfigUtils.copyDate(date);
    }

    public final String getPhone() {
        return this.phone;
    }

    public final void setPhone(String phone) {
        this.phone = phone;
    }

    public final List<Product> getProducts() {
        // This is a read-only view, not a copy, so later replaceWith calls show through it.
        return Collections.unmodifiableList(this.products);
    }

    public final void setProducts(List products) {
        // The timestamp is taken even when the content turns out unchanged, so it marks the last
        // call rather than the last change.
        this.productsUpdatedAt = SystemClock.uptimeMillis();
        if (this.products.replaceWith(products)) {
            for (ChangeListener changeListener : (List<ChangeListener>) this.productListeners) {
                changeListener.onChanged();
            }
        }
    }

    public final boolean isLocked() {
        return this.locked;
    }

    public final void setProximity(String proximity) {
        // Read only by formatAddress and getField; update leaves it as it is.
        this.proximity = proximity;
    }

    public final boolean isHidden() {
        return this.hidden;
    }

    public final void setRawFormFields(JSONArray rawFormFields) {
        // Does not clear the formFields cache, so a list that is already parsed stays in use until
        // update runs.
        this.rawFormFields = rawFormFields;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final int getQueueLength() {
        return this.queueLength;
    }

    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** The store's id on the server (its objectId.idSnapshot.id). */
    public final long getId() {
        return this.id;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean getUseCustomFields() {
        return this.useCustomFields;
    }

    public final void setState(String state) {
        this.state = state;
    }

    public final int getWaitTime() {
        return this.waitTime;
    }

    public final String getWaitTimeText() {
        // The cap is checked first. With maxWait 60, a wait of 95 gives "60+", 30 gives "30", and
        // -1 gives "N/A". maxWait starts at 0, so until it is set any positive wait shows "0+".
        int waitTime = this.waitTime;
        int maxWait = this.maxWait;
        if (waitTime > maxWait) {
            return maxWait + "+";
        }
        if (waitTime >= 0) {
            return "" + waitTime;
        }
        return "N/A";
    }

    public final void setQueueLength(int queueLength) {
        this.queueLength = queueLength;
    }

    public final boolean hasAllEmployeeWaitTimes() {
        // Compares counts only, not which employees have entries.
        return this.employeeWaitTimes.size() >= this.employees.size();
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final boolean hasEmployees() {
        return this.employees.size() > 0;
    }

    public final void setNumber(String number) {
        this.number = number;
    }

    public final boolean hasProducts() {
        return this.products.size() > 0;
    }

    public final void setUseCustomFields(boolean useCustomFields) {
        // Like setRawFormFields, this leaves an already cached formFields list in place.
        this.useCustomFields = useCustomFields;
    }

    public final boolean getHasDate() {
        return this.hasDate;
    }

    public final void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
        // Unlike update, this notifies no wait time listener.
        this.waitTimeUpdatedAt = SystemClock.uptimeMillis();
    }

    public final boolean isAcceptsWalkIns() {
        return this.acceptsWalkIns;
    }

    public final void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public final boolean isReservable() {
        return this.reservable;
    }

    /**
     * Copies the values of another store into this one. Wait time listeners are notified
     * when the wait time or, if the other store carries a date, the date changed.
     */
    public boolean update(Store newValue) {
        boolean changed;
        // changed tracks only the wait time and the date, which are what the return value and the
        // wait time listeners report; the other copied fields never set it.
        if (this.waitTime != newValue.getWaitTime()) {
            changed = true;
        } else {
            changed = false;
        }
        this.waitTime = newValue.getWaitTime();
        // Without a date in the incoming store, the current date is kept, and only the wait time
        // can mark the merge as changed.
        if (newValue.hasDate) {
            Date newDate = newValue.getDate();
            if (!changed) {
                Date oldDate = this.date;
                // This counts as changed when exactly one of the dates is null, or when both are
                // set and unequal; for example, old null and new set gives true.
                changed = newDate != oldDate && (newDate == null || !Intrinsics.areEqual(newDate, oldDate));
            }
            this.date = newDate;
        }
        if (changed) {
            // Listeners run before the remaining fields are copied, so during onChanged the
            // address, hours and other fields still hold their old values.
            for (ChangeListener changeListener : (List<ChangeListener>) this.waitTimeListeners) {
                changeListener.onChanged();
            }
        }
        // The fields below are copied whether or not anything changed. id, proximity, products,
        // employees, employee wait times, listeners and update timestamps are left untouched.
        this.location = newValue.location;
        this.brandName = newValue.brandName;
        this.name = newValue.name;
        this.number = newValue.number;
        this.street = newValue.street;
        this.street2 = newValue.street2;
        this.city = newValue.city;
        this.state = newValue.state;
        this.zipCode = newValue.zipCode;
        this.phone = newValue.phone;
        this.fax = newValue.fax;
        // The SparseArray and the JSON values are shared by reference with newValue.
        this.hours = newValue.hours;
        this.hasDetails = newValue.hasDetails;
        this.hasDate = newValue.hasDate;
        this.published = newValue.published;
        this.acceptsWalkIns = newValue.acceptsWalkIns;
        this.acceptsOnline = newValue.acceptsOnline;
        this.reservable = newValue.reservable;
        this.temporarilyClosed = newValue.temporarilyClosed;
        this.visible = newValue.visible;
        this.useCustomFields = newValue.useCustomFields;
        this.rawFormFields = newValue.rawFormFields;
        // Cleared so that the next getFormFields call parses the new rawFormFields.
        this.formFields = null;
        this.translations = newValue.translations;
        this.waitBucket = newValue.waitBucket;
        this.maxEstimate = newValue.maxEstimate;
        this.maxWait = newValue.maxWait;
        this.lowWait = newValue.lowWait;
        this.highWait = newValue.highWait;
        this.queueLength = newValue.queueLength;
        this.waitLevel = newValue.waitLevel;
        this.disabled = newValue.disabled;
        this.locked = newValue.locked;
        this.hidden = newValue.hidden;
        return changed;
    }

    public final boolean isAcceptsOnline() {
        return this.acceptsOnline;
    }

    public final Object getField(String key) {
        // Only these eleven keys are recognized and any other key returns null. A null key throws
        // NullPointerException from the string switch.
        switch (key) {
            case "street2":
                return this.street2;
            case "number":
                return this.number;
            case "street":
                return this.street;
            case "brandName":
                return this.brandName;
            case "proximity":
                return this.proximity;
            case "zipCode":
                return this.zipCode;
            case "fax":
                return this.fax;
            case "city":
                return this.city;
            case "name":
                return this.name;
            case "phone":
                return this.phone;
            case "state":
                return this.state;
            default:
                break;
        }
        return null;
    }

    public final boolean isTemporarilyClosed() {
        return this.temporarilyClosed;
    }

    public final boolean getHasDetails() {
        return this.hasDetails;
    }

    public final void addEmployeeWaitTimeListener(ChangeListener listener) {
        this.employeeWaitTimeListeners.add(listener);
    }

    public final boolean isPublished() {
        return this.published;
    }

    public final void addEmployeeListener(ChangeListener listener) {
        this.employeeListeners.add(listener);
    }

    public final String getFullAddress() {
        // Null parts are rendered as the text "null" by string concatenation. Unlike
        // formatAddress, this includes no street2, no proximity and no line breaks.
        return this.street + ", " + this.city + ", " + this.state + " " + this.zipCode;
    }

    @Override
    public boolean updateFrom(Object other) {
        // Mergeable entry point; passing anything but a Store throws ClassCastException.
        return update((Store) other);
    }

    public final String formatAddress(boolean withProximity) {
        StringBuilder sb = new StringBuilder();
        String proximity = this.proximity;
        String street2 = this.street2;
        // With proximity P, street S, no street2, city C, state ST and zip Z, the result is
        // "(P)\nS\nC, ST Z". An empty proximity, or withProximity false, drops the first line.
        if (withProximity && proximity != null && proximity.length() > 0) {
            sb.append('(');
            sb.append(proximity);
            sb.append(")\n");
        }
        sb.append(this.street);
        if (street2 != null && street2.length() > 0) {
            sb.append('\n');
            sb.append(street2);
        }
        sb.append('\n');
        sb.append(this.city);
        sb.append(", ");
        sb.append(this.state);
        sb.append(' ');
        sb.append(this.zipCode);
        return sb.toString();
    }

    public final void addProductListener(ChangeListener listener) {
        this.productListeners.add(listener);
    }

    public final void addWaitTimeListener(ChangeListener listener) {
        this.waitTimeListeners.add(listener);
    }

    public final void removeEmployeeWaitTimeListener(ChangeListener listener) {
        this.employeeWaitTimeListeners.remove(listener);
    }

    public final String getTodayHoursText() {
        String text = ConfigUtils.formatTime(getTodayCloseTime());
        // Falls back to an empty string when ConfigUtils.formatTime returns null.
        return text == null ? "" : text;
    }

    public final void removeEmployeeListener(ChangeListener listener) {
        this.employeeListeners.remove(listener);
    }

    public final Date getTodayCloseTime() {
        // Today's day comes from the default Calendar. SparseArray.get returns null when no hours
        // are stored for that day, and getCloseTime would then throw NullPointerException.
        return getHoursForCalendarDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)).getCloseTime();
    }

    public final void removeProductListener(ChangeListener listener) {
        this.productListeners.remove(listener);
    }

    public final String getEmergencyMessage() {
        return localize("emergency");
    }

    public final void removeWaitTimeListener(ChangeListener listener) {
        this.waitTimeListeners.remove(listener);
    }

    public final String getHoursFooter() {
        return localize("hoursFooter");
    }

    public final void setStreet(String street) {
        this.street = street;
    }

    public final String getMapIconCheckInColor() {
        return localize("mapIconCheckInColor");
    }

    public final void setStreet2(String street2) {
        this.street2 = street2;
    }

    public final String getMapIconCheckInText() {
        return localize("mapIconCheckInText");
    }

    public final void setHasDate(boolean hasDate) {
        this.hasDate = hasDate;
    }

    public final String getMessage() {
        return localize("message");
    }

    public final void setAcceptsWalkIns(boolean acceptsWalkIns) {
        this.acceptsWalkIns = acceptsWalkIns;
    }

    /** Returns the translation of the given key for the default locale, or null if there is none. */
    public final String localize(String key) {
        if (this.translations != null) {
            // Locale.getDefault is read on each call, so a locale change takes effect on the next
            // lookup.
            Locale locale = Locale.getDefault();
            String value = ConfigUtils.findLocalized(locale, this.translations, key).toString();
            if (ConfigUtils.hasValue(value)) {
                return value.toString();
            }
        }
        return null;
    }

    public final void setTranslations(JSONObject translations) {
        this.translations = translations;
    }

    public final String getBrandName() {
        return this.brandName;
    }

    public final void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public final String getCity() {
        return this.city;
    }

    public final void setReservable(boolean reservable) {
        this.reservable = reservable;
    }

    public final void setAcceptsOnline(boolean acceptsOnline) {
        this.acceptsOnline = acceptsOnline;
    }

    /** Returns the wait time of the given employee; a negative id means the store's own wait time. */
    public final int getEmployeeWaitTime(long employeeId) {
        // For example, id -1 returns getWaitTime(), an id with no entry returns -1, and a stored
        // entry of 15 returns 15.
        if (employeeId < 0L) {
            return getWaitTime();
        }
        Integer waitTime = (Integer) this.employeeWaitTimes.get(employeeId);
        if (waitTime != null) {
            return waitTime;
        }
        return -1;
    }

    public final void setTemporarilyClosed(boolean temporarilyClosed) {
        this.temporarilyClosed = temporarilyClosed;
    }

    public final List<Booking> getEmployees() {
        return Collections.unmodifiableList(this.employees);
    }

    public final void setHasDetails(boolean hasDetails) {
        this.hasDetails = hasDetails;
    }

    public final String getFax() {
        return this.fax;
    }

    public final void setCity(String city) {
        this.city = city;
    }

    public final List getFormFields(String category) {
        // The list is cached after the first call, so the category matters only on the first call
        // after construction or update. Later calls with another category get the same list.
        if (this.formFields == null) {
            List list;
            if (this.useCustomFields) {
                try {
                    list = FormField.factory.parseFields(this.rawFormFields);
                } catch (JSONException e) {
                    Log.w("FormField", "error parsing custom fields", e);
                    list = defaultFormFields(category);
                }
            } else {
                list = defaultFormFields(category);
            }
            this.formFields = list;
        }
        return this.formFields;
    }

    public final void setPublished(boolean published) {
        this.published = published;
    }

    /** Maps a Calendar day of week (Sunday = 1) to the hours stored by ISO day (Monday = 1, Sunday = 7). */
    public final OpenHours getHoursForCalendarDay(int calendarDay) {
        // For example, Calendar.SUNDAY (1) becomes 0 and then ISO 7, while Calendar.MONDAY (2)
        // becomes ISO 1.
        int day = calendarDay - 1;
        return getHours(day == 0 ? 7 : day);
    }

    public final void setEmployeeWaitTimes(LongSparseArray empWaitTimes) {
        // Stamped on every call, whether or not anything changed.
        this.employeeWaitTimesUpdatedAt = SystemClock.uptimeMillis();
        LongSparseArray current = this.employeeWaitTimes;
        boolean changed = false;
        if (current.size() != empWaitTimes.size()) {
            changed = true;
        }
        // Runs only when the sizes match and stops at the first difference. A new key missing from
        // the current map, or a different value for a key, counts as a change. With equal sizes
        // and every new key present with the same value, both maps hold the same entries.
        for (int index = empWaitTimes.size() - 1; index >= 0 && !changed; index--) {
            Integer waitTime = (Integer) current.get(empWaitTimes.keyAt(index));
            if (waitTime == null || waitTime.intValue() != ((Number) empWaitTimes.valueAt(index)).intValue()) {
                changed = true;
            }
        }
        if (changed) {
            // When nothing changed, the passed map is dropped and the current instance kept, so
            // listeners fire only on a real difference.
            this.employeeWaitTimes = empWaitTimes;
            for (ChangeListener changeListener : (List<ChangeListener>) this.employeeWaitTimeListeners) {
                changeListener.onChanged();
            }
        }
    }

    public final OpenHours getHours(int day) {
        // day is an ISO day; SparseArray.get returns null for a day with no entry.
        return (OpenHours) this.hours.get(day);
    }

    public final void setEmployees(List employees) {
        this.employeesUpdatedAt = SystemClock.uptimeMillis();
        // Same rule as setProducts: the timestamp is always taken, and listeners are notified only
        // when replaceWith reports a change.
        if (this.employees.replaceWith(employees)) {
            for (ChangeListener changeListener : (List<ChangeListener>) this.employeeListeners) {
                changeListener.onChanged();
            }
        }
    }

    public final boolean isDisabled() {
        return this.disabled;
    }

    public final void setFax(String fax) {
        this.fax = fax;
    }

    public final long getEmployeeWaitTimesUpdatedAt() {
        return this.employeeWaitTimesUpdatedAt;
    }

    public final void setHours(SparseArray hours) {
        // Stored by reference, so later changes to the passed array show through getHours.
        this.hours = hours;
    }

    public final long getEmployeesUpdatedAt() {
        return this.employeesUpdatedAt;
    }

    public final void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public final long getProductsUpdatedAt() {
        return this.productsUpdatedAt;
    }

    public final void setLocation(LatLng location) {
        this.location = location;
    }
}
