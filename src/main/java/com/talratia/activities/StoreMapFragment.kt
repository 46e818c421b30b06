/*
 * Builds and manages store pins on a Google Map, plus a single search-location marker. For each
 * store, buildMarkerInfo turns the store and the guest's QueueEntry into a MarkerInfo: icon type,
 * top and bottom text, branding and time text. getOrCreateMarker compares that MarkerInfo with the
 * entry cached in iconCache and redraws only when they differ or when the store is offset.
 * drawStoreIcon paints a teardrop bitmap whose color and text layout depend on the icon type and
 * the wait-time fields. Offset stores also get a connector line and dot, which are kept in lists
 * until clearOverlays. density must be set in onCreate before any icon is drawn.
 */
package com.talratia.activities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.os.Bundle
import android.util.LongSparseArray
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.toColorInt
import app.branding.ConfigUtils
import app.branding.LocalizedStrings
import app.branding.MarkerEntry
import app.branding.MarkerInfo
import app.branding.OpenHours
import app.branding.QueueEntry
import app.branding.StatusBranding
import app.branding.Store
import colors.ColorOverrides
import app.widgets.DatePickerEditText
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.talratia.NCIApp
import com.talratia.R
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Every store method reads state through nciApp, so they may only be called while the fragment is
 * attached to an activity.
 */
class StoreMapFragment : SupportMapFragment() {
    /**
     * getMapIconType picks one value per store; createStoreIcon picks between CHECK_IN and
     * CHECKED_IN. The value sets the pin color in getIconColor. Only CHECKED_IN changes the text
     * layout in drawStoreIcon. getIconColor uses an exhaustive when over these values, so adding a
     * value needs a branch there.
     */
    enum class MapIconType {
        CHECK_IN, CHECKED_IN, INVITED_IN, CLOSED, NOT_AVAILABLE, PARTNER, COMING_SOON,
        DISABLED, DISABLED_CLOSED, BY_APPT, BY_APPT_WALK_IN, CLOSING_SOON, WAIT_LIST_FULL,
        LUNCH_BREAK, VIEW_DETAILS, WALK_IN_ONLY
    }

    /// Map overlays
    private val zoomThreshold = 15.5
    /**
     * Below this camera zoom, offset stores are placed at their real location, with no connector
     * line or dot.
     */
    private val minZoom = 5.0
    /**
     * Connector lines for offset markers. They are not tied to iconCache entries, so removeMarker
     * leaves them on the map until clearOverlays runs.
     */
    private val polylines: MutableList<Polyline> = ArrayList()
    /**
     * Dots drawn at the real location of offset stores. Like polylines, they are cleared only by
     * clearOverlays.
     */
    private val overlays: MutableList<GroundOverlay?> = ArrayList()

    // The single search marker:
    private var marker: Marker? = null
    /**
     * Stays 0 until onCreate. A bitmap drawn before then would have zero size, which
     * Bitmap.createBitmap rejects.
     */
    private var density = 0f

    // Cache of the store markers, keyed by store.
    // A marker is only rebuilt when the data behind it changes, and it can be removed by its key later.
    private val iconCache = LongSparseArray<MarkerEntry>()

    /**
     * requireActivity throws IllegalStateException when the fragment is detached, so this getter
     * and storeRepository only work while attached.
     */
    val nciApp: NCIApp
        get() = requireActivity().application as NCIApp

    /**
     * Asks for store info with a null store, giving app-wide values such as closingSoonText and
     * waitExceedsClosingText used in getStatusText.
     */
    val storeRepository: LocalizedStrings
        get() = nciApp.getStoreInfo(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once here and used by drawStoreIcon to size bitmaps and scale the canvas to dp
        // units.
        density = resources.displayMetrics.density
    }

    // Shows the user's search location
    fun showSearchLocation(searchLocation: LatLng) {
        // Removes any previous search marker first, so at most one is placed per call.
        clearSearchMarker()
        val branding = nciApp.getStoreInfo(null).statusBranding
        // The descriptor is built before the async call. If branding is null, the descriptor is
        // null, and the Maps SDK then shows its default marker.
        val descriptor: BitmapDescriptor? = branding?.getMarker(density)
        // The callback runs once the map is ready, so marker stays null until then.
        getMapAsync { map ->
            marker = map.addMarker(MarkerOptions().apply {
                position(searchLocation)
                icon(descriptor)
            })
        }
    }

    /**
     * The returned Marker corresponds to a stable instance in this fragment’s “iconCache”
     * for the given store. If the underlying store data has changed in a way that
     * we need a new icon or new info, we rebuild it. Otherwise, return the cached marker.
     */
    fun getOrCreateMarker(map: GoogleMap, store: Store, guest: QueueEntry, context: Context): Marker {
        // LongSparseArray returns null when no entry exists for the id.
        val existingEntry = iconCache[store.id]

        // Build new “fetchedData” bundle for store’s current data
        val fetchedData = buildMarkerInfo(store, guest)

        // If we already have an entry and its data has not changed, return the existing marker
        if (existingEntry != null && !needsRefresh(existingEntry, fetchedData)) {
            // Cache hit: the marker, its position and its snippet stay as they were set on the
            // last rebuild.
            return existingEntry.marker
        } else {
            // If it already exists, remove the old marker from the map
            if (existingEntry != null) {
                // The old pin is removed before a new one is added, so a store never shows two
                // pins.
                existingEntry.marker.remove()
            }
        }

        // Otherwise, add a brand-new marker
        val newEntry = addStoreMarker(store, map, fetchedData, context)
        // Store it in the cache
        iconCache.put(store.id, newEntry)

        // Also update its snippet so users see the text
        newEntry.marker.snippet = describeStore(fetchedData, store, guest)
        // The snippet is written only on a rebuild, and it is built from store and guest.
        return newEntry.marker
    }

    /**
     * Adds the marker for a store. Stores with an offset direction are drawn shifted
     * sideways, with a line back to their real location.
     */
    private fun addStoreMarker(store: Store, map: GoogleMap, info: MarkerInfo, context: Context): MarkerEntry {
        // Offset positions depend on the current camera zoom, so a marker drawn here is only right
        // for the zoom at which it was added. This is why needsRefresh always rebuilds offset
        // markers.
        val iconType = info.mapIconType
        val bitmap = drawStoreIcon(store, info.branding, iconType, info, context)
        var position = info.location
        val zoom = map.cameraPosition.zoom.toDouble()
        val belowMinZoom = zoom < minZoom
        // The shift is applied only when the offset direction is positive and zoom is at least
        // minZoom (5.0).
        if (info.mapIconOffsetDirection > 0 && !belowMinZoom) {
            // Offsets are in degrees; the vertical lift is a fifth of the sideways shift. For
            // example, with maxZoomLevel 21 at zoom 16, getLineOffset gives 0.001194, so offsetY
            // is 0.000239.
            var offsetX = getLineOffset(map)
            var offsetY = offsetX / 5.0
            val threshold = zoomThreshold
            if (zoom > threshold) {
                // Above zoom 15.5, a small extra grows with zoom. At zoom 16 it is 0.5 × 0.0001 =
                // 0.00005. At zoom 20.5 it is 0.0005 / 3 / 3 / 2 ≈ 0.0000278.
                var extra = Math.abs(zoom - threshold) * 0.0001
                if (zoom > 18.0) {
                    extra /= 3.0
                }
                if (zoom > 19.0) {
                    extra /= 3.0
                }
                if (zoom > 20.0) {
                    extra /= 2.0
                }
                offsetX += extra
                offsetY += extra / 5.0
            } else if (zoom < 10.5) {
                // Below zoom 10.5, both offsets are enlarged by 20%.
                offsetX *= 1.2
                offsetY *= 1.2
            }
            // The pin is lifted north by offsetY.
            val lat = info.location.latitude + offsetY
            val lng = info.location.longitude
            // Direction 1 shifts the pin west (negative longitude); any other positive direction
            // shifts it east.
            val dx = if (info.mapIconOffsetDirection == 1) offsetX * -1 else offsetX
            val shiftedLng = lng + dx
            position = LatLng(lat, shiftedLng)
            // Subtracting offsetY gives back the store's real latitude, so the line runs from the
            // shifted pin to the true spot.
            val anchorLat = lat - offsetY
            val polyline = map.addPolyline(
                PolylineOptions()
                    .add(LatLng(lat, shiftedLng), LatLng(anchorLat, lng))
                    .width(10.0f)
                    .color(ColorUtils.setAlphaComponent(Color.GRAY, 235))
            )
            polylines.add(polyline)
            // GroundOverlay sizes are in meters. In the zoom 16 example, offsetY ≈ 0.000249 gives
            // a dot about 16.2 m wide and 10.7 m tall.
            val overlaySize = (offsetY * 65000.0).toFloat()
            val overlay = map.addGroundOverlay(
                GroundOverlayOptions()
                    .image(BitmapDescriptorFactory.fromResource(R.drawable.map_offset_dot))
                    .anchor(0.5f, 0.5f)
                    .position(LatLng(anchorLat, lng), overlaySize, 0.66f * overlaySize)
                    .transparency(0.0f)
            )
            // Kept so clearOverlays can remove it later.
            overlays.add(overlay)
        }
        val options = MarkerOptions()
        options.position(position)
        options.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
        val storeMarker = map.addMarker(options)!!
        return MarkerEntry(storeMarker, info)
    }

    /**
     * Creates a store icon bitmap.
     * Internally calls [drawStoreIcon].
     */
    fun createStoreIcon(store: Store, guest: QueueEntry, invitedIn: Boolean, searchType: Int): Bitmap {
        // Builds a standalone icon outside the cache, without adding a marker. invitedIn picks
        // both the icon type and which strings are shown.
        val iconType = if (invitedIn) MapIconType.CHECKED_IN else MapIconType.CHECK_IN
        val brandingInfo = nciApp.getStoreInfo(store)
        val brandingStatus = brandingInfo.statusBranding
        val appointmentBased = store.hasDate
        val topText = if (appointmentBased) {
            getString(if (invitedIn) R.string.appt_heading else R.string.appt_request_heading)
        } else {
            getString(R.string.checkin_text)
        }
        val bottomText = getString(if (invitedIn) R.string.appt_booked else R.string.schedule_appt_button)
        // Appointment stores show getWaitText. Otherwise searchType values 0, 1 and 2 map to fixed
        // strings, and any other value gives an empty string.
        val timeText = if (appointmentBased) {
            getWaitText(store, guest)
        } else {
            when (searchType) {
                0 -> "15"
                1 -> "18"
                2 -> "5"
                else -> ""
            }
        }

        // With no store location, this falls back to 0,0. The position does not affect the drawn
        // bitmap.
        val info = MarkerInfo(
            store.location ?: LatLng(0.0, 0.0),
            iconType,
            appointmentBased,
            topText,
            bottomText,
            brandingStatus,
            timeText,
            0
        )
        // The application context is passed, so fonts are resolved from it rather than from the
        // activity.
        return drawStoreIcon(store, brandingStatus, iconType, info, nciApp)
    }

    /**
     * Draws the pin icon bitmap for a store.
     */
    fun drawStoreIcon(
        store: Store,
        statusBranding: StatusBranding?,
        mapIconType: MapIconType,
        info: MarkerInfo,
        c: Context
    ): Bitmap {
        // The bitmap is 107 × 122 dp. At density 2.0 that is 214 × 244 px. Because the canvas is
        // scaled by density, every coordinate below is in dp.
        val scale = getPinScaleFactor()
        val w = getPinWidthDp() * scale
        val h = getPinHeightDp() * scale

        val bitmap = Bitmap.createBitmap((w.toInt() * density).roundToInt(), (h.toInt() * density).roundToInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.scale(density, density)

        // Determine colors
        val color = getIconColor(store, statusBranding, mapIconType)
        // The second gradient stop is derived from the pin color through StatusBranding.scaleColor
        // and is also used as the fill for the tip.
        val color2 = StatusBranding.scaleColor(color, 0.79f)

        // Draw the background shell/shadow
        val centerX = w / 2.0f
        val linePaddingV = h / 20.0f
        val linePaddingH = getPinInsetDp()
        // With the default metrics, linePaddingV = 6.1, so topY = 54.9.
        val topY = h / 2.0f - linePaddingV
        // With the default metrics, the ring's radius is 53.5 − 3 − 8 = 42.5, so the circle spans
        // y 12.4 to 97.4.
        val maxRadius = centerX - 3.0f - linePaddingH
        val rectOval = RectF(centerX - maxRadius, topY - maxRadius, centerX + maxRadius, topY + maxRadius)
        // This is π/180. Angles below are measured clockwise from 12 o'clock: x uses sin and y
        // uses −cos.
        val degToRad = 0.017453292f

        // The shadow stroke is black at 178/255 alpha, with a shadow layer in the pin color offset
        // by 3,3 and a solid blur, so it reads as a soft edge behind the pin.
        val pShadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 6.0f
            setShadowLayer(5.0f, 3.0f, 3.0f, color)
            this.color = ColorUtils.setAlphaComponent(Color.BLACK, 178)
            maskFilter = BlurMaskFilter(5.0f, BlurMaskFilter.Blur.SOLID)
        }
        // The shadow path is a chord from 25° to 70°, an arc on the ring's oval, then a line down
        // toward the tip. addArc uses Android's convention of angles from 3 o'clock.
        val pathShadow = Path().apply {
            moveTo(
                centerX + (maxRadius * Math.sin((25 * degToRad).toDouble())).toFloat(),
                topY - (maxRadius * Math.cos((25 * degToRad).toDouble())).toFloat()
            )
            lineTo(
                centerX + (maxRadius * Math.sin((70 * degToRad).toDouble())).toFloat(),
                topY - (maxRadius * Math.cos((70 * degToRad).toDouble())).toFloat()
            )
            addArc(rectOval, -20.0f, 70.0f)
            moveTo(
                centerX + maxRadius * Math.sin((40 * degToRad).toDouble()).toFloat() + 3.0f,
                topY - maxRadius * Math.cos((140 * degToRad).toDouble()).toFloat()
            )
            // The shadow ends at y = h − 11 (111 dp), just above the tip drawn later.
            lineTo(centerX - 3.0f, h - 3.0f - 3.0f - 5.0f)
        }
        canvas.drawPath(pathShadow, pShadow)

        // Draw the gradient ring
        val pBackground = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 6.0f
            // The gradient runs top to bottom, from 0 to 115.9 dp, in the pin color, so the ring
            // darkens toward the tip.
            val bottomY = h - linePaddingV
            shader = LinearGradient(centerX, 0.0f, centerX, bottomY, color, color2, Shader.TileMode.CLAMP)
        }
        canvas.drawCircle(centerX, topY, maxRadius, pBackground)

        // Draw the inner white circle
        pBackground.apply {
            style = Paint.Style.FILL
            strokeWidth = 6.0f
            shader = LinearGradient(centerX, 0.0f, centerX, h - linePaddingV, "#ffffff".toColorInt(), "#bbbbbb".toColorInt(), Shader.TileMode.CLAMP)
        }
        // Radius 39.5 matches the inner edge of the 6 dp ring stroke centered at 42.5 (39.5 to
        // 45.5), so the face fills exactly up to the ring.
        canvas.drawCircle(centerX, topY, maxRadius - 3.0f, pBackground)

        // Draw the pointed part of the teardrop
        val triDegrees = 140
        val rightDegrees = 40
        // The base corners of the tip lie on the circle at ±140°/40° from the top. The left corner
        // is at x ≈ 53.5 − 27.3 = 26.2 and y ≈ 54.9 + 32.6 = 87.5; the right corner is at x ≈ 80.8
        // at the same y.
        val rStartX = (centerX - Math.sin((triDegrees * degToRad).toDouble()) * maxRadius).toFloat()
        val start = (topY - Math.cos((triDegrees * degToRad).toDouble()) * maxRadius).toFloat()
        val end = (centerX + Math.sin((rightDegrees * degToRad).toDouble()) * maxRadius).toFloat()

        val triangle = Path().apply {
            moveTo(rStartX, start)
            // The tip point sits at h − 3 − 3.75 = 115.25 dp.
            lineTo(centerX, (h - 6.0f / 2.0 - 3.75f).toFloat())
            lineTo(end, start)
            close()
        }
        // FILL_AND_STROKE with a 9 dp round-join stroke rounds the corners and widens the tip by
        // 4.5 dp on each side.
        val pTriangle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL_AND_STROKE
            this.color = color2
            strokeJoin = Paint.Join.ROUND
            strokeWidth = 9.0f
        }
        canvas.drawPath(triangle, pTriangle)

        // A colored band behind the bottom text runs from y 76.86 to 100.28 dp and from x 4.5 to
        // 102.5 dp, overlapping the lower circle and the tip.
        val lineY = h * 0.63f
        val lineYBottom = 0.21f * h - 2.2f + lineY
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            this.color = "#dddddd".toColorInt()
            strokeWidth = 1.0f
        }
        val lineBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            shader = LinearGradient(centerX, lineY + 0.5f, centerX, lineYBottom - 0.5f, color, color2, Shader.TileMode.MIRROR)
        }
        val linePadding = 4.5f
        val radius = 2.0f
        val rect = RectF(linePadding, lineY, w - 4.0f - 0.5f, lineYBottom)
        // The layer and clip are confined to the band. restoreToCount in finally returns the
        // canvas to its earlier state even if drawing throws.
        val count = canvas.saveLayerAlpha(rect, 255, Canvas.ALL_SAVE_FLAG)
        try {
            canvas.clipRect(rect)
            canvas.drawRoundRect(rect, radius, radius, lineBgPaint)
            canvas.drawRoundRect(rect, radius, radius, linePaint)
        } finally {
            canvas.restoreToCount(count)
        }

        // Draw the text inside the circle
        val darkC  = "#494949".toColorInt()
        // w2 is the pin height (122 dp) despite its name. Every text baseline below is a fraction
        // of it.
        val scale2 = getPinScaleFactor()
        val w2 = getPinHeightDp() * scale2

        // waitTime ≥ −1 selects the walk-in or appointment layout, depending on
        // info.isAppointmentBased. Smaller values use the wrapped top-text layout.
        val showTimeText = store.waitTime >= -1
        val isAppointmentBased = showTimeText && info.isAppointmentBased
        val isWalkIn = !isAppointmentBased && showTimeText

        val fontPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = darkC
            textAlign = Paint.Align.CENTER
        }

        val fontMedium = ResourcesCompat.getFont(c, R.font.font_roboto_medium)
        val fontRegular = ResourcesCompat.getFont(c, R.font.font_roboto_regular)

        // In the walk-in layout, baselines are 26.84 dp for the invited label, 35.38 or 32.94 dp
        // for the check-in label, 59.78 dp for the large wait text and 73.2 dp for the minutes
        // label.
        if (isWalkIn) {
            // Walk-In flavor
            if (mapIconType == StoreMapFragment.MapIconType.CHECKED_IN) {
                val invitedText = resources.getString(R.string.invited_text).uppercase(Locale.getDefault())
                val tTop = 0.22f * w2
                fontPaint.textSize = 10.0f
                fontPaint.typeface = fontMedium
                // The rect's width only limits horizontal squeezing. Here the invited label may be
                // at most centerX/2 − 2 = 24.75 dp wide.
                drawFittedText(canvas, invitedText, RectF(centerX, tTop, centerX + centerX / 2.0f - 2.0f, tTop), fontPaint)
            }

            val checkinText = resources.getString(R.string.checkin_text).uppercase(Locale.getDefault())
            val scale3  = if (mapIconType == StoreMapFragment.MapIconType.CHECKED_IN) 0.29f else 0.27f
            val tTop2 = scale3 * w2
            fontPaint.textSize = 10.0f
            fontPaint.typeface = fontMedium
            drawFittedText(canvas, checkinText, RectF(centerX, tTop2, centerX + centerX - 2.0f, tTop2), fontPaint)

            val waitText = info.timeText
            val middleTextHeight = w2 * 0.49f
            fontPaint.textSize = 30.0f
            fontPaint.typeface = fontRegular
            // The wait text may use up to 55 dp before being squeezed.
            drawFittedText(
                canvas,
                waitText,
                RectF(centerX - 1.5f, middleTextHeight, centerX + centerX, middleTextHeight),
                fontPaint
            )

            val sTimeText = resources.getString(R.string.map_minutes).uppercase(Locale.getDefault())
            val sTimeTop = w2 * 0.6f
            fontPaint.textSize = 10.0f
            fontPaint.typeface = fontMedium

            val rect2 = RectF(centerX, sTimeTop, centerX + centerX, sTimeTop)
            // The minutes label is skipped when waitTime is exactly −1, leaving only the wait
            // text.
            if (store.waitTime >= 0) {
                drawFittedText(canvas, sTimeText, rect2, fontPaint)
            }
        } else if (isAppointmentBased) {
            // Appointment-based flavor
            if (mapIconType == MapIconType.CHECKED_IN) {
                val invitedText = resources.getString(R.string.invited_text).uppercase(Locale.getDefault())
                // In the appointment layout, baselines are 31.72 dp for the invited label, 41.48
                // or 39.04 dp for the heading and 61 dp for the 17 dp time text.
                val textTopYAdj = 0.26f * w2
                fontPaint.textSize = 10.0f
                fontPaint.typeface = fontMedium
                drawFittedText(canvas, invitedText, RectF(centerX, textTopYAdj, centerX + centerX - 2.0f, textTopYAdj), fontPaint)
            }

            val checkinText = if (mapIconType == MapIconType.CHECKED_IN) {
                resources.getString(R.string.appt_heading).uppercase(Locale.getDefault())
            } else {
                resources.getString(R.string.appt_request_heading).uppercase(Locale.getDefault())
            }
            val middleTextTop = w2 * (if (mapIconType == MapIconType.CHECKED_IN) 0.34f else 0.32f)
            fontPaint.typeface = fontMedium
            fontPaint.textSize = 10.0f
            drawFittedText(canvas, checkinText, RectF(centerX, middleTextTop, centerX + centerX + 8.0f, middleTextTop), fontPaint)

            val waitText = info.timeText
            val middleTextTop2 = w2 * 0.5f
            fontPaint.typeface = fontRegular
            fontPaint.textSize = 17.0f
            // Width limit: (centerX + centerX) × 1.5 − centerX = 107 dp.
            drawFittedText(canvas, waitText, RectF(centerX, middleTextTop2, (centerX + centerX) * 1.5f, middleTextTop2), fontPaint)
        } else {
            // Regular flavor
            val topText = info.topText?.uppercase(Locale.getDefault()) ?: ""

            // The regular layout wraps the top text into up to 3 lines of 15.25 dp each, starting
            // at 40.26 dp, within a width of 115.56 − 53.5 = 62.06 dp.
            val textTop = w2 * 0.33f
            fontPaint.typeface = fontMedium
            fontPaint.textSize = 11.0f
            val r = RectF(centerX, textTop, (centerX + centerX) * 1.08f, textTop+ h / 8.0f)
            drawWrappedText(canvas, topText, r,3 , fontPaint)
        }

        // The white bottom text sits at a baseline of 93.94 dp inside the colored band, with a
        // width limit of 144.45 − 53.5 = 90.95 dp.
        val bottomTextTop = w2 * 0.77f
        val bottomTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.WHITE
            typeface = fontRegular
            textSize = 16.0f
            textAlign = Paint.Align.CENTER
        }
        // Text up to 16 characters is kept whole. Longer text is cut to its first 15 characters
        // and then back to the last space. For example, "Schedule an appointment" becomes
        // "Schedule an ". If no space exists, the 15-character cut is kept. The result is trimmed,
        // and one trailing hyphen is dropped.
        val mapTextLimit = 16
        var bottomTextString = info.bottomText ?: ""
        if (bottomTextString.length > mapTextLimit) {
            // Cut back to the last whole word
            var n = bottomTextString.substring(0, 15)
            while (n.isNotEmpty() && n[n.length - 1] != ' ') {
                n = n.substring(0, n.length - 1)
            }
            if (n.isBlank()) n = bottomTextString.substring(0, 15) // no whole word: cut the word
            bottomTextString = n.trim { it <= ' ' }
            if (bottomTextString.endsWith("-")) {
                bottomTextString = bottomTextString.substring(0, bottomTextString.length - 1).trim { it <= ' ' }
            }
        }
        drawFittedText(canvas, bottomTextString, RectF(centerX, bottomTextTop, (centerX + centerX)*1.35f, bottomTextTop), bottomTextPaint)

        return bitmap
    }

    /**
     * Returns a short snippet string describing the store’s status.
     */
    fun describeStore(fetchedData: MarkerInfo?, store: Store, guest: QueueEntry): String {
        // The snippet is "name, city - " followed by either wait information (when waitTime ≥ −1)
        // or getStatusText.
        var address = store.name + ", " + store.city + " - "
        val statusText = getStatusText(store, guest)
        if (store.waitTime >= -1) {
            var waitTime = store.waitTime
            val inLine = guest.matchesStore(store.id)
            // When the guest is in line at this store, the guest's position replaces the store's
            // wait time and "Checked in, " is added.
            if (inLine) {
                waitTime = guest.position
                address += "Checked in, "
            }
            val waitTimeText =
                if (waitTime >= 0) "$waitTime " + (if (waitTime == 1) "minute" else "minutes") else "unavailable"
            address += "Estimated wait $waitTimeText"
        } else {
            address += statusText
        }
        return address
    }

    /**
     * Provides a textual representation of store’s status.
     * Negative status codes are read from the store's wait time or queue length value.
     */
    fun getStatusText(store: Store, guest: QueueEntry): String {
        // The first matching branch wins, so order matters. hasStatusCode matches either waitTime
        // or waitLevel, so a store can match several codes and only the earliest one listed is
        // used. The guest's own invited or in-line state comes before any store code.
        val inLine = guest.matchesStore(store.id)
        return when {
            (guest.isInvited && guest.matchesStore(store.id)) ->
                getString(R.string.invited_button)
            inLine ->
                getString(R.string.appt_booked)
            hasStatusCode(store, -8) ->
                getOpensAtText(store)
            hasStatusCode(store, -2) ->
                getNextAvailableText(store)
            hasStatusCode(store, -5) ->
                getString(R.string.IC_CLOSED)
            hasStatusCode(store, -3) ->
                getString(R.string.call_for_info)
            hasStatusCode(store, -4) ->
                getString(R.string.coming_soon_gcd)
            hasStatusCode(store, -11) ->
                getString(R.string.by_appointment_label)
            hasStatusCode(store, -12) ->
                getString(R.string.partner_store_label)
            hasStatusCode(store, -13) ->
                getString(R.string.view_details)
            hasStatusCode(store, -14) ->
                getString(R.string.walkin_label)
            // This combination of flags is checked after codes −8 through −14 but before −6, −7,
            // −9 and −1.
            store.isDisabled && store.isTemporarilyClosed && store.isReservable ->
                getNextAvailableText(store)
            hasStatusCode(store, -6) ->
                ConfigUtils.joinNonEmpty(arrayOf(storeRepository.closingSoonText, getString(R.string.high_traffic)))
            hasStatusCode(store, -7) || hasStatusCode(store, -9) ->
                ConfigUtils.joinNonEmpty(arrayOf(storeRepository.waitExceedsClosingText, getString(R.string.waitlist_is_full)))
            hasStatusCode(store, -1) ->
                getString(R.string.closing_queue_area)
            (store.isVisible) -> store.name
            (store.hasDate && store.date != null) ->
                store.mapIconCheckInText ?: getString(R.string.schedule_appt_button)
            (!store.hasDate && store.waitTime >= 0) ->
                store.mapIconCheckInText ?: getString(R.string.schedule_appt_button)
            else -> getString(R.string.closing_queue_area)
        }
    }

    fun getOpensAtText(store: Store): String {
        // DAY_OF_WEEK follows the default time zone. Locale.US affects only week rules, not the
        // day value.
        val currentCal = GregorianCalendar(Locale.US)
        val day = currentCal[Calendar.DAY_OF_WEEK]
        val hours = store.getHours(OpenHours.companion.toIsoDay(day))
        // openCheck returns a nullable Boolean. Comparing with true makes null count as false.
        return if (hours.openCheck.invoke() == true) {
            getString(R.string.opens) + " " + hours.formatHour(hours.secondCloseTime)
        } else {
            getString(R.string.today_is_closed)
        }
    }

    fun getNextAvailableText(store: Store): String {
        val currentCal = GregorianCalendar(Locale.US)
        val currentDayNN = OpenHours.companion.toIsoDay(currentCal[Calendar.DAY_OF_WEEK])
        val hours = store.getHours(currentDayNN)
        val openDate = GregorianCalendar(Locale.US)
        // If the day has no openTime, the comparison date falls back to
        // DatePickerEditText.dateHelper.truncateToDay of now.
        openDate.time = hours.openTime ?: DatePickerEditText.dateHelper.truncateToDay(Date())
        // If today is open and opening is still ahead, the result is "opens <time>", and no other
        // day is searched.
        if (!hours.isClosed && currentCal.before(openDate)) {
            return getString(R.string.opens) + " " + hours.formatHour(hours.openTime)
        }
        // Code −8 with a non-true openCheck reports today as closed rather than naming a later
        // day.
        if (hasStatusCode(store, -8) && hours.openCheck.invoke() != true) {
            return getString(R.string.today_is_closed)
        }
        // Days are numbered 1..7; look for the next day that is not closed
        var dayNN = currentDayNN % 7 + 1
        while (dayNN != currentDayNN && store.getHours(dayNN).isClosed) {
            dayNN = dayNN % 7 + 1
        }
        // Closed is reported only when all seven days are closed. If only the other six are
        // closed, the result names today's weekday.
        if (dayNN == currentDayNN && store.getHours(dayNN).isClosed) {
            return getString(R.string.IC_CLOSED)
        }
        val dayName = formatDayName(currentDayNN, dayNN)
        store.getHours(dayNN)
        return getString(R.string.opens_next) + " " + dayName + "."
    }

    private fun formatDayName(currentDayNN: Int, dayNN: Int): String {
        val newDay = GregorianCalendar(Locale.US)
        // This sets the weekday within the current week. %ta with Locale.US yields the short
        // English weekday name, such as "Mon".
        newDay.set(Calendar.DAY_OF_WEEK, OpenHours.companion.toCalendarDay(dayNN))
        return String.format(Locale.US,"%ta", newDay)
    }

    /**
     * Draw text fitted into rect bounds. Shrinks text if needed.
     */
    private fun drawFittedText(c: Canvas, text: String?, rect: RectF, paint: Paint) {
        // The text is squeezed horizontally only when it is wider than the rect. For example, a 60
        // dp text in a 51.5 dp rect gets textScaleX × 0.858. rect.left is the x used with the
        // paint's alignment, and rect.top is the baseline. Restoring the scale in finally keeps
        // shared paints unsqueezed for the next call.
        val origScaleX = paint.textScaleX
        val targetScaleX = rect.width() / paint.measureText(text)
        if (targetScaleX < 1.0f) {
            paint.textScaleX = origScaleX * targetScaleX
        }
        try {
            c.drawText(text ?: "", rect.left, rect.top, paint)
        } finally {
            paint.textScaleX = origScaleX
        }
    }

    /**
     * Each line advances by the full rect height. With fewer lines than maxShowLines, the block is
     * pushed down by half the unused lines. For example, one line out of 3 at a height of 15.25
     * starts 15.25 dp lower.
     */
    private fun drawTextLines(c: Canvas, s: Array<String>, rect: RectF, maxShowLines: Int, paint: Paint) {
        var y = rect.top
        val h = rect.height()
        if (s.size < maxShowLines) {
            y += (h * (maxShowLines - s.size)) / 2.0f
        }
        for (str in s) {
            val nextY = y + h
            drawFittedText(c, str, RectF(rect.left, y, rect.right, nextY), paint)
            y = nextY
        }
    }

    /**
     * Explicit newlines bypass wrapping, and every piece is drawn, even beyond maxLines.
     */
    private fun drawWrappedText(c: Canvas, text: String, rect: RectF, maxLines: Int, paint: Paint) {
        val lines = if (text.contains("\n")) {
            text.split("\n").toTypedArray()
        } else {
            wrapText(text, rect.width(), maxLines, paint, true)
        }

        drawTextLines(c, lines, rect, maxLines, paint)
    }

    /**
     * end is exclusive, and s[start] must exist.
     */
    private fun joinRange(s: Array<String>, start: Int, end: Int, sep: String): String {
        val sb = StringBuilder(30)
        sb.append(s[start])
        for (i in start+1 until end) {
            sb.append(sep).append(s[i])
        }
        return sb.toString()
    }

    /**
     * Returns the word unchanged, so an oversized word is drawn on its own line and squeezed by
     * drawFittedText.
     */
    private fun fitWord(word: String, maxWidth: Float, paint: Paint): String {
        return word
    }

    /**
     * A space is used as the delimiter when present, otherwise a hyphen. Text with no delimiter
     * comes back as one line.
     */
    private fun wrapText(text: String, maxWidth: Float, maxLines: Int, paint: Paint, allowLarger: Boolean): Array<String> {
        val delimWord = if (text.contains(" ")) " " else "-"
        val words:Array<String>
        val otw = text.split(delimWord)
        if (otw.size == 1)
            return otw.toTypedArray()

        if (otw.size>=2 && "-"==delimWord) {
            // Keep the hyphen on every part but the last
            val last = otw.last()
            val others = otw.dropLast(1).map {  "$it-"  }
            words  = (others + last).toTypedArray()
        }
        else words = otw.toTypedArray()

        val delimLength = paint.measureText(delimWord)
        val lines = ArrayList<String>()
        // Loop through each line
        var startIdx = 0
        var endIdx = 0
        // Wrapping stops at maxLines, and words past that point are dropped.
        while (endIdx < words.size && lines.size < maxLines) {
            // Accumulate text until line overflows
            var width = -delimLength
            var wordLength = paint.measureText(words[endIdx])
            while (width + delimLength + wordLength <= maxWidth) {
                width += delimLength + wordLength
                if (++endIdx < words.size)
                    wordLength = paint.measureText(words[endIdx])
                else break
            }
            // Try to fit this line on screen
            if (startIdx < endIdx) {
                lines.add(joinRange(words, startIdx, endIdx, delimWord))
                startIdx = endIdx
            }
            // Word is wider than maxWidth: put it on its own line
            else {
                // Advancing endIdx here guarantees progress when a single word is wider than the
                // line.
                lines.add(fitWord(words[endIdx++], maxWidth, paint))
                startIdx = endIdx
            }
        }
        // Not everything fit: retry once with a wider line
        if (allowLarger && endIdx < words.size) {
            // Only one retry is made, at 110% width with allowLarger false, so recursion is at
            // most two levels deep. The retry's lines are returned even if some words are still
            // left.
            return wrapText(text, maxWidth *1.1f, maxLines, paint, false)
        }

        return lines.toTypedArray()
    }

    /**
     * The shift in degrees shrinks as zoom rises and reaches 0 at maxZoomLevel. For example, with
     * max 21 at zoom 16: 5^2.5 / 16^4 × 1.4 ≈ 55.9 / 65536 × 1.4 ≈ 0.001194.
     */
    private fun getLineOffset(map: GoogleMap): Double {
        val zoom = map.cameraPosition.zoom.toDouble()
        return Math.pow(map.maxZoomLevel - zoom, 2.5) / Math.pow(zoom, 4.0) * 1.4
    }

    fun markerById(id: Long): Marker? {
        // Looks up only cached store markers, never the search marker.
        return iconCache[id]?.marker
    }

    /**
     * Removes every connector line and dot from the map. Markers and iconCache are left untouched.
     */
    fun clearOverlays() {
        for (polyline in polylines) {
            polyline.remove()
        }
        polylines.clear()
        for (overlay in overlays) {
            overlay?.remove()
        }
        overlays.clear()
    }

    /**
     * Drops the cache entry and removes the pin from the map. The returned marker is already off
     * the map. Returns null for an unknown id.
     */
    fun removeMarker(id: Long): Marker? {
        val entry = iconCache[id]
        if (entry == null) return null
        iconCache.remove(id)
        val marker = entry.marker
        marker.remove()
        return marker
    }

    fun clearSearchMarker() {
        if (marker != null) {
            marker!!.remove()
            marker = null
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Building the “MarkerInfo” from store data
    ////////////////////////////////////////////////////////////////////////////

    fun buildMarkerInfo(store: Store, guest: QueueEntry): MarkerInfo {
        // The location is store.location
        val loc = store.location ?: LatLng(0.0, 0.0)
        // needsRefresh compares the MarkerInfo returned here with the cached one, so any field
        // that differs causes the pin to be redrawn.
        val iconType = getMapIconType(store, guest)
        val isAppointmentBased = store.hasDate

        val topString = getDisplayName(store, guest)
        // The top text is the display name and the bottom text is the status line, so the pin
        // shows the same status as the snippet.
        val bottomString = getStatusText(store, guest)

        // For brand color styling, retrieve the store branding
        val statusInfo = nciApp.getStoreInfo(store)
        val brandingStatus = statusInfo.statusBranding

        // If we want to display estimated wait/time
        val timeText: String = if (store.waitTime >= -1) {
            // Stores with waitTime < −1 get no time text.
            getWaitText(store, guest)
        } else {
            ""
        }

        return MarkerInfo(
            loc,
            iconType,
            isAppointmentBased,
            topString,
            bottomString,
            brandingStatus,
            timeText,
            store.queueLength
        )
    }

    /**
     * The first match wins. Guest state comes first, then isVisible, then status codes, in an
     * order that differs from getStatusText. For example, waitTime −5 gives CLOSED. For a store
     * that is not visible with waitTime 12, waitLevel 0 gives CHECK_IN, while any non-negative,
     * non-zero waitLevel gives NOT_AVAILABLE.
     */
    private fun getMapIconType(store: Store, userInfo: QueueEntry): MapIconType {
        return when {
            userInfo.isInvited && userInfo.matchesStore(store.id) -> MapIconType.INVITED_IN
            userInfo.matchesStore(store.id) -> MapIconType.CHECKED_IN
            store.isVisible && (store.waitTime < 0 || store.waitLevel != 0) -> MapIconType.DISABLED_CLOSED
            store.isVisible -> MapIconType.DISABLED
            hasStatusCode(store, -2) ||
                    hasStatusCode(store, -5) -> MapIconType.CLOSED
            store.hasDate && store.date == null -> MapIconType.NOT_AVAILABLE
            hasStatusCode(store, -3) -> MapIconType.VIEW_DETAILS
            hasStatusCode(store, -12) -> MapIconType.PARTNER
            hasStatusCode(store, -13) -> MapIconType.WALK_IN_ONLY
            hasStatusCode(store, -4) -> MapIconType.COMING_SOON
            hasStatusCode(store, -11) -> MapIconType.BY_APPT
            hasStatusCode(store, -14) -> MapIconType.BY_APPT_WALK_IN
            hasStatusCode(store, -6) -> MapIconType.CLOSING_SOON
            hasStatusCode(store, -7) ||
                    hasStatusCode(store, -9) -> MapIconType.WAIT_LIST_FULL
            hasStatusCode(store, -8) -> MapIconType.LUNCH_BREAK
            store.hasDate || store.waitTime >= 0 -> {
                if (store.waitTime >= 0 && store.waitLevel == 0) {
                    MapIconType.CHECK_IN
                } else {
                    MapIconType.NOT_AVAILABLE
                }
            }
            else -> MapIconType.NOT_AVAILABLE
        }
    }

    /**
     * Offset markers are always rebuilt because their position depends on the current zoom. Other
     * markers are rebuilt only when the new info is not equal to the cached info.
     */
    private fun needsRefresh(markerEntry: MarkerEntry?, fetchedData: MarkerInfo): Boolean {
        // Offset markers are always rebuilt
        if (fetchedData.mapIconOffsetDirection > 0) {
            return true
        }
        if (markerEntry == null) return true
        return fetchedData != markerEntry.info
    }

    /**
     * Fallbacks are tried in order: the guest's booked time, then the store's date, then the
     * guest's queue position, then the store's own wait text.
     */
    private fun getWaitText(store: Store?, userInfo: QueueEntry): String {
        if (store == null) {
            return getString(R.string.add_ic)
        }
        val inLine = userInfo.matchesStore(store.id)
        // 1) If the guest is checked in here and the store takes appointments, show the guest's time
        if (inLine && store.hasDate) {
            val selectedDate = userInfo.date
            if (selectedDate != null) {
                return ConfigUtils.formatTime(selectedDate)
            }
        }

        // 2) If store has a date, return that date
        val storeDate = store.date
        if (store.hasDate && storeDate != null) {
            return ConfigUtils.formatTime(storeDate)
        }

        // 3) If user is in line but store has no date
        if (inLine && !store.hasDate) {
            // Show the guest's position if >= 0
            return if (userInfo.position >= 0) {
                userInfo.position.toString()
            } else getString(R.string.add_ic)
        }

        return  store.waitTimeText
    }

    fun getDisplayName(store: Store, guest: QueueEntry): String {
        // If the guest is invited to that store, show the invited heading
        if (guest.isInvited && guest.matchesStore(store.id)) {
            // Only the invited guest at this store sees the heading in place of the store name.
            return getString(R.string.schedule_ic)
        }
        return store.name
    }

    private fun getIconColor(store: Store?, statusBranding: StatusBranding?, mapIconType: MapIconType): Int {
        // get the color that is being used
        if (statusBranding == null) return Color.BLUE
        return when (mapIconType) {
            // Only CHECK_IN pins can take a per-store color, looked up through ColorOverrides
            // before the branding color.
            MapIconType.CHECK_IN -> ColorOverrides.defaults.lookup(store?.mapIconCheckInColor) ?:
                    statusBranding.checkIn ?: Color.BLUE

            MapIconType.CHECKED_IN,
            MapIconType.INVITED_IN -> statusBranding.checkedIn ?: Color.BLUE

            MapIconType.CLOSED -> statusBranding.closed ?: Color.BLUE
            MapIconType.PARTNER -> statusBranding.partner ?: Color.BLUE
            MapIconType.DISABLED,
            MapIconType.DISABLED_CLOSED -> statusBranding.disabled ?: Color.BLUE

            MapIconType.COMING_SOON -> statusBranding.comingSoon ?: Color.BLUE
            MapIconType.BY_APPT -> statusBranding.byAppointment ?: Color.BLUE
            MapIconType.LUNCH_BREAK -> statusBranding.lunchBreak ?: Color.BLUE
            MapIconType.CLOSING_SOON -> statusBranding.closingSoon ?: Color.BLUE
            MapIconType.VIEW_DETAILS -> statusBranding.viewDetails ?: Color.BLUE
            MapIconType.WAIT_LIST_FULL -> statusBranding.waitlistFull ?: Color.BLUE
            MapIconType.BY_APPT_WALK_IN -> statusBranding.byAppointmentWalkIn ?: Color.BLUE
            MapIconType.WALK_IN_ONLY -> statusBranding.walkInOnly ?: Color.BLUE
            MapIconType.NOT_AVAILABLE -> statusBranding.notAvailable ?: Color.BLUE
        }
    }

    companion object MapMetrics {
        /**
         * A code matches if either waitTime or waitLevel equals it.
         */
        private fun hasStatusCode(store:Store, status: Int): Boolean {
            return store.waitTime == status || store.waitLevel == status
        }

        // Density-independent pixel values for map icons
        private fun getPinHeightDp() = 122f
        private fun getPinWidthDp() = 107f
        private fun getPinInsetDp() = 8f
        private fun getPinScaleFactor() = 1f
    }
}
