/*
 * Runs CheckInServer in-process and calls ServerClient against it, with await blocking until the
 * callback fires. One test checks errors: a 404 becomes a ServerException with the server's
 * message and status code. A dead server gives some other error, and both keep the caller's tag.
 * The other test creates a certificate with the JDK's keytool and serves https with it. It then
 * swaps the default SSLContext for one that trusts that certificate.
 */
package com.talratia.services

import async.ApiResponse
import checkinserver.CheckInServer
import com.talratia.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** ServerClient over https, and its error path: a failed call still answers its callback, as an error. */
@RunWith(RobolectricTestRunner::class)
class ServerClientTest {
    /**
     * Turns a callback call into a value: runUntil drives the loopers until the callback sets
     * response, and the assertion fails if it never does.
     */
    private fun await(call: (async.ResponseCallback) -> Unit): ApiResponse {
        var response: ApiResponse? = null
        call { response = it }
        assertTrue(AppDriver.runUntil { response != null })
        return response!!
    }

    @Test
    fun failedCallsReachTheCallbackAsErrors() {
        val server = CheckInServer()
        server.start()
        val client = ServerClient(server.baseUrl)

        // A non-2xx answer: the server's message and status code, with the caller's tag
        val notFound = await { client.getProducts(999, it) }
        assertTrue(notFound.isError)
        assertNull(notFound.data)
        // The tag is the store id the caller passed, as a Long.
        assertEquals(999L, notFound.tag)
        assertEquals(404, notFound.status)
        val error = notFound.error as ServerException
        assertEquals("No such store", error.message)
        assertEquals(404, error.statusCode)

        // No server to answer at all
        server.stop()
        val unreachable = await { client.getProducts(101, it) }
        assertTrue(unreachable.isError)
        // A connection failure is reported as some other exception, never a ServerException.
        assertFalse(unreachable.error is ServerException)
        assertEquals(101L, unreachable.tag)
    }

    @Test
    fun callsGoOverHttpsToAServerTheDeviceTrusts() {
        // A certificate of 127.0.0.1 that the device trusts, for this test
        val file = File.createTempFile("server", ".p12").apply { delete(); deleteOnExit() }
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", file.path,
            "-storetype", "PKCS12", "-storepass", "password", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
            "-ext", "SAN=ip:127.0.0.1", "-validity", "1").inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "password".toCharArray()) } }
        val serverTls = SSLContext.getInstance("TLS")
        // The server presents this key pair; no trust managers are given, and null selects the
        // default randomness.
        serverTls.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "password".toCharArray()) }.keyManagers, null, null)
        val deviceTls = SSLContext.getInstance("TLS")
        // The same keystore as trust material, so the client trusts exactly this self-signed
        // certificate.
        deviceTls.init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers, null)

        val server = CheckInServer()
        server.start(serverTls)
        val platformTls = SSLContext.getDefault()
        // The test expects ServerClient to pick up the default context, so it is replaced here and
        // restored in finally for later tests.
        SSLContext.setDefault(deviceTls)
        try {
            val products = await { ServerClient(server.baseUrl).getProducts(101, it) }
            assertFalse("${products.error}", products.isError)
            // Store 101 answers with two products over https.
            assertEquals(2, (products.data as org.json.JSONArray).length())
        } finally {
            SSLContext.setDefault(platformTls)
            server.stop()
        }
    }
}
