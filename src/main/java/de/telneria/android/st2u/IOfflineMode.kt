/*
 * Contract for answering one APDU asynchronously with response bytes.
 */
package de.telneria.android.st2u

import io.reactivex.rxjava3.core.Single

interface IOfflineMode {
    fun handle(apdu: ByteArray): Single<ByteArray>
}
