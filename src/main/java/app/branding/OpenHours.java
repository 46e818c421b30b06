/*
 * Holds one weekday's opening hours as a main range and an optional second range, each parsed from
 * "HH:mm:ss.SSS" text. Each setter then moves its time onto the next date, counting today, whose
 * ISO weekday equals weekday. Weekday converts between Calendar and ISO day numbering, and every
 * setter relies on it to find that date. Because all four times land on the same date, isClosed
 * and hasSecondRange can compare them with plain equality. openCheck wraps isOpenNow so callers
 * can later ask whether the current moment falls in the second range.
 */
package app.branding;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.widgets.DatePickerEditText;

public final class OpenHours {
    /**
     * Shared converter used by the setters and isOpenNow; Weekday has no fields, so one instance
     * serves every OpenHours.
     */
    public static final Weekday companion = new Weekday(null);
    /**
     * Each invocation returns isOpenNow for this instance at the moment of the call.
     */
    private Function0 openCheck;
    private Date openTime;
    private Date closeTime;
    private Date secondOpenTime;
    private Date secondCloseTime;
    /**
     * ISO day, Monday = 1 through Sunday = 7. It must stay in that range because the setters loop
     * until toIsoDay of a Calendar day matches it, and toIsoDay never yields any other value for a
     * real day of week. Changing it later does not move dates that are already stored.
     */
    public int weekday;

    public static final class Weekday {
        public Weekday(DefaultConstructorMarker marker) {
            this();
        }

        /** Converts a Calendar day of week (Sunday = 1) to an ISO day (Monday = 1, Sunday = 7). */
        public final int toIsoDay(int day) {
            // Values outside 1..7 pass through unchanged; for example, Calendar.WEDNESDAY (4)
            // gives 3.
            switch (day) {
                case 1:
                    return 7;
                case 2:
                    return 1;
                case 3:
                    return 2;
                case 4:
                    return 3;
                case 5:
                    return 4;
                case 6:
                    return 5;
                case 7:
                    return 6;
                default:
                    return day;
            }
        }

        /** Converts an ISO day (Monday = 1, Sunday = 7) to a Calendar day of week (Sunday = 1). */
        public final int toCalendarDay(int day) {
            // Inverse of toIsoDay; for example, ISO 7 gives Calendar.SUNDAY (1), and out-of-range
            // values pass through.
            switch (day) {
                case 1:
                    return 2;
                case 2:
                    return 3;
                case 3:
                    return 4;
                case 4:
                    return 5;
                case 5:
                    return 6;
                case 6:
                    return 7;
                case 7:
                    return 1;
                default:
                    return day;
            }
        }

        private Weekday() {
        }
    }

    public OpenHours(String openTimeText, String closeTimeText, int weekday, String secondOpenTimeText, String secondCloseTimeText) throws ParseException {
        // The lambda reads the fields only when it is invoked, so creating it before they are set
        // is harmless.
        this.openCheck = () -> {
            return isOpenNow(this);
        };
        // Parses a time of day only; the parsed Date carries the epoch date, which the setters
        // then replace.
        DateFormat format = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        // This must be assigned before any setter runs, since each setter searches forward for the
        // date that matches this weekday.
        this.weekday = weekday;
        String openText = openTimeText;
        // A null main time becomes empty text, which DateFormat.parse rejects with ParseException,
        // so both main times are effectively required.
        if (openText == null) {
            openText = "";
        }
        setOpenTime(format.parse(openText));
        String closeText = closeTimeText;
        if (closeText == null) {
            closeText = "";
        }
        setCloseTime(format.parse(closeText));
        // Null or empty second-range text leaves that bound null. With both second bounds null,
        // hasSecondRange is false.
        if (secondOpenTimeText == null || secondOpenTimeText.length() == 0) {
            setSecondOpenTime(null);
        } else {
            setSecondOpenTime(format.parse(secondOpenTimeText));
        }
        if (secondCloseTimeText == null || secondCloseTimeText.length() == 0) {
            setSecondCloseTime(null);
        } else {
            setSecondCloseTime(format.parse(secondCloseTimeText));
        }
    }

    /** True when the day is not closed and the current time lies within the second range (up to one minute after its end). */
    private static final boolean isOpenNow(OpenHours hours) {
        Calendar now = new GregorianCalendar(Locale.US);
        companion.toIsoDay(now.get(Calendar.DAY_OF_WEEK));
        GregorianCalendar closeCalendar = new GregorianCalendar(Locale.US);
        Date secondClose = hours.secondCloseTime;
        // When there is no second close time, the bound falls back to
        // DatePickerEditText.dateHelper.truncateToDay of the current date.
        closeCalendar.setTime(secondClose == null ? DatePickerEditText.dateHelper.truncateToDay(new Date()) : secondClose);
        // Because before is strict, the extra minute keeps the closing minute counted as open. For
        // example, a close of 17:00 becomes 17:01, so 17:00:30 still qualifies.
        closeCalendar.add(Calendar.MINUTE, 1);
        GregorianCalendar openCalendar = new GregorianCalendar(Locale.US);
        Date secondOpen = hours.secondOpenTime;
        openCalendar.setTime(secondOpen == null ? DatePickerEditText.dateHelper.truncateToDay(new Date()) : secondOpen);
        // Both comparisons are strict, so the exact opening instant counts as closed. The stored
        // times lie on the next matching weekday from today, so a range set on a later day is
        // always after now and returns false.
        if (hours.isClosed() || !now.before(closeCalendar) || !now.after(openCalendar)) {
            return false;
        }
        return true;
    }

    public final Function0 getOpenCheck() {
        return this.openCheck;
    }

    public final Date getCloseTime() {
        return this.closeTime;
    }

    public final Date getOpenTime() {
        return this.openTime;
    }

    public final Date getSecondCloseTime() {
        return this.secondCloseTime;
    }

    public final Date getSecondOpenTime() {
        return this.secondOpenTime;
    }

    /** Formats the time as h:mm, leaving out the minutes on the full hour. */
    public final String formatHour(Date time) {
        String formatted = formatTime(time);
        // For example, 9:00 becomes "9" while 9:30 is returned as is.
        if (StringsKt.endsWith(formatted, ":00", false)) {
            return formatted.substring(0, formatted.length() - 3);
        }
        return formatted;
    }

    public final String formatTime(Date time) {
        // The h:mm pattern gives a 12-hour clock without AM/PM, so 13:05 and 1:05 both print as
        // "1:05". A new SimpleDateFormat is built on each call, so no formatter is shared.
        return new SimpleDateFormat("h:mm", Locale.US).format(time);
    }

    public final boolean hasSecondRange() {
        // Intrinsics.areEqual is a null-safe equals. Two null bounds or two equal bounds give
        // false; one null and one set give true.
        if (!Intrinsics.areEqual(this.secondOpenTime, this.secondCloseTime)) {
            return true;
        }
        return false;
    }

    public final boolean isClosed() {
        // Equal open and close instants mark the day closed, for example 00:00 to 00:00. Because
        // the setters put both times on the same date, equal times of day are enough.
        if (Intrinsics.areEqual(this.openTime, this.closeTime)) {
            return true;
        }
        return false;
    }

    public final void setCloseTime(Date value) {
        // calendar is the current moment and supplies today's date; calendar2 keeps the time of
        // day from value.
        Calendar calendar = new GregorianCalendar(Locale.US);
        Calendar calendar2 = new GregorianCalendar(Locale.US);
        calendar2.setTime(value);
        calendar2.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        calendar2.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        calendar2.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        // Steps forward one day at a time, at most six steps. With today Thursday (ISO 4) and
        // weekday 1, it moves through Friday, Saturday and Sunday and stops on Monday.
        while (companion.toIsoDay(calendar2.get(Calendar.DAY_OF_WEEK)) != this.weekday) {
            calendar2.add(Calendar.DAY_OF_MONTH, 1);
        }
        this.closeTime = calendar2.getTime();
    }

    /** Moves the time of day onto the next date (from today on) that falls on this weekday. */
    public final void setOpenTime(Date value) {
        // Same steps as setCloseTime, applied to the opening time.
        Calendar calendar = new GregorianCalendar(Locale.US);
        Calendar calendar2 = new GregorianCalendar(Locale.US);
        calendar2.setTime(value);
        calendar2.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        calendar2.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        calendar2.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        while (companion.toIsoDay(calendar2.get(Calendar.DAY_OF_WEEK)) != this.weekday) {
            calendar2.add(Calendar.DAY_OF_MONTH, 1);
        }
        this.openTime = calendar2.getTime();
    }

    public final void setSecondCloseTime(Date date) {
        // A null second bound is stored as is, unlike the main times, which always get a date.
        if (date == null) {
            this.secondCloseTime = null;
            return;
        }
        Calendar calendar = new GregorianCalendar(Locale.US);
        Calendar calendar2 = new GregorianCalendar(Locale.US);
        calendar2.setTime(date);
        calendar2.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        calendar2.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        calendar2.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        while (companion.toIsoDay(calendar2.get(Calendar.DAY_OF_WEEK)) != this.weekday) {
            calendar2.add(Calendar.DAY_OF_MONTH, 1);
        }
        this.secondCloseTime = calendar2.getTime();
    }

    public final void setSecondOpenTime(Date date) {
        // As in setSecondCloseTime, null clears the bound without any date search.
        if (date == null) {
            this.secondOpenTime = null;
            return;
        }
        Calendar calendar = new GregorianCalendar(Locale.US);
        Calendar calendar2 = new GregorianCalendar(Locale.US);
        calendar2.setTime(date);
        calendar2.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        calendar2.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        calendar2.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        while (companion.toIsoDay(calendar2.get(Calendar.DAY_OF_WEEK)) != this.weekday) {
            calendar2.add(Calendar.DAY_OF_MONTH, 1);
        }
        this.secondOpenTime = calendar2.getTime();
    }
}
