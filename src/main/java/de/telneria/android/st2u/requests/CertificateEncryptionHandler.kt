/*
 * Answers a reader's certificate request with either the login's online certificate or a freshly
 * fetched offline one. Without a reader id or a login it fails at once. A request equal to
 * CMD_ONLINE_CERT_FETCH gets the online certificate; any other request asks
 * remoteCredentialsManager, with a three-second timeout. The Certificate type carries either the
 * bytes or an access-denied marker down the chain. The final map turns that into a Failure, or
 * into a Success carrying the state and currentHandler, and reports the unlock outcome through
 * onUnlockComplete.
 */
package de.telneria.android.st2u.requests

import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.UnlockError
import de.telneria.android.st2u.device.IRemoteCredentialsManager
import de.telneria.android.st2u.toByteArray
import io.reactivex.rxjava3.core.Single
import java.util.concurrent.TimeUnit

internal class CertificateEncryptionHandler : RequestHandler() {

    private companion object {
        const val API_REQUEST_TIMEOUT_SECONDS = 3L
    }

    /**
     * Lets the error path yield a value instead of an error, so the one final map decides the
     * response for both outcomes.
     */
    private sealed class Certificate {
        data class Data(val certificate: ByteArray) : Certificate()
        object AccessDeniedError : Certificate()
    }

    override fun handle(
            currentHandler: RequestHandler,
            currentState: ScramState,
            request: ByteArray
    ): Single<Response> {
        // Both values are needed: readerId serves as the beacon id, and login supplies the secret
        // and the online certificate.
        return if (currentState.readerId == null || currentState.login == null) {
            Single.just(Response.Failure(
                    ResponseWrapper.failure(RESPONSE_ERROR_DEFAULT)
            ))
        } else {
            val remoteCredentialsManager = currentState.remoteCredentialsManager
            val login = currentState.login

            (if (CMD_ONLINE_CERT_FETCH.contentEquals(request)) {
                Single.just(Certificate.Data(login.onlineCertificate.toByteArray()))
            } else {
                // timeout turns a slow reply into an error. The cast widens Data to Certificate so
                // the error handler may return the access-denied marker.
                remoteCredentialsManager.fetch(
                        secret = login.secret,
                        beaconId = currentState.readerId
                )
                        .timeout(API_REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                        .map { Certificate.Data(it.certificate.toByteArray()) }
                        .cast(Certificate::class.java)
                        .onErrorResumeNext {
                            // Only an access denial fails the request. A timeout, a rejected key,
                            // any other status or a network error falls back to the online
                            // certificate, so the reader still receives one.
                            when (it) {
                                is IRemoteCredentialsManager.AccessDeniedException -> {
                                    // The denial is reported here because the map below reports an
                                    // outcome only for Data.
                                    currentState.onUnlockComplete(UnlockError.CERTIFICATE_FETCH_DENIED)
                                    Single.just(Certificate.AccessDeniedError)
                                }
                                else -> Single.just(Certificate.Data(currentState.login.onlineCertificate.toByteArray()))
                            }
                        }
            })
                    .map { certificate ->
                        when (certificate) {
                            is Certificate.AccessDeniedError -> Response.Failure(
                                    ResponseWrapper.failure(RESPONSE_ERROR_ACCESS_DENIED)
                            )
                            is Certificate.Data -> {
                                // Reached for the online certificate, for a fetched one and for
                                // the fallback alike.
                                currentState.onUnlockComplete(UnlockError.NONE)
                                Response.Success(
                                        ResponseWrapper.success(certificate.certificate),
                                        currentState,
                                        currentHandler
                                )
                            }
                        }
                    }
        }
    }

}
