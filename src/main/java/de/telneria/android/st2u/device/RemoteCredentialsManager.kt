/*
 * Fetches an offline certificate for a beacon over HTTP and delivers it as an RxJava Single. fetch
 * opens a POST connection through prepareConnection, writes the beacon id as a JSON body with
 * sendRequest, and on a success status parses the reply with getResponseAsJson. All blocking work
 * runs on the io scheduler. Other statuses become typed exceptions that reach the subscriber as
 * errors.
 */
package de.telneria.android.st2u.device

import de.telneria.android.st2u.OfflineCertificate
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal class RemoteCredentialsManager : IRemoteCredentialsManager {
    override fun fetch(secret: String, beaconId: Int): Single<OfflineCertificate> {
        // Single.create hands anything thrown inside this lambda to the subscriber as onError.
        // That covers the status exceptions below as well as IO and JSON failures.
        return Single.create<OfflineCertificate> { emitter ->
            // The system property st2u.apiUrl points it at another server, such as a local one.
            val url = URL(System.getProperty("st2u.apiUrl", "https://api.acme.example") + "/login/offline_certificate")
            val kisiConn = prepareConnection(url, secret)
            try {
                // The body must be written before responseCode is read, because reading it blocks
                // until the server has answered the request.
                sendRequest(beaconId, kisiConn)
                // These checks let a subscriber that has already cancelled skip reading and
                // emitting. The finally block still disconnects.
                if (emitter.isDisposed) return@create
                val responseCode = kisiConn.responseCode
                // Any status from 200 to 206 is treated alike, so a 201 reply is parsed just as a
                // 200 would be.
                if (responseCode in 200..206) {
                    if (emitter.isDisposed) return@create
                    val res = getResponseAsJson(kisiConn)
                    // A reply without this key throws a JSONException, which reaches the
                    // subscriber as an error.
                    val cert = res.getString("offline_certificate")
                    emitter.onSuccess(OfflineCertificate(cert))
                } else {
                    // 401 and 403 get their own exception types so callers can tell a rejected
                    // secret from refused access. A 404 or 500, for example, gives
                    // UnexpectedException.
                    throw when (responseCode) {
                        401 -> IRemoteCredentialsManager.InvalidApiKeyException()
                        403 -> IRemoteCredentialsManager.AccessDeniedException()
                        else -> IRemoteCredentialsManager.UnexpectedException()
                    }
                }
            } finally {
                // Runs on success, on a thrown error and on the early returns alike.
                kisiConn.disconnect()
            }
        }.subscribeOn(Schedulers.io())
    }

    private fun getResponseAsJson(connection: HttpURLConnection): JSONObject {
        val inputStream = connection.inputStream
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))
        return JSONObject(bufferedReader.readText())
    }

    private fun sendRequest(beaconId: Int, connection: HttpURLConnection) {
        val wr = BufferedWriter(
                OutputStreamWriter(connection.outputStream)
        )
        // The id is sent as a JSON string, so 42 becomes {"beacon_id":"42"}.
        wr.write("{\"beacon_id\":\"$beaconId\"}")
        wr.flush()
        connection.outputStream.close()
    }

    private fun prepareConnection(url: URL, secret: String): HttpURLConnection {
        return (url.openConnection() as HttpURLConnection).apply {
            doOutput = true
            doInput = true
            requestMethod = "POST"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // The secret goes into the Authorization header after a fixed scheme word.
            setRequestProperty("Authorization", "ACME-LOGIN $secret")
        }
    }
}
