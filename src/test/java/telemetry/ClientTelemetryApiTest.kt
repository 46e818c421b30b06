/*
 * One test calls ClientTelemetryApi.log on the Robolectric application and waits on the returned
 * Task through AppDriver.runUntil before checking how it ended.
 */
package telemetry

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.internal.TelemetryData
import com.google.android.gms.common.internal.TelemetryLoggingOptions
import com.talratia.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ClientTelemetryApiTest {
    /** Without Google Play services the telemetry request ends failed with the connection's ApiException. */
    @Test
    fun logEndsWithConnectionFailure() {
        val client = ClientTelemetryApi(RuntimeEnvironment.getApplication(), TelemetryLoggingOptions.builder().build())
        val task = client.log(TelemetryData(1, null))
        // A false result from runUntil means the limit passed first; the test then fails with this
        // message rather than reading an unfinished task.
        assertTrue("task never completed", AppDriver.runUntil(10000) { task.isComplete })
        assertFalse(task.isSuccessful)
        // The cast expects an ApiException; any other exception type fails the test with a
        // ClassCastException.
        assertEquals(CommonStatusCodes.API_NOT_CONNECTED, (task.exception as ApiException).statusCode)
    }
}
