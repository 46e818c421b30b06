/*
 * Resolves display strings, flags, lists and HTML templates from a chain of JSON configuration
 * objects, falling back to app string resources when no branded text exists. Each instance wraps
 * one JSON object and an optional parent. load builds a two-level chain in which the override
 * file's instance has the base file's instance as parent, and the companion holds the active one.
 * Localized keys go through lookupLocalized and findInLocale and are cached per locale.
 * Unlocalized keys go through lookupConverted with findRaw or findOverride and are cached by name.
 * In both caches ConfigUtils.NONE marks a missing value, which callers receive as null.
 */
package app.branding

import util.ResourceReader
import android.content.res.Resources
import com.talratia.NCIApp
import com.talratia.R
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LocalizedStrings {
    private val json: JSONObject
    private val parent: LocalizedStrings?
    private val valueCache: MutableMap<String, Any?> = HashMap()
    /**
     * Per-locale caches for lookupLocalized, keyed by Locale.toString(), so "en_US" and "en" get
     * separate maps.
     */
    private val localeCache: MutableMap<String, MutableMap<String, Any?>> = HashMap()
    @JvmField
    var statusBranding: StatusBranding?

    constructor(json: JSONObject, parent: LocalizedStrings?) {
        this.json = json
        this.parent = parent
        // The status branding is built from the same JSON and given the parent's status branding,
        // so a chain of these objects carries a matching chain of StatusBranding.
        this.statusBranding = StatusBranding(json, parent?.statusBranding)
    }

    /**
     * Creates and stores an empty map the first time a locale is seen, so callers can write into
     * the returned map directly.
     */
    private fun localeMap(locale: Locale): MutableMap<String, Any?> {
        var map = localeCache[locale.toString()]
        if (map == null) {
            map = HashMap()
            localeCache[locale.toString()] = map
        }
        return map
    }

    /**
     * Falls back only when the lookup yields null, that is when no level has the key for the
     * default locale; an empty branded string is returned as it is.
     */
    private fun getStringOrDefault(key: String, defaultValue: String): String {
        val result = lookup(key, stringConverter) as String?
        return result ?: defaultValue
    }

    private fun lookup(key: String, converter: StatusBranding.DeferredLookup): Any? {
        return lookupLocalized(key, converter, null)
    }

    /**
     * Resolves a key for a locale, using the default locale when none is given. A JSONArray is
     * kept as it is, and any other found value is passed to the converter as a string; with no
     * converter the result is null.
     */
    private fun lookupLocalized(key: String, converter: StatusBranding.DeferredLookup?, locale: Locale?): Any? {
        var locale: Locale? = locale
        if (locale == null) {
            locale = Locale.getDefault()
        }
        val localeMap = localeMap(locale!!)

        var result = localeMap[key]
        // Only a cached entry that is neither null nor NONE is reused, so misses are searched
        // again on every call.
        if (result == null || result === ConfigUtils.NONE) {
            val raw = findInLocale(locale, key)
            result = if (raw is JSONArray) {
                raw
            } else if (raw === ConfigUtils.NONE) {
                ConfigUtils.NONE
            } else {
                converter?.let {
                    // A number or object found here reaches the converter as "", so
                    // getStringOrDefault returns "" for it rather than its default.
                    val s = raw as? String ?: ""
                    it.apply(s)
                }
            }
            localeMap[key] = result
        }
        if (result === ConfigUtils.NONE) {
            return null
        }
        return result ?: null
    }

    private fun getResourceString(resId: Int): String {
        return NCIApp.get().getResources().getString(resId)
    }

    /**
     * Non-localized lookup. With overridesOnly it uses findOverride, otherwise findRaw reads the
     * top-level key. A found value must be a String, because it is cast before conversion.
     */
    private fun lookupConverted(key: String, overridesOnly: Boolean, converter: StatusBranding.DeferredLookup): Any? {
        var result = valueCache[key]
        if (result == null) {
            val raw: Any? = if (overridesOnly) findOverride(key, false) else findRaw(key)
            result = if (raw === ConfigUtils.NONE)
                ConfigUtils.NONE
            else
                converter.apply(raw as String)
            valueCache[key] = result
        }
        if (result === ConfigUtils.NONE) {
            return null
        }
        return result ?: null
    }

    // Values found in the parent chain take precedence over this level's override and branding.
    private fun findOverride(key: String, fromBranding: Boolean): Any {
        // The parent is asked with fromBranding true, so only its override sections count, and the
        // branding section is read only at the level where the search began. With load's chain the
        // order is base override, then override-file override, then override-file branding.
        parent?.let {
            val result = it.findOverride(key, true)
            if (result !== ConfigUtils.NONE) {
                return result
            }
        }

        val overrides = json.optJSONObject("override")
        if (overrides != null && overrides.has(key)) {
            // optString turns a non-string value into its text form, so a number stored under
            // override comes back as a string.
            val v = overrides.optString(key)
            return v ?: ConfigUtils.NONE
        }

        if (!fromBranding) {
            val branding = json.optJSONObject("branding")
            if (branding != null && branding.has(key)) {
                val v = branding.optString(key)
                return v ?: ConfigUtils.NONE
            }
        }
        return ConfigUtils.NONE
    }

    /**
     * Reads the key at this level first and asks the parent only when it is absent, which is the
     * reverse of findOverride's order, so the override file wins over the base file here.
     */
    private fun findRaw(key: String): Any {
        var result = json.opt(key)
        if (result == null && parent != null) {
            result = parent.findRaw(key)
        }
        return result ?: ConfigUtils.NONE
    }

    /**
     * Asks ConfigUtils.findLocalized on this level's JSON and climbs to the parent only while the
     * answer is NONE, so the nearest level that has the key wins.
     */
    private fun findInLocale(locale: Locale, key: String): Any? {
        val result = ConfigUtils.findLocalized(locale, json, key)
        if (result === ConfigUtils.NONE && parent != null) {
            return parent.findInLocale(locale, key)
        }
        return result
    }

    /**
     * Only the exact string "true" gives true; "TRUE", "1" or a missing key all give false.
     */
    private fun getFlag(key: String, overridesOnly: Boolean): Boolean {
        val result = lookupConverted(key, overridesOnly, booleanConverter) as Boolean?
        return result ?: false
    }

    val locationType: String?
        get() = lookup("locationType", stringConverter) as String?

    val cancelTitle: String?
        get() = lookup("ncicanceltitle", stringConverter) as String?

    val nciTitle: String?
        get() = lookup("ncititle", stringConverter) as String?

    val personalInfoLabel: String?
        get() = lookup("personalInfoLabel", stringConverter) as String?

    fun getServiceFilters(locale: Locale?): MutableList<String> {
        // No converter is passed, so only a JSONArray gets through; any other value becomes null,
        // and this method then returns an empty list.
        val result = lookupLocalized("serviceFilters", null, locale) as? JSONArray ?: return ArrayList()
        val arrayList = ArrayList<String>()
        // If any element cannot be read as a string, the whole list is dropped and an empty one is
        // returned.
        try {
            val size = result.length()
            for (i in 0 until size) {
                arrayList.add(result.getString(i))
            }
        } catch (e: Exception) {
            return ArrayList()
        }
        return arrayList
    }

    /** The service filter to send with a store search: the one chosen, when this branding offers it. */
    fun storeFilter(filterKey: String?): String? {
        // The check uses the English list, so filterKey must be the English entry whatever the
        // device language is.
        return if (filterKey != null && getServiceFilters(Locale.ENGLISH).contains(filterKey)) filterKey else null
    }

    /** The links back to the app that opened this one; the locator shows a back arrow when there are any. */
    fun getReturnLinks(locale: Locale?): List<String> {
        val result = lookupLocalized("returnLinks", null, locale) as? JSONArray ?: return ArrayList()
        // optString converts each element to text, so entries that are not strings appear in their
        // text form instead of causing an error.
        return (0 until result.length()).map { result.optString(it) }
    }

    val accountId: String?
        get() = lookup("accountId", stringConverter) as String?

    val serviceSelectLabel: String?
        get() = lookup("serviceSelectLabel", stringConverter) as String?

    fun getAvailableRightNowMessage(minutes: Int): String {
        // The resource fallback is formatted with minutes here, while a branded text has its
        // "<min>" placeholder replaced. For example, a branded "Wait <min> min" with minutes 5
        // becomes "Wait 5 min".
        val sformat = NCIApp.get().getResources().getString(R.string.avail_right_now_msg, minutes)
        return getStringOrDefault("availablerightnowmsg", sformat).replace("<min>", minutes.toString(), false)
    }

    fun getAvailableSoonMessage(minutes: Int): String {
        // This resource string is read without format arguments, so only a "<min>" placeholder
        // inside it gets filled.
        val sformat = NCIApp.get().getResources().getString(R.string.avail_soon_msg)
        return getStringOrDefault("availablesoonmsg", sformat).replace("<min>", minutes.toString(), false)
    }

    fun getClosingRightNowMessage(minutes: Int): String {
        val sformat = NCIApp.get().getResources().getString(R.string.closing_right_now_msg, minutes)
        return getStringOrDefault("closingrightnowmsg", sformat).replace("<min>", minutes.toString(), false)
    }

    fun getClosingSoonMessage(minutes: Int): String {
        val sformat = NCIApp.get().getResources().getString(R.string.closing_soon_msg)
        return getStringOrDefault("closingsoonmsg", sformat).replace("<min>", minutes.toString(), false)
    }

    val waitExceedsClosingText: String?
        get() = lookup("waitExceedsClosingText", stringConverter) as String?

    val isPhi: Boolean
        get() = getFlag("phi", false)

    val byAppointmentMessage: String
        get() = getStringOrDefault("byapptmsg", getResourceString(R.string.by_appointment_msg))

    val byAppointmentWalkInMessage: String
        get() = getStringOrDefault("byapptwalkinmsg", getResourceString(R.string.by_appointment_walk_in_msg))

    val closedMessage: String
        get() = getStringOrDefault("closedmsg", getResourceString(R.string.closed_msg))

    val comingSoonMessage: String
        get() = getStringOrDefault("comingsoonmsg", getResourceString(R.string.coming_soon_msg))

    val businessHoursMessage: String
        get() = getStringOrDefault("businesshoursmsg", getResourceString(R.string.business_hours_msg))

    val lunchBreakMessage: String
        get() = getStringOrDefault("lunchbreakmsg", getResourceString(R.string.lunch_break_msg))

    val partnerMessage: String
        get() = getStringOrDefault("partnermsg", getResourceString(R.string.partner_msg))

    val notAvailableMessage: String
        get() = getStringOrDefault("notavailablemsg", getResourceString(R.string.not_available_msg))

    val viewDetailsMessage: String
        get() = getStringOrDefault("viewdetailsmsg", getResourceString(R.string.view_details_msg))

    val waitlistFullMessage: String
        get() = getStringOrDefault("waitlistfullmsg", getResourceString(R.string.wait_list_full_msg))

    val checkinDisabledMessage: String
        get() = getStringOrDefault("checkindisabledmsg", getResourceString(R.string.checkin_disabled_msg))

    fun translate(text: String?): String? {
        // Text passes through unchanged when there is no status branding or when applyTextCase
        // returns null.
        statusBranding?.let {
            val res = it.applyTextCase(text)
            if (res != null) {
                return res
            }
        }
        return text
    }

    /**
     * Maps a filter shown in the device language back to its English entry by position, so both
     * serviceFilters lists must hold the same filters in the same order. For example, Spanish
     * ["Vacunas","Pruebas"] and English ["Vaccines","Tests"] map "Pruebas", at index 1, to
     * "Tests". On an English device the filter is returned unchanged.
     */
    fun translateServiceFilter(filter: String?): String {
        if (Locale.getDefault().language == Locale.ENGLISH.language) {
            return filter ?: ""
        }

        val serviceFiltersDisplayLanguage = getServiceFilters(null)
        var indexOfItem = -1
        for (i in serviceFiltersDisplayLanguage.indices) {
            if (serviceFiltersDisplayLanguage[i] == filter) {
                indexOfItem = i
                break
            }
        }

        val serviceFiltersEnglish = getServiceFilters(Locale.ENGLISH)
        // A filter that is not found leaves the index at -1, and an English list too short for the
        // index fails the same check; both cases give "".
        if (indexOfItem in serviceFiltersEnglish.indices) {
            return serviceFiltersEnglish[indexOfItem]
        }
        return ""
    }

    val appointmentSelectLabel: String?
        get() = lookup("appointmentSelectLabel", stringConverter) as String?

    val cancelApptTemplate: HtmlTemplate?
        get() = (lookup("cancelApptTemplate", templateConverter) as HtmlTemplate?) ?: cancelTemplate

    /**
     * This is the fallback for cancelApptTemplate when that key has no value; cancelledTemplate
     * and checkedInTemplate play the same role for their appointment variants.
     */
    val cancelTemplate: HtmlTemplate?
        get() = lookup("cancelTemplate", templateConverter) as HtmlTemplate?

    val cancelledApptTemplate: HtmlTemplate?
        get() = (lookup("cancelledApptTemplate", templateConverter) as HtmlTemplate?) ?: cancelledTemplate

    val cancelledTemplate: HtmlTemplate?
        get() = lookup("cancelledTemplate", templateConverter) as HtmlTemplate?

    val category: String
        get() = lookupConverted("category", false, stringConverter) as String? ?: ""

    val checkin: String?
        get() = lookup("checkin", stringConverter) as String?

    val checkinContinue: String?
        get() = lookup("checkincontinue", stringConverter) as String?

    val checkinFinish: String?
        get() = lookup("checkinfinish", stringConverter) as String?

    val checkedInApptTemplate: HtmlTemplate?
        get() = (lookup("checkedInApptTemplate", templateConverter) as HtmlTemplate?) ?: checkedInTemplate

    val checkedInTemplate: HtmlTemplate?
        get() = lookup("checkedInTemplate", templateConverter) as HtmlTemplate?

    val closingSoonText: String?
        get() = lookup("closingSoonText", stringConverter) as String?

    val defaultQuery: String?
        get() = lookup("defaultQuery", stringConverter) as String?

    val employeeSelectLabel: String?
        get() = lookup("employeeSelectLabel", stringConverter) as String?

    companion object {
        // Converters receive the raw string of a found value. The string converter returns it
        // unchanged, and the template converter parses it with HtmlTemplate.FACTORY.
        private val stringConverter = StatusBranding.DeferredLookup { s -> asString(s as String) }
        private val booleanConverter = StatusBranding.DeferredLookup { s -> isTrue(s as String) }
        private val templateConverter = StatusBranding.DeferredLookup { s -> toTemplate(s as String) }
        private val integerConverter = StatusBranding.DeferredLookup { s -> toInteger(s as String) }
        // Starts as an empty instance with no parent, so before load lookups find nothing and fall
        // back to resource strings, false, "" or empty lists.
        private var instance = LocalizedStrings(JSONObject(), null)

        fun getInstance(): LocalizedStrings {
            return instance
        }

        fun setInstance(lookup: LocalizedStrings) {
            instance = lookup
        }

        // Builds the two-level chain with locale as the base and locale_override as its child, so
        // findRaw and findInLocale prefer locale_override. With no Resources, both levels are
        // empty objects. Read or parse failures are rethrown as Error rather than handled.
        fun load(res: Resources?) {
            try {
                val baseJson = if (res == null) "{}" else ResourceReader.readRaw(res, R.raw.locale)
                val base = LocalizedStrings(JSONObject(baseJson), null)

                val overrideJson = if (res == null) "{}" else ResourceReader.readRaw(res, R.raw.locale_override)
                val overrides = LocalizedStrings(JSONObject(overrideJson), base)

                setInstance(overrides)
            } catch (e: IOException) {
                throw Error("Unable to read required data file", e)
            } catch (e: JSONException) {
                throw Error("Unable to parse required data file", e)
            }
        }

        private fun isTrue(value: String): Boolean {
            return "true" == value
        }

        private fun toInteger(s: String): Int? {
            return ResourceReader.parseInteger(s)
        }

        private fun asString(value: String): String {
            return value
        }

        private fun toTemplate(value: String): HtmlTemplate {
            return HtmlTemplate.FACTORY.parse(value)
        }
    }
}
