/*
 * Stand-in for the sign-in API's offline-certificate endpoint, an outside service that can't be had
 * here: answers POST /login/offline_certificate on a free loopback port, as RemoteCredentialsManager
 * reads it.
 */
package de.telneria.android.st2u.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Knows each login's secret and the beacon ids it may open.
 */
class OfflineCertificateServer(private val beaconsBySecret: Map<String, Set<Int>>) : AutoCloseable {

    /** Each request's Authorization header and body, in order. */
    val requests = mutableListOf<Pair<String?, String>>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/login/offline_certificate", ::answer)
        start()
    }

    /** What st2u.apiUrl is set to. */
    val url = "http://${server.address.address.hostAddress}:${server.address.port}"

    /** HMAC-SHA256 keyed with the secret over the beacon id, as hex. */
    fun certificateFor(secret: String, beaconId: Int): String =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
            doFinal(beaconId.toString().toByteArray())
        }.joinToString("") { "%02x".format(it) }

    private fun answer(exchange: HttpExchange) = exchange.use {
        val authorization = it.requestHeaders.getFirst("Authorization")
        val body = it.requestBody.readBytes().decodeToString()
        synchronized(requests) { requests += authorization to body }
        val secret = authorization?.removePrefix("ACME-LOGIN ")
        val beaconId = BEACON_ID.find(body)?.groupValues?.get(1)?.toIntOrNull()
        val (status, reply) = when {
            it.requestMethod != "POST" -> 405 to ""
            secret == null || secret !in beaconsBySecret -> 401 to ""
            beaconId == null || beaconId !in beaconsBySecret.getValue(secret) -> 403 to ""
            else -> 200 to "{\"offline_certificate\":\"${certificateFor(secret, beaconId)}\"}"
        }
        val bytes = reply.toByteArray()
        it.responseHeaders.add("Content-Type", "application/json")
        it.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        it.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)

    private companion object {
        val BEACON_ID = Regex("\"beacon_id\"\\s*:\\s*\"(-?\\d+)\"")
    }
}
