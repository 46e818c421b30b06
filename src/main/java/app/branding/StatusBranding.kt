/*
 * Builds a per-status colour palette, a text-case rule, a multi-select flag and a map-pin icon
 * from a branding JSON object, layered over an optional earlier StatusBranding. The init block
 * first gathers the override keys, then wires a lookup that reads each key from either the
 * "override" or the "branding" sub-object, and feeds it to typed resolvers that parse or fall back
 * per field. Fallback values come from the previous instance, so instances can be chained, each
 * one inheriting what the next JSON leaves empty. The marker bitmap is drawn lazily from the
 * resolved check-in colour and cached after the first call.
 */
package app.branding

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import org.json.JSONObject
import util.ColorParser
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt

class StatusBranding(brandingJson: JSONObject, fallback: StatusBranding?) {

    /**
     * Tells a resolver whether a key is listed as an override; the shipped predicate is a set
     * lookup.
     */
    fun interface OverridePredicate {
        fun apply(value: Any?): Boolean
    }

    /**
     * Maps a key to its raw JSON string, or null when the backing object is absent.
     */
    fun interface DeferredLookup {
        fun apply(key: Any?): Any?
    }

    /**
     * Turns a key plus the inherited value into the final typed value; callers cast both arguments
     * and the result.
     */
    fun interface ValueResolver {
        fun resolve(key: Any?, fallback: Any?): Any?
    }

    private class IntegerResolver(
        private val isOverride: OverridePredicate,
        private val raw: DeferredLookup
    ) : ValueResolver {

        override fun resolve(key: Any?, fallback: Any?): Any? =
            resolveInteger(key as String, fallback as Int?)

        /**
         * An overridden key keeps a non-null inherited colour untouched; with a null fallback it
         * still reads the raw value. A missing or empty string also keeps the fallback, otherwise
         * ColorParser decides the result, so an unparsable string may replace a valid fallback.
         */
        private fun resolveInteger(key: String, fallback: Int?): Int? {
            if (isOverride.apply(key) && fallback != null) return fallback
            val value = raw.apply(key) as String? ?: return fallback
            if (value.length == 0) return fallback
            return ColorParser.parse(value)
        }
    }

    private class TemplateResolver(
        private val isOverride: OverridePredicate,
        private val raw: DeferredLookup
    ) : ValueResolver {

        override fun resolve(key: Any?, fallback: Any?): Any? =
            resolveTemplate(key as String, fallback as HtmlTemplate?)

        /**
         * Follows the same override, null and empty rules as resolveInteger but parses the text as
         * an HtmlTemplate.
         */
        private fun resolveTemplate(key: String, fallback: HtmlTemplate?): HtmlTemplate? {
            if (isOverride.apply(key) && fallback != null) return fallback
            val value = raw.apply(key) as String? ?: return fallback
            if (value.length == 0) return fallback
            return HtmlTemplate.FACTORY.parse(value)
        }
    }

    enum class TextCase { NORMAL, LOWERCASE }

    /**
     * Either the fallback's set reused as is or a new union of it with this JSON's override keys.
     */
    private val overrideKeys: Set<String>
    /**
     * Filled on the first getMarker call and never reset, so later density arguments are ignored.
     */
    private var cachedMarker: BitmapDescriptor? = null
    @JvmField val checkedIn: Int?
    @JvmField val checkIn: Int?
    @JvmField val partner: Int?
    @JvmField val comingSoon: Int?
    @JvmField val disabled: Int?
    @JvmField val closed: Int?
    @JvmField val notAvailable: Int?
    private val primary: Int?
    @JvmField val byAppointment: Int?
    @JvmField val byAppointmentWalkIn: Int?
    @JvmField val closingSoon: Int?
    @JvmField val lunchBreak: Int?
    @JvmField val viewDetails: Int?
    @JvmField val waitlistFull: Int?
    @JvmField val walkInOnly: Int?
    @JvmField val primaryOrCheckIn: Int?
    private val isServiceMultiSelect: Boolean
    /**
     * NORMAL unless "textoption" reads as lowercase, ignoring case, or an override inherits
     * LOWERCASE.
     */
    val textCase: TextCase

    val isServiceMultiSelectValue: Boolean get() = isServiceMultiSelect

    fun darkenColor(color: Int): Int = BrandingFactory.scaleColor(color, 0.6f)

    /**
     * The density from the first call fixes the bitmap size for the lifetime of this instance.
     */
    fun getMarker(density: Float): BitmapDescriptor {
        if (cachedMarker == null) {
            cachedMarker = BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(density))
        }
        return cachedMarker ?: BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(density))
    }

    private fun createMarkerBitmap(density: Float): Bitmap {
        // Density 2 gives a 60 by 84 bitmap and a scale of 4, so the 15 by 21.12 unit path fills
        // about 60 by 84.5 pixels.
        val width = (30 * density).roundToInt()
        val height = (42.239998f * density).roundToInt()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val scale = width / 15.0f
        canvas.scale(scale, scale)
        // Map pin outline, drawn in a box 15 units wide
        val path = Path()
        path.moveTo(7.5f, 21.12f)
        path.cubicTo(7.3038f, 21.12f, 7.1178f, 21.02208f, 7.0f, 20.85568f)
        path.lineTo(1.6122f, 12.82944f)
        path.lineTo(1.4154f, 12.5376f)
        path.cubicTo(0.4896f, 11.1808f, 0.0f, 9.584f, 0.0f, 7.92f)
        path.cubicTo(0.0f, 3.55264f, 3.3642f, 0.0f, 7.5f, 0.0f)
        path.cubicTo(11.6358f, 0.0f, 15.0f, 3.55264f, 15.0f, 7.92f)
        path.cubicTo(15.0f, 9.584f, 14.5104f, 11.1808f, 13.5828f, 12.54016f)
        path.lineTo(13.3206f, 12.92416f)
        path.lineTo(8.0f, 20.85568f)
        path.cubicTo(7.8822f, 21.02208f, 7.6962f, 21.12f, 7.5f, 21.12f)
        path.close()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.FILL
        val checkInColor = checkIn
        // Without a check-in colour the pin body falls back to plain blue.
        paint.color = checkInColor ?: Color.BLUE
        canvas.drawPath(path, paint)
        val num = ColorParser.parse("#d5d5d5")
        // The gradient runs from y 3.12 to 12.12, exactly the top and bottom of the circle drawn
        // at centre 7.62 with radius 4.5, so the dot shades from white to light grey. If parsing
        // fails the circle uses the fill colour and blends into the pin.
        paint.shader = if (num != null) {
            val endColor = num.toInt()
            LinearGradient(0.0f, 3.12f, 0.0f, 12.12f, Color.WHITE, endColor, Shader.TileMode.CLAMP)
        } else {
            null
        }
        canvas.drawCircle(7.5f, 7.62f, 4.5f, paint)
        return bitmap
    }

    fun applyTextCase(text: String?): String? {
        // Null passes through, and only the LOWERCASE mode changes text; Locale.US keeps
        // lowercasing independent of the device locale.
        if (text == null || textCase != TextCase.LOWERCASE) return text
        return text.lowercase(Locale.US)
    }

    companion object BrandingFactory {
        /**
         * Four cases: neither source yields an empty set; no "override" object reuses the
         * fallback's set; otherwise the override keys are added to an empty set or to a copy of
         * the fallback's keys. For example fallback keys {checkin} plus override {closed} give
         * {checkin, closed}.
         */
        fun collectOverrideKeys(json: JSONObject, fallback: StatusBranding?): Set<String> {
            val nested = json.optJSONObject("override")
            val set: HashSet<String>
            if (fallback == null) {
                if (nested == null) return emptySet()
                set = HashSet<String>(nested.length())
            } else {
                if (nested == null) return fallback.overrideKeys
                set = HashSet<String>(fallback.overrideKeys)
            }
            val iterator = nested.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                set.add(key)
            }
            return set
        }
        fun createOverridePredicate(overrideKeys: Set<String>): OverridePredicate {
            return OverridePredicate { key -> containsOverride(overrideKeys, key as String) }
        }
        fun createRawLookup(isOverride: OverridePredicate?, json: JSONObject?): DeferredLookup {
            // Reads the key from the top level of the given JSON, not from a sub-object.
            return DeferredLookup { key -> lookupRawValue(json, key as String) }
        }
        fun createBrandingLookup(isOverride: OverridePredicate, root: JSONObject): DeferredLookup {
            return DeferredLookup { key -> lookupOverrideOrBranding(isOverride, root, key as String) }
        }
        fun createBooleanResolver(isOverride: OverridePredicate, raw: DeferredLookup): ValueResolver {
            return ValueResolver { key, fallback -> resolveBoolean(isOverride, raw, key as String, fallback as Boolean) }
        }
        private fun createValueResolver(isOverride: OverridePredicate, raw: DeferredLookup): ValueResolver =
            IntegerResolver(isOverride, raw)
        fun createTemplateResolver(isOverride: OverridePredicate, raw: DeferredLookup): ValueResolver =
            TemplateResolver(isOverride, raw)
        fun createStringResolver(isOverride: OverridePredicate, raw: DeferredLookup): ValueResolver {
            return ValueResolver { key, fallback -> resolveString(isOverride, raw, key as String, fallback as String?) }
        }
        private fun resolveTextCase(isOverride: OverridePredicate, raw: DeferredLookup, fallback: StatusBranding?): StatusBranding.TextCase {
            // An overridden "textoption" inherits the fallback's mode, or NORMAL without a
            // fallback.
            if (isOverride.apply("textoption")) return fallback?.textCase ?: StatusBranding.TextCase.NORMAL
            val lowercase = StatusBranding.TextCase.LOWERCASE
            // Compares against the enum name "LOWERCASE" case-insensitively, so "lowercase"
            // matches and any other text, or a missing one, gives NORMAL.
            return if (lowercase.toString().equals(raw.apply("textoption") as String?, true))
                lowercase
            else
                StatusBranding.TextCase.NORMAL
        }
        /**
         * Scales each RGB channel and keeps alpha; at factor 0.6 a channel of 200 becomes 120. The
         * 255 cap only matters for factors above 1.
         */
        fun scaleColor(color: Int, factor: Float): Int {
            val alpha = Color.alpha(color)
            val red = (Color.red(color) * factor).roundToInt()
            val green = (Color.green(color) * factor).roundToInt()
            val blue = (Color.blue(color) * factor).roundToInt()
            return Color.argb(alpha, min(red, 255), min(green, 255), min(blue, 255))
        }
        private fun resolveBoolean(isOverride: OverridePredicate, raw: DeferredLookup, key: String, fallback: Boolean): Boolean {
            // Unlike the colour and string resolvers, an overridden key returns the fallback even
            // when the JSON holds a value.
            if (isOverride.apply(key)) return fallback
            val lookup = raw.apply(key) as String? ?: return fallback
            if (lookup.length == 0) return fallback
            // Only the exact lowercase text "true" yields true; "TRUE" or "1" give false.
            return "true" == lookup
        }
        private fun resolveString(isOverride: OverridePredicate, raw: DeferredLookup, key: String, fallback: String?): String? {
            if (isOverride.apply(key) && fallback != null) return fallback
            // An empty string is returned as is, not swapped for the fallback.
            return raw.apply(key) as String? ?: return fallback
        }
        private fun containsOverride(set: Set<String>, s: String): Boolean =
            s in set
        private fun lookupRawValue(json: JSONObject?, key: String): String? =
            json?.optString(key)
        // Overridden keys are read from the "override" object, all others from "branding"
        private fun lookupOverrideOrBranding(isOverride: OverridePredicate, json: JSONObject, key: String): String? {
            // An overridden key whose "override" object is missing yields null here, which the
            // resolvers treat as "keep the fallback".
            val nested: JSONObject? = if (isOverride.apply(key)) {
                json.optJSONObject("override")
            } else {
                json.optJSONObject("branding")
            }
            return nested?.optString(key)
        }
    }

    init {
        val keys = BrandingFactory.collectOverrideKeys(brandingJson, fallback)
        this.overrideKeys = keys
        val predicate = BrandingFactory.createOverridePredicate(keys)
        val jsonLookup = BrandingFactory.createRawLookup(predicate, brandingJson)
        val brandingLookup = BrandingFactory.createBrandingLookup(predicate, brandingJson)
        BrandingFactory.createBooleanResolver(predicate, jsonLookup)
        BrandingFactory.createTemplateResolver(predicate, jsonLookup)
        BrandingFactory.createStringResolver(predicate, jsonLookup)
        // Field values use the override-aware lookup so overridden keys come from the "override"
        // object.
        val booleanResolver = BrandingFactory.createBooleanResolver(predicate, brandingLookup)
        val integerResolver = BrandingFactory.createValueResolver(predicate, brandingLookup)
        val checkedInSaved = fallback?.checkedIn
        val checkedInValue = integerResolver.resolve("checkedin", checkedInSaved) as Int?
        this.checkedIn = checkedInValue
        val checkInSaved = fallback?.checkIn
        val checkInValue = integerResolver.resolve("checkin", checkInSaved) as Int?
        this.checkIn = checkInValue
        // Partner only defaults to a darkened check-in colour (60 percent brightness) when a
        // previous branding exists; a first-level instance leaves it null unless the JSON supplies
        // it.
        val partnerFallback = if (fallback != null && checkInValue != null) {
            darkenColor(checkInValue)
        } else {
            null
        }
        this.partner = integerResolver.resolve("partner", partnerFallback) as Int?
        val comingSoonSaved = fallback?.notAvailable
        this.comingSoon = integerResolver.resolve("comingsoon", comingSoonSaved) as Int?
        val disabledSaved = fallback?.notAvailable
        this.disabled = integerResolver.resolve("disabled", disabledSaved) as Int?
        val closedSaved = fallback?.closed
        this.closed = integerResolver.resolve("closed", closedSaved) as Int?
        val notAvailableSaved = fallback?.notAvailable
        this.notAvailable = integerResolver.resolve("notavailable", notAvailableSaved) as Int?
        val primarySaved = fallback?.primary
        val primaryValue = integerResolver.resolve("primary", primarySaved) as Int?
        this.primary = primaryValue
        val byApptSaved = fallback?.notAvailable
        this.byAppointment = integerResolver.resolve("byappt", byApptSaved) as Int?
        val byApptWalkInSaved = fallback?.notAvailable
        this.byAppointmentWalkIn = integerResolver.resolve("byapptwalkin", byApptWalkInSaved) as Int?
        val closingSoonSaved = fallback?.notAvailable
        this.closingSoon = integerResolver.resolve("closingsoon", closingSoonSaved) as Int?
        val lunchBreakSaved = fallback?.notAvailable
        this.lunchBreak = integerResolver.resolve("lunchbreak", lunchBreakSaved) as Int?
        val viewDetailsSaved = fallback?.notAvailable
        this.viewDetails = integerResolver.resolve("viewdetails", viewDetailsSaved) as Int?
        val waitlistFullSaved = fallback?.notAvailable
        this.waitlistFull = integerResolver.resolve("waitlistfull", waitlistFullSaved) as Int?
        val walkInOnlySaved = fallback?.notAvailable
        this.walkInOnly = integerResolver.resolve("walkinonly", walkInOnlySaved) as Int?
        this.primaryOrCheckIn = primaryValue ?: checkInValue
        // Defaults to false when there is no fallback and no usable "servicemultiselect" value.
        this.isServiceMultiSelect = booleanResolver.resolve("servicemultiselect", (fallback?.isServiceMultiSelect ?: java.lang.Boolean.FALSE)) as Boolean
        this.textCase = BrandingFactory.resolveTextCase(predicate, brandingLookup, fallback)
    }
}
