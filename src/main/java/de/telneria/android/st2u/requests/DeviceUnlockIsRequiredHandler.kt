/*
 * Handles a request that arrives while the phone still has to be unlocked. It either ends the
 * unlock with PHONE_LOCKED or prompts the user with a notification, and it answers the reader with
 * access denied in both cases.
 */
package de.telneria.android.st2u.requests

import de.telneria.android.st2u.Notification
import de.telneria.android.st2u.R
import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.UnlockError
import io.reactivex.rxjava3.core.Single

internal class DeviceUnlockIsRequiredHandler : RequestHandler() {
    override fun handle(
            currentHandler: RequestHandler,
            currentState: ScramState,
            request: ByteArray
    ): Single<Response> {
        val notificationsManager = currentState.notificationsManager
        val resourceProvider = currentState.resourceProvider

        // With notifications off the user cannot be prompted, so the unlock ends here. Otherwise
        // only the prompt is sent and no outcome is reported.
        if(notificationsManager.isTurnedOff()) {
            currentState.onUnlockComplete(UnlockError.PHONE_LOCKED)
        } else {
            notificationsManager.send(Notification(
                    resourceProvider.getString(R.string.unlock_device),
                    resourceProvider.getString(R.string.unlock_device_description),
                    100
            ))
        }

        return Single.just(Response.Failure(
                ResponseWrapper.failure(RESPONSE_ERROR_ACCESS_DENIED)
        ))
    }
}
