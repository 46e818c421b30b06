/*
 * Describes one input field of a form and builds the lists of fields that screens use: fixed
 * contact and queue field sets, or fields parsed from a JSON array. Each field keeps its base
 * label and placeholder plus an optional typeInfo string. When typeInfo holds a JSON object, its
 * per-locale labels, hints, option lists and flags are read on demand, and localized strings are
 * cached per locale. Factory builds the fixed lists once, keeps them in static fields and returns
 * them on later calls. The DisplayType and InputType lookups turn wire codes into enum constants,
 * and unknown input falls back to a default constant.
 */
package app.branding;

import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.content.Context;

import com.talratia.NCIApp;
import com.talratia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FormField {

    /**
     * Static, so every caller shares one list; it stays null until the first loadContactFields or
     * setContactFields call.
     */
    private static List contactFields;
    /**
     * Static list shared in the same way; loadQueueFields fills it only while it is null.
     */
    private static List queueFields;
    public static final Factory factory = new Factory(null);
    private final DisplayType displayType;
    private final String label;
    private final Integer maxLength;
    private final String maxValue;
    private final Integer minLength;
    private final String minValue;
    private final String name;
    private final String placeholder;
    private final boolean required;
    private final InputType type;
    /**
     * Either null, plain text, or a JSON object string; only text starting with "{" is ever parsed
     * as JSON.
     */
    private final String typeInfo;
    /**
     * Keyed by Locale.toString(), for example "fr_FR". Each value is a map from a JSON key to
     * either the resolved string or the NONE sentinel.
     */
    private final Map localeCache;

    public FormField(DisplayType displayType, String label, Integer maxLength, String maxValue, Integer minLength, String minValue, String name, String placeholder, boolean required, InputType type, String typeInfo) {
        Intrinsics.checkNotNullParameter(displayType, "displayType");
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(type, "type");
        this.displayType = displayType;
        this.label = label;
        this.maxLength = maxLength;
        this.maxValue = maxValue;
        this.minLength = minLength;
        this.minValue = minValue;
        this.name = name;
        this.placeholder = placeholder;
        this.required = required;
        this.type = type;
        this.typeInfo = typeInfo;
        this.localeCache = new HashMap();
    }

    public static final List getContactFields() {
        return contactFields;
    }

    public static final List getQueueFields() {
        return queueFields;
    }

    public static final void setContactFields(List list) {
        contactFields = list;
    }

    public static final void setQueueFields(List list) {
        queueFields = list;
    }

    /**
     * Gives ConfigUtils.NONE when typeInfo is not a parseable JSON object, so callers can tell "no
     * data" apart from a real value. Otherwise the lookup for the current default locale is left
     * to ConfigUtils.findLocalized.
     */
    private final Object readJsonValue(String key) {
        JSONObject extras = parseExtras();
        if (extras == null) {
            return ConfigUtils.NONE;
        }
        Locale locale = Locale.getDefault();
        Intrinsics.checkNotNullExpressionValue(locale, "getDefault(...)");
        return ConfigUtils.findLocalized(locale, extras, key);
    }

    /**
     * Creates and stores an empty map the first time a locale is seen. Later calls for the same
     * locale string then reuse the same inner map, so results stay cached after a locale switch
     * and back.
     */
    private final Map localeCache(Locale locale) {
        Map map = (Map) this.localeCache.get(locale.toString());
        if (map != null) {
            return map;
        }
        HashMap cache = new HashMap();
        this.localeCache.put(locale.toString(), cache);
        return cache;
    }

    // Values are cached per locale; the NONE sentinel marks a key without a translation.
    private final String localizedString(String key, String fallback) {
        Locale locale = Locale.getDefault();
        Intrinsics.checkNotNull(locale);
        Map cache = localeCache(locale);
        Object value = cache.get(key);
        // A NONE result is cached too, so a key with no translation is not looked up again for
        // that locale.
        if (value == null) {
            value = readJsonValue(key);
            cache.put(key, value);
        }
        return value == ConfigUtils.NONE ? fallback : (String) value;
    }

    /**
     * Always returns a new, mutable ArrayList, even when there is no JSON or no array under the
     * key; callers such as getSelectOptions rely on being able to insert into it.
     */
    private final List readStringList(String key) {
        JSONArray array;
        JSONObject extras = parseExtras();
        if (extras != null && (array = extras.optJSONArray(key)) != null) {
            ArrayList list = new ArrayList(array.length());
            int length = array.length();
            for (int i = 0; i < length; i++) {
                String item = array.optString(i);
                if (item == null) {
                    return new ArrayList();
                }
                list.add(item);
            }
            return list;
        }
        return new ArrayList();
    }

    /**
     * Parses typeInfo again on every call, and only localizedString caches what it reads.
     * Malformed JSON is swallowed and treated the same as having no extras.
     */
    private final JSONObject parseExtras() {
        JSONObject extras = null;
        String info = this.typeInfo;
        if (info != null && StringsKt.startsWith(info, "{", false)) {
            try {
                extras = new JSONObject(this.typeInfo);
            } catch (JSONException ignored) {
            }
        }
        return extras;
    }

    /**
     * Reads the list under key "c", or an empty list.
     */
    public final List getOptions() {
        return readStringList("c");
    }

    public final DisplayType getDisplayType() {
        return this.displayType;
    }

    public final String getLabel() {
        // Falls back to the constructor label when the locale has no "l" entry.
        return localizedString("l", this.label);
    }

    public final Integer getMaxLength() {
        return this.maxLength;
    }

    public final String getMaxValue() {
        return this.maxValue;
    }

    public final String getHint() {
        // Has no fallback, so it returns null when typeInfo has no "m" entry for the current
        // locale.
        return localizedString("m", null);
    }

    public final Integer getMinLength() {
        return this.minLength;
    }

    public final String getMinValue() {
        return this.minValue;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Puts an empty first entry before the "o" list, so ["a","b"] becomes ["", "a", "b"] and a
     * field with no options still yields [""].
     */
    public final List getSelectOptions() {
        List options = readStringList("o");
        options.add(0, "");
        return options;
    }

    /**
     * Falls back to the constructor placeholder, which may itself be null.
     */
    public final String getPlaceholder() {
        return localizedString("h", this.placeholder);
    }

    public final InputType getType() {
        return this.type;
    }

    /**
     * Gives null when typeInfo is not a JSON object, and the optString result for "k" otherwise.
     */
    public final String getExtraInfo() {
        JSONObject extras = parseExtras();
        if (extras != null) {
            return extras.optString("k");
        }
        return null;
    }

    public final boolean isRequired() {
        return this.required;
    }

    /**
     * False unless typeInfo is a JSON object with a true "small" flag.
     */
    public final boolean isSmall() {
        JSONObject extras = parseExtras();
        return extras != null && extras.optBoolean("small");
    }

    /**
     * Compares the field name with "numberOfCustomers", the name of the party-size field in the
     * queue list.
     */
    public final boolean isNotCustomerCount() {
        return !Intrinsics.areEqual(this.name, "numberOfCustomers");
    }

    public static final class Factory {

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Expects the field's attributes under a nested "formField" object, while displayType and
         * name sit on the outer object. A missing formField, displayType, name or type throws
         * JSONException. Unknown displayType codes become FULL and unknown type strings become
         * TEXT.
         */
        private final FormField parseField(JSONObject json) throws JSONException {
            JSONObject fieldJson = json.getJSONObject("formField");
            // -1 is the marker for "absent" and is turned into null below, so a real -1 in the
            // JSON also becomes null.
            int maxLength = fieldJson.optInt("maxLength", -1);
            int minLength = fieldJson.optInt("minLength", -1);
            String maxValue = fieldJson.optString("maxValue");
            String minValue = fieldJson.optString("minValue");
            DisplayType displayType = DisplayType.lookup.fromCode(json.getInt("displayType"));
            String label = fieldJson.optString("label");
            Intrinsics.checkNotNullExpressionValue(label, "optString(...)");
            String name = json.getString("name");
            Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
            String placeholder = fieldJson.optString("placeholder");
            boolean required = fieldJson.optBoolean("required");
            InputType.Lookup lookup = InputType.lookup;
            String typeName = fieldJson.getString("type");
            Intrinsics.checkNotNullExpressionValue(typeName, "getString(...)");
            InputType type = lookup.fromValue(typeName);
            String typeInfo = fieldJson.optString("typeInfo");
            Integer maxLengthValue = maxLength == -1 ? null : Integer.valueOf(maxLength);
            // The literal string "null" is treated as no bound, so {"maxValue":"null"} gives a
            // null maxValue.
            String maxValueOrNull = Intrinsics.areEqual(maxValue, "null") ? null : maxValue;
            Integer minLengthValue = minLength == -1 ? null : Integer.valueOf(minLength);
            String minValueOrNull = Intrinsics.areEqual(minValue, "null") ? null : minValue;
            return new FormField(displayType, label, maxLengthValue, maxValueOrNull, minLengthValue, minValueOrNull, name, placeholder, required, type, typeInfo);
        }

        /**
         * Builds a full-width name field (1 to 35 characters, required) and a phone field (7 to 10
         * characters, optional). Labels and hints come from app resources, and French and Spanish
         * overrides are stored in typeInfo.
         */
        public final List loadContactFields() {
            if (FormField.getContactFields() == null) {
                Context context = NCIApp.Companion.get();
                DisplayType displayType = DisplayType.FULL;
                String nameLabel = context.getString(R.string.label_name);
                Intrinsics.checkNotNullExpressionValue(nameLabel, "getString(...)");
                FormField nameField = new FormField(displayType, nameLabel, 35, null, 1, null, "name", context.getString(R.string.hint_full_name), true, InputType.NAME, "{\"fr\":{\"h\":\"Prénom, Nom de famille\",\"l\":\"Nom\"},\"es\":{\"h\":\"Nombre, Apellido\",\"l\":\"Nombre\"}}");
                String phoneLabel = context.getString(R.string.label_phone);
                Intrinsics.checkNotNullExpressionValue(phoneLabel, "getString(...)");
                FormField.setContactFields(CollectionsKt.listOf(new FormField[]{nameField, new FormField(displayType, phoneLabel, 10, null, 7, null, "phone", "(###) ###-####", false, InputType.PHONE, "{\"fr\":{\"l\":\"Téléphone\"},\"es\":{\"l\":\"Teléfono\"}}")}));
            }
            return FormField.getContactFields();
        }

        /**
         * Sorts by each item's displayOrder through the TreeMap, so orders 3, 1, 2 come back as 1,
         * 2, 3. Two items with the same displayOrder keep only the later one.
         */
        public final List parseFields(JSONArray array) throws JSONException {
            Intrinsics.checkNotNullParameter(array, "array");
            TreeMap ordered = new TreeMap();
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = array.getJSONObject(i);
                Integer displayOrder = Integer.valueOf(item.getInt("displayOrder"));
                Intrinsics.checkNotNull(item);
                ordered.put(displayOrder, parseField(item));
            }
            return new ArrayList(ordered.values());
        }

        /**
         * Builds an intro label, a first name and last initial pair of half-width fields, a
         * party-size number, and a last-four-phone-digits field. Unlike parseField, the label row
         * passes -1 straight through as its min and max length instead of null.
         */
        public final List loadQueueFields() {
            if (FormField.getQueueFields() != null) {
                return FormField.getQueueFields();
            }
            Context context = NCIApp.Companion.get();
            DisplayType displayType = DisplayType.FULL;
            String introText = context.getString(R.string.queue_intro);
            Intrinsics.checkNotNullExpressionValue(introText, "getString(...)");
            FormField[] fields = new FormField[5];
            fields[0] = new FormField(displayType, introText, -1, null, -1, null, "label", null, false, InputType.LABEL, "{\"fr\":{\"l\":\"Votre nom sera ajouté à la liste d'attente et à l'écran de l'accueil pour le point de service que vous avez sélectionné.\"},\"es\":{\"l\":\"Su nombre se añadirá a la lista de espera y a nuestro monitor de recepción para la clínica que seleccionó.\"}}");
            DisplayType halfDisplay = DisplayType.HALF;
            String firstNameLabel = context.getString(R.string.label_first_name);
            Intrinsics.checkNotNullExpressionValue(firstNameLabel, "getString(...)");
            Integer nameMaxLength = 35;
            Integer minLengthOne = 1;
            fields[1] = new FormField(halfDisplay, firstNameLabel, nameMaxLength, null, minLengthOne, null, "name", null, true, InputType.NAME, "{\"fr\":{\"l\":\"Prénom\"},\"es\":{\"l\":\"Nombre\"}}");
            String lastInitialLabel = context.getString(R.string.label_last_initial);
            Intrinsics.checkNotNullExpressionValue(lastInitialLabel, "getString(...)");
            fields[2] = new FormField(halfDisplay, lastInitialLabel, 1, null, minLengthOne, null, "lastName", null, true, InputType.NAME, "{\"fr\":{\"l\":\"Initiale du nom de famille\"},\"es\":{\"l\":\"Inicial de Apellido\"}}");
            String partySizeLabel = context.getString(R.string.label_party_size);
            Intrinsics.checkNotNullExpressionValue(partySizeLabel, "getString(...)");
            Integer partySizeMinLength = 1;
            // A one-character number bounded by the strings "1" and "5", so party sizes run from 1
            // to 5.
            fields[3] = new FormField(halfDisplay, partySizeLabel, 1, "5", partySizeMinLength, "1", "numberOfCustomers", null, false, InputType.NUMBER, "{\"fr\":{\"l\":\"# Clients\"}, \"es\":{\"l\":\"# Invitados\"}}");
            String phoneDigitsLabel = context.getString(R.string.label_phone_last4);
            Intrinsics.checkNotNullExpressionValue(phoneDigitsLabel, "getString(...)");
            // BREAK_HALF plus exactly 4 digits, with "####" as the placeholder.
            fields[4] = new FormField(DisplayType.BREAK_HALF, phoneDigitsLabel, 4, null, 4, null, "phone", "####", false, InputType.DIGITS, "{\"fr\":{\"l\":\"Téléphone (derniers 4 chiffres)\"},\"es\":{\"l\":\"Teléfono (últimos 4 dígitos)\"}}");
            FormField.setQueueFields(CollectionsKt.listOf(fields));
            return FormField.getQueueFields();
        }

        private Factory() {
        }
    }

    /**
     * The code sent on the wire is held separately from the ordinal, though the two are equal for
     * every constant here.
     */
    public enum DisplayType {
        FULL(0),
        HALF(1),
        JOIN_RIGHT(2),
        JOIN_LEFT(3),
        BREAK_HALF(4);
        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
        public static final Lookup lookup = new Lookup(null);

        private final int code;

        DisplayType(int code) {
            this.code = code;
        }

        public static final int getCode(DisplayType displayType) {
            return displayType.code;
        }

        public static final class Lookup {

            public Lookup(DefaultConstructorMarker marker) {
                this();
            }

            /**
             * Linear search over all constants; any code from 0 to 4 matches, and any other code
             * gives FULL.
             */
            public final DisplayType fromCode(int code) {
                for (DisplayType displayType : DisplayType.values()) {
                    if (DisplayType.getCode(displayType) == code) {
                        return displayType;
                    }
                }
                return DisplayType.FULL;
            }

            private Lookup() {
            }
        }

    }

    public enum InputType {
        TEXT("text"),
        NAME("name"),
        PHONE("phone"),
        DATE("date"),
        NUMBER("number"),
        DIGITS("digits"),
        EMAIL("email"),
        CHECKBOX("checkbox"),
        SELECT("select"),
        LABEL("label");
        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
        public static final Lookup lookup = new Lookup(null);

        private final String value;

        InputType(String value) {
            this.value = value;
        }

        public static final String getValue(InputType inputType) {
            return inputType.value;
        }

        public static final class Lookup {

            public Lookup(DefaultConstructorMarker marker) {
                this();
            }

            /**
             * Matches the exact lowercase string, so "Text" or an unknown string gives TEXT.
             */
            public final InputType fromValue(String type) {
                Intrinsics.checkNotNullParameter(type, "type");
                for (InputType inputType : InputType.values()) {
                    if (Intrinsics.areEqual(InputType.getValue(inputType), type)) {
                        return inputType;
                    }
                }
                return InputType.TEXT;
            }

            private Lookup() {
            }
        }

    }
}
