/*
 * Wraps a date as a Date subclass whose toString shows ConfigUtils.formatTime output, or an empty
 * string when that returns null. DateParser builds such values from strings, one at a time or from
 * a list.
 */
package app.branding;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class DateValue
extends Date {
    public static final DateParser FACTORY = new DateParser(null);

    public DateValue(long time) {
        super(time);
    }

    @Override
    public String toString() {
        String string = ConfigUtils.formatTime(this);
        if (string != null) {
            return string;
        }
        return "";
    }

    public static final class DateParser {
        private DateParser() {
        }

        public DateParser(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Returns null when ConfigUtils.parseDate gives no date.
         */
        public final DateValue parse(String string) {
            Date date = ConfigUtils.parseDate(string);
            if (date == null) {
                return null;
            }
            return new DateValue(date.getTime());
        }

        /**
         * Null or empty input gives an empty list. Entries that fail to parse are dropped, so
         * ["bad", "good"] yields a single value, and the kept values stay in input order.
         */
        public final List parseList(List list) {
            if (list == null || list.isEmpty()) {
                return CollectionsKt.emptyList();
            }
            ArrayList arrayList = new ArrayList(list.size());
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                String string = (String)iterator.next();
                DateValue dateValue = parse(string);
                if (dateValue == null) continue;
                arrayList.add(dateValue);
            }
            return arrayList;
        }
    }

}
