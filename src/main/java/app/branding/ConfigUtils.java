package app.branding;

import android.content.res.ColorStateList;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Helpers for the branding and server data: dates, localized look-ups and JSON paths. */
public final class ConfigUtils {
    /** Marks "no value" in branding look-ups (a JSON null reads the same). */
    public static final Object NONE = JSONObject.NULL;

    /** The server's date format, used both ways. */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private ConfigUtils() {
    }

    /** Parses a date in the server's format; null when there is none or it does not parse. */
    public static Date parseDate(String text) {
        return parseDate(new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US), text);
    }

    public static Date parseDate(DateFormat format, String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Formats a date in the server's format; null for no date. */
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).format(date);
    }

    /** Formats the time of day for display; null for no date. */
    public static String formatTime(Date date) {
        if (date == null) {
            return null;
        }
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    /** Returns a plain copy of the date, so callers do not share a mutable Date. */
    public static Date copyDate(Date date) {
        return date == null ? null : new Date(date.getTime());
    }

    public static boolean isSameDate(Date first, Date second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.getTime() == second.getTime();
    }

    /**
     * Returns the value of the key in the object for the locale's language, else the key's plain
     * value, else {@link #NONE}.
     */
    public static Object findLocalized(Locale locale, JSONObject json, String key) {
        JSONObject localized = json.optJSONObject(locale.getLanguage());
        if (localized != null && localized.has(key)) {
            return localized.opt(key);
        }
        if (json.has(key)) {
            return json.opt(key);
        }
        return NONE;
    }

    /** Whether a looked-up text holds a value (not empty, not {@link #NONE}). */
    public static boolean hasValue(String value) {
        return value != null && value.length() > 0 && !NONE.toString().equals(value);
    }

    /** Returns the object at a dotted path such as "objectId.idSnapshot". */
    public static JSONObject getObjectAtPath(JSONObject json, String path) throws JSONException {
        JSONObject result = json;
        for (String name : path.split("\\.")) {
            result = result.getJSONObject(name);
        }
        return result;
    }

    public static Map<String, Object> parseJsonMap(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        Map<String, Object> map = new HashMap<>(json.length());
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return map;
    }

    public static ColorStateList colorStateList(int color) {
        return ColorStateList.valueOf(color);
    }

    public static String capitalize(String text) {
        if (text == null || text.length() == 0) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /** Joins the texts that are not empty with " - ". */
    public static String joinNonEmpty(String[] texts) {
        StringBuilder builder = new StringBuilder();
        for (String text : texts) {
            if (text == null || text.length() == 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(" - ");
            }
            builder.append(text);
        }
        return builder.toString();
    }

    public static boolean stringsEqual(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /** The client type the server is told about. */
    public static String clientType() {
        return "android";
    }
}
