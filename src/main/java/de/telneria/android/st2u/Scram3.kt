/*
 * Runs an APDU exchange as a state machine. Each incoming APDU goes to the current RequestHandler
 * together with the current ScramState. A successful response swaps in the handler's next state
 * and next handler, while a failure keeps both. Every exchange starts with
 * ScramVersionRequestHandler and a state whose login, pRand, readerId and sessionKey are null. The
 * companion factory builds the Android-backed managers from a Context.
 */
package de.telneria.android.st2u

import android.content.Context
import de.telneria.android.st2u.device.DeviceInfoManager
import de.telneria.android.st2u.device.IDeviceInfoManager
import de.telneria.android.st2u.device.IRemoteCredentialsManager
import de.telneria.android.st2u.device.IResourceProvider
import de.telneria.android.st2u.device.IUnlockNotificationsManager
import de.telneria.android.st2u.device.RemoteCredentialsManager
import de.telneria.android.st2u.device.ResourceProvider
import de.telneria.android.st2u.device.UnlockNotificationsManager
import de.telneria.android.st2u.requests.RequestHandler
import de.telneria.android.st2u.requests.RequestHandler.Companion.AES_BLOCK_SIZE
import de.telneria.android.st2u.requests.ScramVersionRequestHandler
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

/**
 * SecureRandom wrapped as a Kotlin Random. The default generators draw AES_BLOCK_SIZE bytes from
 * it, whatever size they are given.
 */
internal val RANDOM = SecureRandom().asKotlinRandom()

private const val DEFAULT_CLIENT_ID = 0

class Scram3 internal constructor(
    clientId: Int = DEFAULT_CLIENT_ID,
    notificationsManager: IUnlockNotificationsManager,
    deviceInfoManager: IDeviceInfoManager,
    resourceProvider: IResourceProvider,
    remoteCredentialsManager: IRemoteCredentialsManager,
    loginFetcher: (clientId: Int?) -> Maybe<Login>,
    onUnlockComplete: (result: UnlockError) -> Unit,
    pRandomGenerator: (size: Int) -> ByteArray = { RANDOM.nextBytes(AES_BLOCK_SIZE) },
    ivGenerator: (size: Int) -> ByteArray = { RANDOM.nextBytes(AES_BLOCK_SIZE) }
) : IOfflineMode {

    private var state = ScramState(
        clientId = clientId,
        login = null,
        pRand = null,
        readerId = null,
        sessionKey = null,
        notificationsManager = notificationsManager,
        deviceInfoManager = deviceInfoManager,
        resourceProvider = resourceProvider,
        remoteCredentialsManager = remoteCredentialsManager,
        localLoginFetcher = loginFetcher,
        onUnlockComplete = onUnlockComplete,
        pRandomGenerator = pRandomGenerator,
        ivGenerator = ivGenerator
    )

    private var requestHandler: RequestHandler = ScramVersionRequestHandler()

    // The handler and state are read when handle is called but replaced only when the Single
    // succeeds. So each APDU should be passed only after the previous response has been emitted.
    // An error from the Single leaves both unchanged.
    override fun handle(apdu: ByteArray): Single<ByteArray> {
        return requestHandler
            .handle(requestHandler, state, apdu)
            .doOnSuccess { response ->
                when (response) {
                    is RequestHandler.Response.Success -> {
                        // The response data is emitted for both outcomes. After a Failure, the
                        // same handler and state receive the next APDU.
                        state = response.nextState
                        requestHandler = response.nextHandler
                    }
                    is RequestHandler.Response.Failure -> {
                        // ignore
                    }
                }
            }
            .map { it.data }
    }

    companion object {
        /**
         * Public entry point, since the constructor is internal. The random generators keep their
         * defaults here.
         */
        fun with(
            clientId: Int,
            context: Context,
            loginFetcher: (clientId: Int?) -> Maybe<Login>,
            onUnlockComplete: (result: UnlockError) -> Unit
        ): Scram3 = Scram3(
            clientId = clientId,
            notificationsManager = UnlockNotificationsManager(context),
            deviceInfoManager = DeviceInfoManager(context),
            resourceProvider = ResourceProvider(context),
            remoteCredentialsManager = RemoteCredentialsManager(),
            loginFetcher = loginFetcher,
            onUnlockComplete = onUnlockComplete
        )
    }
}
