/*
 * Answers the pseudo-random generation command. It checks the command prefix, then looks up the
 * local login for the optional org id in the request. It replies with 22 bytes: client id, login
 * id and fresh random bytes. It stores the login and random bytes in the next state and passes
 * control to SessionKeyGenerationHandler. A fetch error or a missing login is reported as
 * LOCAL_LOGIN_MISSING and answered with the default error byte.
 */
package de.telneria.android.st2u.requests

import de.telneria.android.st2u.ResponseWrapper.failure
import de.telneria.android.st2u.ResponseWrapper.success
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.UnlockError
import de.telneria.android.st2u.extractInt
import de.telneria.android.st2u.startsWith
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import java.nio.ByteBuffer
import java.util.Arrays

class PRandGenerationHandler : RequestHandler() {

    override fun handle(
        currentHandler: RequestHandler,
        currentState: ScramState,
        request: ByteArray
    ): Single<Response> {
        // This is a prefix check, not an exact match, so the four org id bytes may follow the
        // command.
        if (!request.startsWith(CMD_PRAND_GENERATION)) {
            currentState.onUnlockComplete(UnlockError.UNEXPECTED_COMMAND)
            return Single.just(Response.Failure(failure(RESPONSE_ERROR_DEFAULT)))
        }
        // If the fetcher's Maybe completes empty, toSingle signals NoSuchElementException, which
        // the error handler below turns into LOCAL_LOGIN_MISSING.
        return currentState.localLoginFetcher(extractOrgId(request))
            .flatMap { login ->
                val response = ByteArray(CLIENT_ID_BYTE_SIZE + LOGIN_ID_BYTE_SIZE + AES_BLOCK_SIZE)
                // Only the two lowest bytes of the client id are sent
                ByteBuffer.allocate(CLIENT_ID_BYTE_SIZE * 2)
                    .putInt(currentState.clientId)
                    .array().copyInto(response, startIndex = 2, endIndex = 4)
                // The login id fills bytes 2 to 5 in big-endian order, so id 7 gives 00 00 00 07.
                ByteBuffer.allocate(LOGIN_ID_BYTE_SIZE)
                    .putInt(login.id)
                    .array().copyInto(response, destinationOffset = CLIENT_ID_BYTE_SIZE)
                // The next state keeps this array for the session key step, and bytes 6 to 21 of
                // the reply hold a copy of it.
                val pRand = currentState.pRandomGenerator(AES_BLOCK_SIZE)
                pRand.copyInto(response, destinationOffset = CLIENT_ID_BYTE_SIZE + LOGIN_ID_BYTE_SIZE)
                Maybe.just<Response>(
                    Response.Success(
                        success(response),
                        currentState.copy(
                            login = login,
                            pRand = pRand
                        ),
                        SessionKeyGenerationHandler()
                    )
                )
            }
            .toSingle()
            .onErrorResumeNext {
                currentState.onUnlockComplete(UnlockError.LOCAL_LOGIN_MISSING)
                return@onErrorResumeNext Single.just(Response.Failure(failure(RESPONSE_ERROR_DEFAULT)))
            }
    }

    /**
     * Returns null when the request is only the bare command, and otherwise the int that
     * extractInt reads from bytes 2 to 5.
     */
    private fun extractOrgId(request: ByteArray) =
        if (Arrays.equals(
                request,
                CMD_PRAND_GENERATION
            )
        ) null else request.extractInt(2..5)

    private companion object {
        const val LOGIN_ID_BYTE_SIZE = 4
        const val CLIENT_ID_BYTE_SIZE = 2
    }

}
