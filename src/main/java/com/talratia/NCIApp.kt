/*
 * Keeps process-wide app state in one SharedPreferences file, "NetCheckInSettings": the guest's
 * queue entry, the store search state, a small cache from address queries to coordinates, cached
 * category info strings, review-prompt counters and geofence flags. onCreate sets the static
 * instance and loads each part once, and setters write changes back through the editor. The guest
 * and search save paths are skipped when the default strings report isPhi. Coordinates are stored
 * as JSON arrays of raw double bits, so they read back exactly. Geofencing goes through
 * maybeStartGeofencing, which checks queue status and permissions before startGeofencing registers
 * one enter-only fence around the store. Server info arrives in a callback that is posted to the
 * main looper before it is merged into preferences and the in-memory cache.
 */
package com.talratia

import async.ApiResponse
import app.branding.Booking
import app.branding.ConfigUtils
import app.branding.LocalizedStrings
import app.branding.Product
import app.branding.QueueEntry
import app.branding.Store
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.collection.LruCache
import androidx.core.content.ContextCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.talratia.activities.LocatorActivity
import com.talratia.activities.NciFirebaseMessagingService
import com.talratia.services.GeofenceBroadcastReceiver
import com.talratia.services.ServerClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import search.FetchMode
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

class NCIApp : Application() {
	/**
	 * Opened in onCreate before anything is loaded. Every persisted value below lives in this one
	 * file.
	 */
	lateinit var preferences: SharedPreferences
	/**
	 * Rebuilt from preferences by loadGuestState and written back by saveGuest.
	 */
	lateinit var guest: QueueEntry
	var store: Store? = null
	var requestedEmployee: Booking? = null
	private var reviewedAppVersion: String? = null
	/**
	 * Starts at the epoch, so with no stored review date the month count in shouldAskForReview is
	 * very large.
	 */
	private var lastReviewDate = Date(0L)
	/**
	 * In-memory mirror of NumCheckInsKey, reloaded by shouldAskForReview and checkVersionReset.
	 */
	private var numCheckIns = 0
	var storesList: ArrayList<Any>? = null
	var fetchPoint: LatLng? = null
	var storeLatLng: LatLng? = null
	var locatorActivity: LocatorActivity? = null
	/**
	 * Set only by the fetchInfoMap callback when a response is non-null and not an error.
	 * hasFetchedInfo reads it.
	 */
	private var fetchSucceeded = false
	var extraQueryText: String? = null
	var statusChanged = false

	/** The service filter of the store search, kept where the guest keeps its last filter type. */
	var filterKey: String
		get() = guest.filterType
		set(newValue) {
			guest.filterType = newValue
		}
	private var searchQuery: String? = null
	private var fetchMode = FetchMode.MANUAL_ADDRESS
	private var initialized = false
	/**
	 * Created in loadAddressCache. Reading or writing the cache before onCreate throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var addressCache: LruCache<String, LatLng>
	/**
	 * Set by cacheAddress when an entry changes. saveAddressCache writes nothing unless it is set.
	 */
	private var addressCacheDirty = false
	var showProducts = false
	/**
	 * Keyed by category name. fetchInfoMap asks for one category at a time.
	 */
	private val infoCache = HashMap<String, LocalizedStrings>(1)
	private var appointmentTime: Date? = null
	/**
	 * The same set instance is kept for the app's lifetime; setSelectedProducts refills it in
	 * place.
	 */
	private val selectedProducts: MutableSet<Product> = HashSet()
	/**
	 * Wall-clock milliseconds of the last fetch started by throttledRefresh. The initial 0 lets
	 * the first call through.
	 */
	private var lastInfoFetchTime: Long = 0

	override fun onCreate() {
		super.onCreate()

		// Assigned before the guard so that the companion get() has an instance whenever onCreate
		// has run.
		instance = this
		preferences = getSharedPreferences("NetCheckInSettings", MODE_PRIVATE)
		if (initialized) {
			return
		}
		// Strings are loaded first because the isPhi check and the category lookups below read
		// them.
		LocalizedStrings.load(resources)
		if (LocalizedStrings.getInstance().isPhi) {
			ServerClient.debugLogging = false
		}
		loadGuestState()
		loadSearchState()
		loadAddressCache()
		showProducts = preferences.getBoolean("ShouldShowProducts", false)
		// Runs after the other loads so that it sees the stored review version and check-in count.
		checkVersionReset()
		initialized = true
	}

	/**
	 * The stored form is one JSON object holding two parallel arrays: query strings and encoded
	 * coordinates. Index i of each array forms one entry. The cache keeps at most 5 entries and
	 * evicts the least recently used one.
	 */
	private fun loadAddressCache() {
		addressCache = LruCache(5)
		val storedValue = preferences.getString("AddressCacheKey", null)
		if (storedValue != null) {
			try {
				val bulkMap = JSONObject(storedValue)
				val keys = bulkMap.getJSONArray("QueryCacheKey")
				val addresses = bulkMap.getJSONArray("LocationCacheKey")
				// If the arrays differ in length, no entries are restored and the stored text is
				// kept as it is.
				if (keys.length() == addresses.length()) {
					val numEntries = keys.length()
					for (i in 0 until numEntries) {
						val query = keys.getString(i)
						val location = addresses.getJSONArray(i)
						addressCache.put(query, parseLatLng(location))
					}
				}
			} catch (ex: JSONException) {
				Log.w("NCIApp", "Lost cache")
				preferences.edit().remove("AddressCacheKey").apply()
			}
		}
	}

	fun saveAddressCache() {
		if (addressCacheDirty) {
			// The LruCache snapshot is ordered from least to most recently used, so reloading with
			// put in that order keeps the same recency.
			val snapshot = addressCache.snapshot()
			// The flag is cleared before the write. A cacheAddress call after this point marks the
			// cache dirty again.
			addressCacheDirty = false
			val keys = JSONArray()
			val locations = JSONArray()
			for ((key, value) in snapshot) {
				keys.put(key)
				if (value != null) {
					locations.put(latLngToJson(value))
				}
			}
			val bulkMap = JSONObject()
			try {
				bulkMap.put("QueryCacheKey", keys)
				bulkMap.put("LocationCacheKey", locations)
			} catch (ex: JSONException) {
				Log.wtf("NCIApp", ex)
				// A JSON error here is turned into an Error, which ends the process instead of
				// saving a partial cache.
				throw Error(ex)
			}
			val editor = preferences.edit()
			editor.putString("AddressCacheKey", bulkMap.toString())
			editor.apply()
		}
	}

	/**
	 * Missing keys fall back to defaults: store and invoice ids 0, status WAITING, no messaging,
	 * an empty filter, check-in time 0. Status is stored as the enum's ordinal.
	 */
	private fun loadGuestState() {
		guest = QueueEntry()
		guest.extras = getMapPref("GuestFormValues")
		guest.storeId = preferences.getLong("GuestStoreIdKey", 0L)
		guest.partyId = preferences.getLong("GuestInvoiceKey", 0L)
		guest.status = preferences.getInt("GuestStatusKey", QueueEntry.QueueStatus.WAITING.ordinal)
		guest.canMessage = preferences.getBoolean("GuestCanMessageKey", false)
		guest.date = ConfigUtils.parseDate(preferences.getString("GuestAppointmentTimeKey", null))
		guest.setEmployeeName(preferences.getString("GuestEmployeeNameKey", null))
		guest.filterType = preferences.getString("LastFilterTypeKey", "") ?: ""
		guest.checkInTime = preferences.getLong("CheckInTimeKey", 0L)
		guest.isBackgroundDenied = preferences.getBoolean("GuestDidDenyBackgroundKey", false)
		// Null when the key is absent. Malformed text is also removed and gives null (see
		// getLatLngPref).
		storeLatLng = getLatLngPref("GuestStoreLatlngKey", null)
	}

	private fun loadSearchState() {
		searchQuery = preferences.getString("SearchQueryKey", null)
		// The mode is stored by enum name in saveSearchState. When the key is missing, the current
		// default mode's name is used.
		fetchMode = FetchMode.valueOf(preferences.getString("FetchModeKey", fetchMode.toString()) ?: "")
		fetchPoint = getLatLngPref("FetchPointKey", null)
	}

	/**
	 * A successful response is merged into the stored CategoryInfo. Then, whatever the outcome,
	 * each requested category found in storage is rebuilt into infoCache, so earlier cached info
	 * still applies after a failed fetch.
	 */
	private fun handleInfoMapResponse(response: ApiResponse?) {
		if (response != null && !response.isError()) {
			saveInfoMap(response.getData() as JSONObject?)
		} else {
			Log.d("InfoMap", "error fetching info map", response?.getError())
		}

		// regardless of error, we load any info we have cached already
		val categories = (response?.getTag() as List<String?>?) ?: ArrayList()
		for (category in categories) {
			val categoryMap: JSONObject? = getInfoMapEntry(category ?: "")
			if (categoryMap != null) {
				infoCache[category ?: ""] = LocalizedStrings(categoryMap, LocalizedStrings.getInstance())
			}
		}
	}

	private fun getInfoMapEntry(category: String): JSONObject? {
		// Re-reads and parses the whole CategoryInfo preference on every call.
		val categoryInfo: JSONObject? = loadCategoryInfo()
		return categoryInfo?.optJSONObject(category)
	}

	fun getGeofenceNearbyUrl(): String? {
		return preferences.getString("geofenceNearbyUrlKey", null)
	}

	private fun loadCategoryInfo(): JSONObject? {
		// Null when nothing is stored or the stored text is not a JSON object.
		val contents = preferences.getString("CategoryInfo", null) ?: return null
		return try {
			JSONObject(contents)
		} catch (ex: JSONException) {
			Log.d("InfoMap", "cached maps are invalid")
			null
		}
	}

	/**
	 * With nothing stored yet, the response is saved as it is. Otherwise its keys are merged over
	 * the stored object, so categories missing from the response are kept.
	 */
	private fun saveInfoMap(infoMap: JSONObject?) {
		val deviceInfo: JSONObject? = loadCategoryInfo()
		if (deviceInfo == null) {
			saveCategoryInfo(infoMap)
			return
		}
		mergeJson("InfoMap", infoMap, deviceInfo)
		saveCategoryInfo(deviceInfo)
	}

	/**
	 * Copies only top-level keys, so a nested object replaces the stored one whole. Example:
	 * stored {a:1,b:2} and new {b:3} give {a:1,b:3}. A null infoMap copies nothing.
	 */
	private fun mergeJson(logId: String, infoMap: JSONObject?, deviceInfo: JSONObject) {
		try {
			val categoryInfo: JSONObject = infoMap ?: JSONObject()
			val keys = categoryInfo.keys()
			while (keys.hasNext()) {
				val key = keys.next()
				val info = categoryInfo.get(key)
				deviceInfo.put(key, info)
			}
		} catch (ex: JSONException) {
			Log.wtf(logId, "error copying json entries", ex)
			throw Error("error copying json entries", ex)
		}
	}

	private fun saveCategoryInfo(deviceInfo: JSONObject?) {
		val editor = preferences.edit()
		// A null object is written as the text "null". loadCategoryInfo cannot parse that text and
		// reports it as null.
		editor.putString("CategoryInfo", deviceInfo.toString())
		editor.apply()
	}

	fun getStoreInfo(store: Store?): LocalizedStrings {
		// The lookup is keyed by the current default category, not by the store argument. With
		// nothing cached, the default strings are returned.
		val category = LocalizedStrings.getInstance().category
		return infoCache[category] ?: LocalizedStrings.getInstance()
	}

	fun getLatLngPref(name: String?, other: LatLng?): LatLng? {
		// An absent key returns the caller's fallback.
		val coords = preferences.getString(name, null) ?: return other
		return try {
			parseLatLng(JSONArray(coords))
		} catch (ex: JSONException) {
			Log.w("NCIApp", "Bad format: $coords", ex)
			val editor = preferences.edit()
			// Malformed text is removed right away with commit, so the next read sees the key as
			// absent.
			putLatLng(editor, name, null).commit()
			other
		}
	}

	fun putLatLng(editor: SharedPreferences.Editor, name: String?, coords: LatLng?): SharedPreferences.Editor {
		// A null value removes the key. The same editor is returned so calls can be chained, as
		// saveGuest does.
		if (coords == null) {
			editor.remove(name)
			return editor
		}
		editor.putString(name, latLngToJson(coords).toString())
		return editor
	}

	fun getMapPref(name: String?): Map<String?, Any?> {
		// An absent or unparsable value gives an empty map.
		val map: Map<String?, Any?>? = parseMap(preferences.getString(name, null), emptyMap<String?, Any?>())
		return map ?: emptyMap<String?, Any?>()
	}

	fun putMap(editor: SharedPreferences.Editor, name: String?, map: Map<String?, Any?>?): SharedPreferences.Editor {
		// A null map is stored as an empty JSON object.
		editor.putString(name, JSONObject(map ?: HashMap<String?, Any?>()).toString())
		return editor
	}

	fun getMapExtra(bundle: Bundle?, name: String?, other: Map<String?, Any?>?): Map<String?, Any?>? {
		if (bundle == null) {
			return other
		}
		// The bundle value is expected as JSON text in a char sequence.
		return parseMap(bundle.getCharSequence(name), other)
	}

	fun parseMap(text: CharSequence?, other: Map<String?, Any?>?): Map<String?, Any?>? {
		// Returns the fallback both for null text and for text that fails to parse.
		if (text != null) {
			return try {
				ConfigUtils.parseJsonMap(text.toString())
			} catch (ex: JSONException) {
				Log.w("NCIApp", "failed to parse JSON map", ex)
				other
			}
		}
		return other
	}

	fun hadGeofence(): Boolean {
		// Set true when a fence is added and false when it is removed. removeGeofenceIfAdded
		// checks it before removing.
		return preferences.getBoolean("hadGeofenceKey", false)
	}

	fun setHadGeofence(newValue: Boolean) {
		preferences.edit().putBoolean("hadGeofenceKey", newValue).apply()
	}

	fun saveReminders(renewReminders: Map<String?, Any?>?) {
		val editor = preferences.edit()
		putMap(editor, "Reminders", renewReminders)
		editor.apply()
	}

	fun setBackgroundDisclosureShown(newValue: Boolean) {
		preferences.edit().putBoolean("didShowBackgroundLocationProminentDisclosure", newValue).apply()
	}

	val isBackgroundDisclosureShown: Boolean
		get() = preferences.getBoolean("didShowBackgroundLocationProminentDisclosure", false)
	val notificationPromptCount: Int
		get() = preferences.getInt("numberOfNotificationsPermissionsPrompts", 0)

	fun setNotificationPromptCount(newValue: Int) {
		preferences.edit().putInt("numberOfNotificationsPermissionsPrompts", newValue).apply()
	}

	fun getSelectedProducts(): MutableSet<Product> {
		// Returns the live set, which buildRequestJson reads, so changes made through it go into
		// the next request.
		return selectedProducts
	}

	fun setSelectedProducts(newValue: Set<Product>) {
		// An equal set leaves the contents untouched. Otherwise the contents are replaced.
		if (selectedProducts != newValue) {
			selectedProducts.clear()
			selectedProducts.addAll(newValue)
		}
	}

	fun getAppointmentTime(): Date? {
		return appointmentTime
	}

	fun setAppointmentTime(newValue: Date?) {
		appointmentTime = ConfigUtils.copyDate(newValue)
	}

	fun setOverrideBase(newValue: String?) {
		// Sets the ServerClient static override and also persists it.
		ServerClient.baseUrlOverride = newValue
		val editor = preferences.edit()
		editor.putString("OverrideBaseKey", newValue)
		editor.apply()
	}

	/**
	 * Starts from the guest's form extras, then adds fixed fields that replace any extra with the
	 * same name. A JSON error is printed, and the object built so far is returned.
	 */
	fun buildRequestJson(sendToken: Boolean): JSONObject {
		val requestJson = JSONObject()
		try {
			for ((key, value) in guest.extras) {
				requestJson.put(key, value)
			}

			requestJson.put("source", "android")
			val token: CharSequence? = NciFirebaseMessagingService.fcmToken
			// JSON null is sent when the token is not wanted or is missing or empty.
			if (!sendToken || token == null || token.length <= 0) {
				requestJson.put("androidDeviceToken", JSONObject.NULL)
			} else requestJson.put("androidDeviceToken", NciFirebaseMessagingService.fcmToken)

			val products = ArrayList<Long>(selectedProducts.size)
			for (s in selectedProducts) {
				products.add(s.id)
			}
			requestJson.put("products", JSONArray(products))

			val employee = requestedEmployee
			// Only a positive employee id is sent.
			if (employee != null && employee.id > 0) {
				requestJson.put("requestedEmployee", employee.id)
			}

			val apptTime = appointmentTime
			if (apptTime != null) {
				requestJson.put("appointmentTime", ConfigUtils.formatDate(apptTime))
			}

			var locale = Locale.getDefault().language
			locale = locale.lowercase(Locale.getDefault())
			// Example: a language of "en" is sent. An empty language code is left out.
			if (locale.isNotEmpty() && locale.length <= 3) {
				requestJson.put("locale", locale)
			}
		} catch (ex: JSONException) {
			ex.printStackTrace()
		}
		return requestJson
	}

	/**
	 * Returns null on success or when the input is null. Returns the parse exception otherwise.
	 */
	fun applyGuestStatusJson(guestStatus: JSONObject?): JSONException? {
		var exWhileParsing: JSONException? = null
		if (guestStatus == null) {
			return exWhileParsing
		}

		var newCount = -1
		var newStatus = QueueEntry.defaultStatus
		var newCanMessage = false
		// All three fields are read before any is applied. If wait, status or canMessage is
		// missing or has the wrong type, the guest is not partly updated.
		try {
			newCount = guestStatus.getInt("wait")
			newStatus = guestStatus.getInt("status")
			newCanMessage = guestStatus.getBoolean("canMessage")
		} catch (ex: JSONException) {
			exWhileParsing = ex
		}
		if (exWhileParsing != null) return exWhileParsing

		guest.updatePosition(newCount)
		guest.status = newStatus
		guest.canMessage = newCanMessage
		// Persists the new queue state, unless isPhi makes saveGuest skip the write.
		saveGuest()

		return exWhileParsing
	}

	/**
	 * Each element is a long holding a double's raw IEEE 754 bits: index 0 is latitude and index 1
	 * is longitude. A format error is rethrown as an unchecked exception.
	 */
	fun parseLatLng(coordEncoding: JSONArray): LatLng {
		try {
			val x = java.lang.Double.longBitsToDouble(coordEncoding.getLong(0))
			val y = java.lang.Double.longBitsToDouble(coordEncoding.getLong(1))
			return LatLng(x, y)
		} catch (ex: JSONException) {
			Log.w("NCIApp", "Bad format: $coordEncoding", ex)
			throw RuntimeException(ex.message, ex)
		}
	}

	fun latLngToJson(coords: LatLng): JSONArray {
		val coord = JSONArray()
		// Raw bits keep the exact value. For example, a latitude of 1.0 is stored as
		// 4607182418800017408.
		coord.put(java.lang.Double.doubleToRawLongBits(coords.latitude))
		coord.put(java.lang.Double.doubleToRawLongBits(coords.longitude))
		return coord
	}

	fun setNumCheckIns(newValue: Int) {
		// Writes only when the count changes.
		if (newValue != numCheckIns) {
			numCheckIns = newValue
			val editor = preferences.edit()
			editor.putInt("NumCheckInsKey", numCheckIns)
			editor.apply()
		}
	}

	fun getSavedNumCheckIns(): Int {
		return preferences.getInt("NumCheckInsKey", 0)
	}

	/**
	 * Check-in count and review date are reloaded from preferences. reviewedAppVersion uses the
	 * field set by checkVersionReset. Example: 130 days since the last review is 11,232,000,000
	 * ms. Divided by 2,629,800,000, that gives 4, so with 3 check-ins and a reviewed version other
	 * than "2.4.5" this returns true.
	 */
	fun shouldAskForReview(): Boolean {
		numCheckIns = getSavedNumCheckIns()
		lastReviewDate = getLastReviewDate()
		// whole months (of 30.4375 days) since the last review
		val monthsSinceReview = (Date().time - lastReviewDate.time) / 2629800000L
		return "2.4.5" != reviewedAppVersion && numCheckIns >= 3 && monthsSinceReview >= 4L
	}

	fun getFetchMode(): FetchMode {
		return fetchMode
	}

	fun setFetchMode(newValue: FetchMode) {
		// Saves only when the mode changes.
		if (fetchMode !== newValue) {
			fetchMode = newValue
			saveSearchState()
		}
	}

	fun getSearchQuery(): String? {
		return searchQuery
	}

	fun setSearchQuery(newValue: String?) {
		// Always saves, even when the value has not changed.
		searchQuery = newValue
		saveSearchState()
	}

	fun getDirectionsOrigin(): String? {
		val point = fetchPoint
		val query = searchQuery
		if (query != null && point != null) {
			return query + "@" + point.latitude + "," + point.longitude
		}
		if (point != null) {
			return "" + point.latitude + "," + point.longitude
		}
		return null
	}

	fun hasFetchedInfo(): Boolean {
		return fetchSucceeded
	}

	/**
	 * Registers one fence with the fixed id: radius 100 m, a 6-hour lifetime and enter transitions
	 * only. The enter initial trigger fires at once if the device is already inside. Success marks
	 * the fence active and records hadGeofence. Failure is only logged.
	 */
	private fun startGeofencing(serverService: ServerClient, store: Store?) {
		if (isGeofenceActive) return

		// if store has no coordinates we can't register a geofence
		val storeCoords: LatLng? = store?.getLocation()
		if (store == null || storeCoords == null) return

		// all good for geofence begin
		setGeofenceNearbyUrl(serverService.nearbyInvoiceUrl(guest.partyId, guest.toMap()))
		val geofence: Geofence = Geofence.Builder()
			.setRequestId(geofenceId)
			.setCircularRegion(storeCoords.latitude, storeCoords.longitude, GEOFENCE_RADIUS_METERS.toFloat())
			.setExpirationDuration(GEOFENCE_EXPIRATION_MILLIS)
			.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
			.build()

		val request: GeofencingRequest = GeofencingRequest.Builder()
			.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
			.addGeofence(geofence)
			.build()
		val intent = Intent(this, GeofenceBroadcastReceiver::class.java)
		// UPDATE_CURRENT with request code 0 reuses one PendingIntent to the receiver. The
		// geofencing API needs it to be mutable so that location services can add the event
		// extras.
		val flags = PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
		val pending = PendingIntent.getBroadcast(this, 0, intent, flags)
		val geofencingClient = LocationServices.getGeofencingClient(this)

		// geofence only needs basic location, so fine or coarse is enough
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
			&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
		) return
		@SuppressLint("MissingPermission") val task: Task<Void> = geofencingClient.addGeofences(request, pending)
		task
			.addOnSuccessListener {
				if (Log.isLoggable(GeofenceBroadcastReceiver.TAG, Log.INFO)) {
					Log.i(GeofenceBroadcastReceiver.TAG, "Geofence added successfully")
				}
				isGeofenceActive = true
				setHadGeofence(true)
			}
			.addOnFailureListener(OnFailureListener {
				if (Log.isLoggable(GeofenceBroadcastReceiver.TAG, Log.ERROR)) {
					Log.e(GeofenceBroadcastReceiver.TAG, "Geofence error adding")
				}
			})
	}

	/**
	 * Can clear the persisted flags first. A removal is sent only when location permission is held
	 * and a fence was recorded. hadGeofence is reset only when the removal succeeds.
	 */
	fun removeGeofenceIfAdded(clearState: Boolean) {
		if (clearState) {
			clearGeofenceState()
		}
		if (hasLocationPermission(this) && hadGeofence()) {
			val geofencingClient = LocationServices.getGeofencingClient(this)
			geofencingClient.removeGeofences(listOf(geofenceId))
				.addOnSuccessListener {
					if (Log.isLoggable(GeofenceBroadcastReceiver.TAG, Log.INFO)) {
						Log.i(GeofenceBroadcastReceiver.TAG, "Geofence removed successfully")
					}
					setHadGeofence(false)
				}
				.addOnFailureListener(OnFailureListener {
					if (Log.isLoggable(GeofenceBroadcastReceiver.TAG, Log.ERROR)) {
						Log.e(GeofenceBroadcastReceiver.TAG, "Geofence error removing")
					}
				})
		}
	}

	/**
	 * Backed by preferences, so it survives process restarts. Each read goes to the preferences
	 * file.
	 */
	var isGeofenceActive: Boolean
		get() = preferences.getBoolean("geofenceActiveKey", false)
		set(newValue) {
			preferences.edit().putBoolean("geofenceActiveKey", newValue).apply()
		}
	var isGeofenceInProgress: Boolean
		get() = preferences.getBoolean("geofenceReceivedInProgressKey", false)
		set(newValue) {
			preferences.edit().putBoolean("geofenceReceivedInProgressKey", newValue).apply()
		}

	fun getDefaultStrings(): LocalizedStrings {
		return LocalizedStrings.getInstance()
	}

	fun isPhi(): Boolean {
		return getDefaultStrings().isPhi
	}

	/**
	 * True only when a fence is wanted, the device runs Android 10 or later, foreground location
	 * is granted, the guest has not denied it, and background location is still not granted.
	 */
	fun shouldRequestBackgroundLocation(context: Context, wantsGeofence: Boolean): Boolean {
		return wantsGeofence && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hasLocationPermission(context)
				&& !guest.isBackgroundDenied
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
	}

	/**
	 * Resets the nearby URL and both flags. It does not touch hadGeofence or any registered fence.
	 */
	fun clearGeofenceState() {
		setGeofenceNearbyUrl(null)
		isGeofenceActive = false
		isGeofenceInProgress = false
	}

	fun getCachedAddress(addressQuery: String): LatLng? {
		return addressCache.get(addressQuery)
	}

	fun cacheAddress(addressQuery: String, location: LatLng) {
		// The comparison uses LatLng equality. The get call also marks the entry as recently used.
		if (location != addressCache.get(addressQuery)) {
			addressCache.put(addressQuery, location)
			addressCacheDirty = true
		}
	}

	/**
	 * Saves the current state of the guest to the app's user preferences.
	 */
	fun saveGuest() {
		// When isPhi, nothing about the guest is persisted.
		if (isPhi()) {
			return
		}
		val editor = preferences.edit()
		putMap(editor, "GuestFormValues", guest.extras)
		// Each call returns the same editor, so the rest of the chain writes into it. A null
		// storeLatLng removes the stored coordinates.
		putLatLng(editor, "GuestStoreLatlngKey", storeLatLng)
			.putLong("GuestStoreIdKey", guest.storeId)
			.putLong("GuestInvoiceKey", guest.partyId)
			.putInt("GuestStatusKey", guest.status)
			.putBoolean("GuestCanMessageKey", guest.canMessage)
			.putString("GuestAppointmentTimeKey", ConfigUtils.formatDate(guest.date))
			.putString("LastFilterTypeKey", guest.filterType)
			.putLong("CheckInTimeKey", guest.checkInTime)
			.putBoolean("GuestDidDenyBackgroundKey", guest.isBackgroundDenied)
		editor.apply()
	}

	/**
	 * In the foreground with a locator screen, the fence is removed along with its state and the
	 * screen is refreshed. Otherwise the state is cleared and the fence id is removed, with no
	 * permission or hadGeofence check and without resetting hadGeofence.
	 */
	fun refreshLocator() {
		if (NciFirebaseMessagingService.isInForeground() && locatorActivity != null) {
			removeGeofenceIfAdded(true)
			locatorActivity?.updateStoreUi()
			return
		}
		clearGeofenceState()
		val geofencingClient = LocationServices.getGeofencingClient(this)
		geofencingClient.removeGeofences(listOf(geofenceId))
	}

	fun saveSearchState() {
		// When isPhi, search state is not persisted.
		if (isPhi()) {
			return
		}
		val editor = preferences.edit()
		// An empty query is treated like null and removes the key.
		if (searchQuery == null || searchQuery?.length == 0) {
			editor.remove("SearchQueryKey")
		} else {
			editor.putString("SearchQueryKey", searchQuery)
		}
		editor.putString("FetchModeKey", fetchMode.toString())
		// A null fetchPoint leaves any previously stored point in place.
		if (fetchPoint != null) {
			putLatLng(editor, "FetchPointKey", fetchPoint)
		}
		editor.apply()
	}

	fun refreshLocatorIfVisible() {
		if (NciFirebaseMessagingService.isInForeground()) {
			locatorActivity?.updateStoreUi()
		}
	}

	fun setReviewedAppVersion(newValue: String?) {
		// Writes only on change. A null value removes the key, because putString with null acts as
		// remove.
		if (!ConfigUtils.stringsEqual(newValue, reviewedAppVersion)) {
			reviewedAppVersion = newValue
			val editor = preferences.edit()
			editor.putString("ReviewedAppVersionKey", newValue)
			editor.apply()
		}
	}

	/**
	 * A stored reviewed version other than "2.4.5" resets the check-in count to 0 and clears the
	 * version. Example: "2.4.4" is reset, while null or "2.4.5" are left alone.
	 */
	fun checkVersionReset() {
		reviewedAppVersion = getReviewedAppVersion()
		numCheckIns = getSavedNumCheckIns()
		if ("2.4.5" != reviewedAppVersion && reviewedAppVersion != null) {
			setNumCheckIns(0)
			setReviewedAppVersion(null)
		}
	}

	fun setLastReviewDate(newValue: Date) {
		// Stored as epoch milliseconds and read back by getLastReviewDate.
		if (newValue !== lastReviewDate) {
			lastReviewDate = newValue
			val editor = preferences.edit()
			editor.putLong("LastReviewDateKey", lastReviewDate.time)
			editor.apply()
		}
	}

	fun setGeofenceNearbyUrl(geofenceNearbyUrl: String?) {
		// Null removes the key, so getGeofenceNearbyUrl then returns null.
		val editor = preferences.edit()
		editor.putString("geofenceNearbyUrlKey", geofenceNearbyUrl)
		editor.apply()
	}

	fun getReviewedAppVersion(): String? {
		return preferences.getString("ReviewedAppVersionKey", null)
	}

	fun getLastReviewDate(): Date {
		// A missing value gives the epoch.
		val time = preferences.getLong("LastReviewDateKey", 0)
		return Date(time)
	}

	/**
	 * Requests only the current default category. The same list is passed as the tag so that the
	 * handler knows which categories to rebuild. The callback is posted to the main looper, so
	 * infoCache and fetchSucceeded change on the main thread.
	 */
	fun fetchInfoMap(serverService: ServerClient) {
		val storeType = LocalizedStrings.getInstance().category
		val categories = listOf(storeType)
		serverService.getStoreInfo(categories, { response: ApiResponse? ->
			Handler(mainLooper).post { handleInfoMapResponse(response)
				if (response?.isError() == false) {
					fetchSucceeded = true
				} }
		}, categories)
	}

	fun isOverrideBaseDefault(): Boolean {
		val currentOverrideBase = ServerClient.baseUrlOverride
		// With no override, this is true only for the "Unknown" category. With an override, it is
		// true when the override equals the default query string.
		if (currentOverrideBase == null) return LocalizedStrings.getInstance().category == "Unknown" else return currentOverrideBase == getDefaultQuery()
	}

	fun throttledRefresh(serverService: ServerClient) {
		val currentTime = System.currentTimeMillis()
		// Example: last fetch at 1,000,000 ms and now 1,200,000 ms. The gap of 200,000 is under
		// 300,000, so the call is skipped. The time is recorded before fetching, so a failed fetch
		// also holds off retries for five minutes.
		if (currentTime - lastInfoFetchTime < 60 * 5 * 1000) { // under 5 minutes
			return
		}
		lastInfoFetchTime = currentTime
		fetchInfoMap(serverService)
	}

	fun createServerService(): ServerClient {
		// Both URLs go through getOverrideResId, so an "_override_" resource replaces the default
		// when one exists.
		val overrideBase: String = if (isOverrideBaseDefault()) getDefaultQuery() else fallbackSearch
		return ServerClient(overrideBase)
	}

	fun getDefaultQuery(): String {
		return getString(getOverrideResId(R.string.default_query))
	}

	val fallbackSearch: String
		get() = getString(getOverrideResId(R.string.search_url))

	/**
	 * Starts a fence only for a store with details, a guest still WAITING, foreground location
	 * permission and no active fence. On Android 10 and later, background location must also be
	 * granted.
	 */
	fun maybeStartGeofencing(serverService: ServerClient, store: Store?) {
		if (store == null) {
			return  // don't register if no store
		}
		val canStartGeofence =
			((store.hasDetails
				&& guest.status == QueueEntry.QueueStatus.WAITING.ordinal
				&& hasLocationPermission(this) // geofence only need basic location services so check for both fine and coarse
				&& !isGeofenceActive))
		var shouldStartGeofence = canStartGeofence

		// from Android 10 on, background location is needed as well
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
			&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
		) {
			shouldStartGeofence = false
		}

		if (shouldStartGeofence) {
			// Clearing the state first also resets the nearby URL before startGeofencing stores a
			// new one.
			clearGeofenceState()
			startGeofencing(serverService, store)
		}
	}

	/**
	 * Returns without doing anything when the store has no location. With no origin, a geo: URI
	 * centred on the store is used. Otherwise a maps URL with start and destination addresses is
	 * used.
	 */
	fun openDirections(activity: Activity, store: Store) {
		val intent = Intent(Intent.ACTION_VIEW)
		intent.component = ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
		val origin = getDirectionsOrigin()
		val location = store.getLocation() ?: return
		if (origin == null) {
			intent.data = Uri.parse("geo:0,0?q=" + Uri.encode(store.getFullAddress() + "(" + store.getName() + ")") + "@"
					+ location.latitude + "," + location.longitude)
		} else {
			intent.data = Uri.parse("http://maps.google.com/maps?saddr=" + Uri.encode(origin) + "&daddr=" + Uri.encode(store.getFullAddress() + "("
					+ store.getName() + ")") + "@" + location.latitude + "," + location.longitude + "&t=m&view=map")
		}
		try {
			activity.startActivity(intent)
		} catch (ex: Exception) {
			// Google Maps is missing, let any map app handle it
			intent.component = null
			try {
				activity.startActivity(intent)
			} catch (e: ActivityNotFoundException) {
				Log.w("NCIApp", "No app shows directions", e)
			}
		}
	}

	/**
	 * Example: "com.talratia:string/default_query" becomes
	 * "com.talratia:string/_override_default_query". That resource's id is returned if it exists;
	 * otherwise the default id is returned.
	 */
	fun getOverrideResId(defaultResId: Int): Int {
		val resName: String? = resources.getResourceName(defaultResId)
		if (resName != null) {
			val overrideName: String = Regex("/").replace(resName, "/_override_")
			val overrideResId: Int = resources.getIdentifier(overrideName, null, null)
			if (overrideResId != 0) {
				if (overrideLogEnabled) {
					Log.v("ResidOverride", "Found replacement for $resName")
				}
				return overrideResId
			}
		}
		if (overrideLogEnabled) {
			Log.v("ResidOverride", "No replacement found for $resName")
		}
		return defaultResId
	}

	companion object {
		/**
		 * Set in onCreate. Reading it before then throws.
		 */
		lateinit var instance: NCIApp
			private set

		/**
		 * The id is fixed, so re-adding a fence replaces the earlier one rather than adding a
		 * second.
		 */
		private var geofenceId = "com.talratia.geofence"
		/**
		 * Evaluated once, when the class is loaded.
		 */
		private val overrideLogEnabled: Boolean = Log.isLoggable("ResidOverride", Log.VERBOSE)

		fun get(): NCIApp {
			return instance
		}

		/**
		 * Either fine or coarse location is enough.
		 */
		fun hasLocationPermission(context: Context): Boolean {
			return ContextCompat.checkSelfPermission(
				context,
				Manifest.permission.ACCESS_FINE_LOCATION
			) == PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(
						context,
						Manifest.permission.ACCESS_COARSE_LOCATION
					) == PackageManager.PERMISSION_GRANTED
		}

		const val GEOFENCE_RADIUS_METERS = 100 // 100 meters
		const val GEOFENCE_EXPIRATION_MILLIS = 6 * 60 * 60 * 1000L // 6 hours
	}
}
