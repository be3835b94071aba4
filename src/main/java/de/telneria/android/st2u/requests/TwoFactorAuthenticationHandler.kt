/*
 * Answers a reader's query about the phone's screen lock. With no screen lock set up, the request
 * fails. Once that failure is emitted, the unlock ends with PHONE_LOCK_MISSING if notifications
 * are off; otherwise the user is notified to set a lock. With a lock, the reply is 0x00 for a
 * locked screen and 0x01 for an unlocked one. The handler and state stay the same, so further
 * requests return here.
 */
package de.telneria.android.st2u.requests

import de.telneria.android.st2u.Notification
import de.telneria.android.st2u.R
import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.UnlockError
import io.reactivex.rxjava3.core.Single

/**
 * Reports whether the device screen is currently locked.
 *
 * If the device doesn't have a screen lock enabled,
 * unlock will not continue.
 */
class TwoFactorAuthenticationHandler: RequestHandler() {

    override fun handle(
        currentHandler: RequestHandler,
        currentState: ScramState,
        request: ByteArray
    ): Single<Response> {


        // hasLock is resolved first, and isLocked is only queried when a lock exists.
        return currentState.deviceInfoManager.hasLock.flatMap {
            if (!it) {
                // The side effects in doOnSuccess run only when the returned Single is subscribed
                // and emits, not when handle is called.
                return@flatMap Single.defer {
                    Single.just(Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_DEFAULT)))
                }.doOnSuccess {
                        // With notifications off the user can't be prompted, so the unlock ends
                        // here; the notification path leaves the unlock open.
                        if (currentState.notificationsManager.isTurnedOff()) {
                            currentState.onUnlockComplete(UnlockError.PHONE_LOCK_MISSING)
                            return@doOnSuccess
                        }

                        currentState.notificationsManager.send(
                            Notification(
                                title = currentState.resourceProvider.getString(
                                    R.string.set_screen_lock
                                ),
                                message = currentState.resourceProvider.getString(
                                    R.string.set_screen_lock_description
                                ),
                                notificationId = 100
                            )
                        )
                    }
            } else {
                currentState.deviceInfoManager.isLocked.map { isLocked ->
                    if (isLocked) {
                        // A locked screen is encoded as 0x00 and an unlocked one as 0x01;
                        // nextHandler stays currentHandler in both cases.
                        Response.Success(
                            nextState = currentState,
                            data = ResponseWrapper.success(
                                data = byteArrayOf(0x00)
                            ),
                            nextHandler = currentHandler
                        )
                    } else {
                        Response.Success(
                            nextState = currentState,
                            data = ResponseWrapper.success(
                                data = byteArrayOf(0x01)
                            ),
                            nextHandler = currentHandler
                        )
                    }
                }
            }
        }
    }
}
