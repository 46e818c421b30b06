/*
 * Builds the check-in service's URLs and sends its requests through Apache HttpClient. Most public
 * calls build a request, queue it with submit on a shared pool of daemon threads and return at
 * once. The worker runs execute, which opens a fresh client for the one request, turns a non-2xx
 * status into ServerException and parses the body as any JSON value; the outcome reaches the
 * callback on that worker thread. https goes through a TLS socket factory built on the platform's
 * own TLS.
 */
package com.talratia.services

import android.util.Log

import async.ApiResponse
import async.ResponseCallback

import com.google.android.gms.maps.model.LatLng

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLEncoder
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

import org.apache.http.HttpHost
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.methods.HttpPut
import org.apache.http.client.methods.HttpRequestBase
import org.apache.http.client.methods.HttpUriRequest
import org.apache.http.config.RegistryBuilder
import org.apache.http.conn.socket.ConnectionSocketFactory
import org.apache.http.conn.socket.LayeredConnectionSocketFactory
import org.apache.http.conn.socket.PlainConnectionSocketFactory
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.HttpClients
import org.apache.http.impl.conn.BasicHttpClientConnectionManager
import org.apache.http.protocol.HttpContext
import org.apache.http.util.EntityUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The app's client of its check-in web service. The asynchronous calls run off the main thread and answer
 * their callback with an ApiResponse: the parsed JSON, or the error, with the caller's tag (the store id,
 * or the party id, where the caller gives none).
 */
class ServerClient(private val baseUrl: String) {
    /**
     * Shared by every instance; url reads baseUrlOverride on each call, so setting it affects only
     * URLs built afterwards.
     */
    companion object {
        /** When set, replaces the base URL of every client. */
        var baseUrlOverride: String? = null
        /**
         * When true, execute logs each answer's method, URI and status at debug level.
         */
        var debugLogging = true
        /**
         * Reuses an idle thread per submitted request or starts one; daemon threads do not keep
         * the process alive.
         */
        private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

        /**
         * Unlike the parser submit uses, this accepts only a JSON object and throws JSONException
         * for an array or a bare value.
         */
        fun objectParser(): (String) -> Any? = { JSONObject(it) }
    }

    /** Runs one request and returns its parsed body; a non-2xx answer throws ServerException. */
    fun execute(request: HttpUriRequest, parser: (String) -> Any?): Any? {
        // A new connection manager and client per request, both closed by use once the response is
        // read.
        val connections = BasicHttpClientConnectionManager(RegistryBuilder.create<ConnectionSocketFactory>()
            .register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", TlsSocketFactory).build())
        HttpClients.custom().setConnectionManager(connections).build().use { client ->
            client.execute(request).use { response ->
                val status = response.statusLine.statusCode
                val body = if (response.entity == null) "" else EntityUtils.toString(response.entity, "UTF-8")
                if (debugLogging) Log.d("ServerClient", "${request.method} ${request.uri} -> $status")
                if (status !in 200..299) {
                    // The error text is a JSON body's "message"; a body that is not JSON or lacks
                    // the key falls back to the reason phrase. A 404 with {"message":"Not found"}
                    // throws ServerException("Not found", 404).
                    val message = try { JSONObject(body).getString("message") } catch (e: JSONException) { response.statusLine.reasonPhrase }
                    throw ServerException(message, status)
                }
                // Runs on the calling thread and blocks on the network, so it must not be called
                // from Android's main thread.
                return parser(body)
            }
        }
    }

    fun getStores(location: LatLng, clientType: String?, accountId: String?, storeFilter: String?, callback: ResponseCallback, tag: Any?) {
        submit(HttpGet(url("/stores", mapOf("lat" to location.latitude, "lng" to location.longitude,
            "clientType" to clientType, "accountId" to accountId, "filter" to storeFilter))), callback, tag)
    }

    /** The branding info map of each category, keyed by category. */
    fun getStoreInfo(categories: List<String>, callback: ResponseCallback, tag: Any?) {
        // The categories travel as one comma-joined value that URLEncoder escapes: ["a","b"]
        // becomes categories=a%2Cb.
        submit(HttpGet(url("/info", mapOf("categories" to categories.joinToString(",")))), callback, tag)
    }

    fun getProducts(storeId: Long, callback: ResponseCallback) {
        submit(HttpGet(url("/stores/$storeId/products")), callback, storeId)
    }

    fun getEmployees(storeId: Long, callback: ResponseCallback) {
        submit(HttpGet(url("/stores/$storeId/employees")), callback, storeId)
    }

    fun getEmployeeWaitTimes(storeId: Long, callback: ResponseCallback) {
        submit(HttpGet(url("/stores/$storeId/waitTimes")), callback, storeId)
    }

    /** The store's wait in minutes ("wait") and its next free appointment ("appt"). */
    fun getStoreStatus(storeId: Long, callback: ResponseCallback) {
        submit(HttpGet(url("/stores/$storeId/status")), callback, storeId)
    }

    /**
     * Posts a body such as {"employee":5,"products":[1,2]}; the returned request is already queued
     * when the caller gets it.
     */
    fun getAvailableTimes(storeId: Long, employeeId: Long, productIds: List<Long>, callback: ResponseCallback): HttpPost {
        val body = JSONObject().put("employee", employeeId).put("products", JSONArray(productIds))
        return submit(withBody(HttpPost(url("/stores/$storeId/availableTimes")), body), callback, storeId)
    }

    fun updateCheckIn(storeId: Long, request: JSONObject, callback: ResponseCallback): HttpPut {
        return submit(withBody(HttpPut(url("/stores/$storeId/checkIns")), request), callback, storeId)
    }

    /** The guest's "wait", "status" and "canMessage". */
    fun getWaitTime(partyId: Long, guestMap: Map<*, *>, callback: ResponseCallback) {
        submit(HttpGet(url("/checkIns/$partyId", guestMap)), callback, partyId)
    }

    fun postNearbyInvoice(partyId: Long, guestMap: Map<*, *>, callback: ResponseCallback): HttpPost {
        return submit(HttpPost(nearbyInvoiceUrl(partyId, guestMap)), callback, partyId)
    }

    /** The nearby call as a URL, to be posted later. */
    fun nearbyInvoiceUrl(partyId: Long, guestMap: Map<*, *>): String {
        return url("/checkIns/$partyId/nearby", guestMap)
    }

    fun incrementAppUsage(accountId: String?) {
        // With no callback, the answer and any error are dropped once the call ends.
        submit(HttpPost(url("/usage", mapOf("accountId" to accountId))), null, accountId)
    }

    fun postCustomerAlert(payload: JSONObject, callback: ResponseCallback) {
        submit(withBody(HttpPost(url("/customerAlerts")), payload), callback, null)
    }

    fun postAlertForCustomer(id: Long, body: JSONObject, callback: ResponseCallback) {
        submit(withBody(HttpPost(url("/customerAlerts/$id")), body), callback, id)
    }

    fun sendCustomerAlert(id: Long, payload: JSONObject, callback: ResponseCallback) {
        submit(withBody(HttpPost(url("/customerAlerts/$id/find")), payload), callback, id)
    }

    /**
     * Entries with a null value are dropped; keys and values are form-encoded in UTF-8, so a space
     * becomes "+".
     */
    private fun url(path: String, query: Map<*, *> = emptyMap<Any, Any>()): String {
        val params = query.entries.filter { it.value != null }
            .joinToString("&") { URLEncoder.encode(it.key.toString(), "UTF-8") + "=" + URLEncoder.encode(it.value.toString(), "UTF-8") }
        // Trailing slashes are cut from the base, so a base ending in "/" and a path starting with
        // "/" give no doubled slash; "?" is added only when some parameter remains.
        return (baseUrlOverride ?: baseUrl).trimEnd('/') + path + (if (params.isEmpty()) "" else "?$params")
    }

    /**
     * https through the platform's TLS: its trusted certificates, and the server's host name checked against its
     * certificate. The TLS classes of httpclient clash with the older ones of the Android framework.
     */
    private object TlsSocketFactory : LayeredConnectionSocketFactory {
        override fun createSocket(context: HttpContext?): Socket = Socket()

        override fun connectSocket(connectTimeout: Int, socket: Socket?, host: HttpHost, remoteAddress: InetSocketAddress,
                                   localAddress: InetSocketAddress?, context: HttpContext?): Socket {
            // The plain factory makes the TCP connection, honouring the connect timeout, before
            // TLS goes on top.
            val plain = PlainConnectionSocketFactory.getSocketFactory()
                .connectSocket(connectTimeout, socket ?: createSocket(context), host, remoteAddress, localAddress, context)
            return createLayeredSocket(plain, host.hostName, remoteAddress.port, context)
        }

        override fun createLayeredSocket(socket: Socket, target: String, port: Int, context: HttpContext?): Socket {
            // The last argument is autoClose, so closing the TLS socket also closes the plain one
            // beneath it.
            val tls = SSLContext.getDefault().socketFactory.createSocket(socket, target, port, true) as SSLSocket
            // getSSLParameters returns a copy, so the changed copy must be assigned back; the
            // "HTTPS" algorithm makes the handshake check the host name against the certificate.
            tls.sslParameters = tls.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
            tls.startHandshake()
            return tls
        }
    }

    private fun <T : HttpEntityEnclosingRequestBase> withBody(request: T, body: JSONObject): T {
        request.entity = StringEntity(body.toString(), ContentType.APPLICATION_JSON)
        return request
    }

    private fun <T : HttpRequestBase> submit(request: T, callback: ResponseCallback?, tag: Any?): T {
        executor.execute {
            val response = try {
                // JSONTokener.nextValue accepts any JSON value, so the data may be an object, an
                // array or a bare value, depending on the endpoint.
                ApiResponse(execute(request) { JSONTokener(it).nextValue() }, tag)
            } catch (e: Exception) {
                // A ServerException keeps its HTTP status; network and parse failures have none
                // and report status 0.
                ApiResponse((e as? ServerException)?.statusCode ?: 0, e, tag)
            }
            callback?.onComplete(response)
        }
        return request
    }
}
