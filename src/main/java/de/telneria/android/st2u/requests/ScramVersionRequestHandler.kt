/*
 * Handles the first exchange. Only a request equal to CMD_ISO_SELECT gets the version byte back
 * and moves on to PRandGenerationHandler with the state unchanged. Any other request reports
 * UNEXPECTED_COMMAND and returns the default error byte.
 */
package de.telneria.android.st2u.requests

import de.telneria.android.st2u.ResponseWrapper.failure
import de.telneria.android.st2u.ResponseWrapper.success
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.UnlockError
import de.telneria.android.st2u.toByteArray
import io.reactivex.rxjava3.core.Single
import java.util.Arrays

class ScramVersionRequestHandler : RequestHandler() {

    override fun handle(
        currentHandler: RequestHandler,
        currentState: ScramState,
        request: ByteArray
    ): Single<Response> {
        // Single.just evaluates its argument at once, so onUnlockComplete runs when handle is
        // called, not when the Single is subscribed.
        return Single.just(
            if (!Arrays.equals(
                    CMD_ISO_SELECT,
                    request
                )
            ) {
                currentState.onUnlockComplete(UnlockError.UNEXPECTED_COMMAND)
                Response.Failure(failure(RESPONSE_ERROR_DEFAULT))
            } else Response.Success(success(SCRAM_VERSION), currentState, PRandGenerationHandler())
        )
    }

    private companion object {
        val CMD_ISO_SELECT = "00A4040010ADEDE7BC6D81C8938523ED7142EA1FA400".toByteArray()
        val SCRAM_VERSION = byteArrayOf(0x04)
    }

}
