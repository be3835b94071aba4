/*
 * Declares fetching a login's offline certificate for a beacon, with one exception type per
 * failure kind.
 */
package de.telneria.android.st2u.device

import de.telneria.android.st2u.OfflineCertificate
import io.reactivex.rxjava3.core.Single

interface IRemoteCredentialsManager {
    fun fetch(secret: String, beaconId: Int): Single<OfflineCertificate>

    class InvalidApiKeyException : Exception()

    class AccessDeniedException : Exception()

    class UnexpectedException : Exception()
}
