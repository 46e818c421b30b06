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

/** ServerClient's error path: a failed call still answers its callback, as an error. */
@RunWith(RobolectricTestRunner::class)
class ServerClientTest {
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
        assertEquals(999L, notFound.tag)
        assertEquals(404, notFound.status)
        val error = notFound.error as ServerException
        assertEquals("No such store", error.message)
        assertEquals(404, error.statusCode)

        // No server to answer at all
        server.stop()
        val unreachable = await { client.getProducts(101, it) }
        assertTrue(unreachable.isError)
        assertFalse(unreachable.error is ServerException)
        assertEquals(101L, unreachable.tag)
    }
}
