package app.branding

import async.ApiResponse
import checkinserver.CheckInServer
import com.google.android.gms.maps.model.LatLng
import com.talratia.AppDriver
import com.talratia.services.ServerClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

/** The rules the branding and store data rest on: the server's dates, localized look-ups, and the stores a search answers. */
@RunWith(RobolectricTestRunner::class)
class BrandingRulesTest {
    private val server = CheckInServer()
    private lateinit var client: ServerClient

    @Before
    fun startServer() {
        server.start()
        client = ServerClient(server.baseUrl)
    }

    @After
    fun stopServer() = server.stop()

    private fun await(call: (async.ResponseCallback) -> Unit): Any? {
        var response: ApiResponse? = null
        call { response = it }
        assertTrue(AppDriver.runUntil { response != null })
        assertFalse("${response!!.error}", response!!.isError)
        return response!!.data
    }

    private fun searchStores(): JSONArray =
        await { client.getStores(LatLng(30.25, -97.73), ConfigUtils.clientType(), null, null, it, null) } as JSONArray

    @Test
    fun serverDatesRoundTrip() {
        // What the server sends reads back to the same text, so a chosen appointment time matches its slot
        val sent = searchStores().getJSONObject(0).getString("date")
        assertEquals(sent, ConfigUtils.formatDate(ConfigUtils.parseDate(sent)))
        // The zone offset is honoured
        assertEquals(1772721000000L, ConfigUtils.parseDate("2026-03-05T09:30:00.000-0500")!!.time)
        // No value, or none in the server's format: no date
        assertNull(ConfigUtils.parseDate(""))
        assertNull(ConfigUtils.parseDate("05/03/2026 09:30"))
        assertNull(ConfigUtils.formatDate(null))
    }

    @Test
    fun localizedLookUpFallsBackToPlainKeyThenNone() {
        val json = JSONObject("""{"message":"Walk-ins welcome","title":"Shear","fr":{"message":"Sans rendez-vous"}}""")
        assertEquals("Sans rendez-vous", ConfigUtils.findLocalized(Locale.CANADA_FRENCH, json, "message"))
        assertEquals("Shear", ConfigUtils.findLocalized(Locale.FRENCH, json, "title"))
        assertEquals("Walk-ins welcome", ConfigUtils.findLocalized(Locale.GERMAN, json, "message"))
        assertSame(ConfigUtils.NONE, ConfigUtils.findLocalized(Locale.FRENCH, json, "missing"))
    }

    @Test
    fun serviceFilterIsSentInEnglishOnlyWhenTheBrandingOffersIt() {
        val strings = LocalizedStrings(JSONObject("""{"serviceFilters":["Haircut","Colour"],"fr":{"serviceFilters":["Coupe","Couleur"]}}"""), null)
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.FRENCH)
        try {
            assertEquals("Colour", strings.translateServiceFilter("Couleur"))
            assertEquals("", strings.translateServiceFilter("Barbe"))
            assertEquals("", strings.translateServiceFilter(null))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun templateFieldsKeepTheirEscapedPercentsAndStoresTheirUpdatedAddress() {
        val store = Store().apply { name = "Shear"; setStreet("210 Congress Ave"); setStreet2("Suite 4") }
        assertEquals("Shear: 20%", HtmlTemplate.render(HtmlTemplate.FACTORY.parse("<name,%s: 20%%>")!!, store))
        assertEquals("%", HtmlTemplate.render(HtmlTemplate.FACTORY.parse("<name,%%>")!!, store))
        assertEquals("", HtmlTemplate.render(HtmlTemplate.FACTORY.parse("<name,>")!!, store))

        // A fresh copy without the second address line takes it away
        store.update(Store().apply { name = "Shear"; setStreet("210 Congress Ave") })
        assertFalse(store.formatAddress(false).contains("Suite 4"))
    }

    @Test
    fun storeParserReadsTheStoresTheServerSends() {
        await { client.updateCheckIn(101, JSONObject().put("requestedEmployee", 201), it) }
        val json = searchStores()
        val stores = StoreParser().parse(json)

        assertEquals(listOf(102L, 101L, 103L), stores.map { it.id }) // nearest first
        val (riverside, downtown) = stores
        assertEquals("Shear Delight Downtown", downtown.name)
        assertEquals("210 Congress Ave, Austin, TX 78701", downtown.fullAddress)
        assertEquals(LatLng(30.2655, -97.7436), downtown.location)
        assertEquals(15, downtown.waitTime)
        assertEquals(1, downtown.queueLength)
        assertEquals(15, downtown.getEmployeeWaitTime(201))
        assertEquals(0, downtown.getEmployeeWaitTime(202))
        assertEquals(listOf("Haircut", "Colour"), downtown.products.map { it.toString() })
        assertEquals(listOf("Ana Lopez", "Ben Carter"), downtown.employees.map { it.displayName })
        assertEquals(listOf(301L, 302L), downtown.employees[0].productIds)

        for (day in 1..7) {
            assertEquals(day, downtown.getHours(day).weekday)
            assertFalse(downtown.getHours(day).hasSecondRange())
            assertTrue(riverside.getHours(day).hasSecondRange())
        }
        assertTrue(riverside.hasDate)
        assertEquals(json.getJSONObject(0).getString("date"), ConfigUtils.formatDate(riverside.date))
        assertNull(downtown.date)
    }
}
