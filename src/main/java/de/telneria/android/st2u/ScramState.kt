/*
 * Holds the immutable state of one unlock exchange: session values that stay null until known, the
 * device service interfaces, a local login lookup and a callback that receives an UnlockError.
 */
package de.telneria.android.st2u

import de.telneria.android.st2u.device.IDeviceInfoManager
import de.telneria.android.st2u.device.IRemoteCredentialsManager
import de.telneria.android.st2u.device.IResourceProvider
import de.telneria.android.st2u.device.IUnlockNotificationsManager
import de.telneria.android.st2u.requests.RequestHandler.Companion.AES_BLOCK_SIZE

import io.reactivex.rxjava3.core.Maybe

/**
 * Every field is val, so new values come only through copy; the generated equals and hashCode
 * compare the ByteArray fields by reference, not by content.
 */
data class ScramState(
    val clientId: Int = 0,
    val login: Login?,
    val pRand: ByteArray?,
    val readerId: Int?,
    val sessionKey: ByteArray?,

    val notificationsManager: IUnlockNotificationsManager,
    val deviceInfoManager: IDeviceInfoManager,
    val resourceProvider: IResourceProvider,
    val remoteCredentialsManager: IRemoteCredentialsManager,

    val localLoginFetcher: (Int?) -> Maybe<Login>,
    val onUnlockComplete: (UnlockError) -> Unit,

    // The default generators ignore the requested size and always yield 16 random bytes
    val pRandomGenerator: (Int) -> ByteArray = { RANDOM.nextBytes(AES_BLOCK_SIZE) },
    val ivGenerator: (Int) -> ByteArray = { RANDOM.nextBytes(AES_BLOCK_SIZE) }
)
