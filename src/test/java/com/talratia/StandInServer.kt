package com.talratia

import checkinserver.CheckInServer
import com.talratia.services.ServerClient
import org.junit.rules.ExternalResource

/** Starts the check-in server stand-in for each test and points the app's ServerClient at it. */
class StandInServer : ExternalResource() {
    private val server = CheckInServer()
    val baseUrl: String get() = server.baseUrl

    override fun before() {
        server.start()
        ServerClient.baseUrlOverride = server.baseUrl
    }

    override fun after() {
        // runCatching also covers a server that the test already stopped through stop().
        runCatching { server.stop() }
        // Cleared so that no later test inherits this server's URL.
        ServerClient.baseUrlOverride = null
    }

    fun stop() = server.stop()
}
