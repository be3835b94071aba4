/*
 * Checks a reader's proof during unlock and derives a session key from it. The request must be
 * exactly 54 bytes, and the state must already hold a login and a pRand. The proof is checked as
 * HMAC-SHA256 over pRand, keyed with the phone key. On a match, the handler replies with an HMAC
 * of the reader's random. It also puts readerId and a 16-byte HKDF key into a copied state and
 * passes control to SecureChannelCommunicationHandler.
 */
package de.telneria.android.st2u.requests

import at.favre.lib.crypto.HKDF
import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.UnlockError
import de.telneria.android.st2u.extractByteArray
import de.telneria.android.st2u.extractInt
import de.telneria.android.st2u.toByteArray
import io.reactivex.rxjava3.core.Single
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class SessionKeyGenerationHandler: RequestHandler() {

    /**
     * One Mac is shared by every call on this instance, and each call re-initialises it, so calls
     * on one instance must not run concurrently.
     */
    private val mac: Mac = Mac.getInstance(MAC_ALGO)

    private val hkdf: HKDF = HKDF.fromHmacSha256()

    override fun handle(
        currentHandler: RequestHandler,
        currentState: ScramState,
        request: ByteArray
    ): Single<Response> {

        // A wrong length ends the unlock with UNEXPECTED_COMMAND, while missing login or pRand
        // below only fails this response.
        if (request.size != SESSION_KEY_REQUEST_SIZE) {
            currentState.onUnlockComplete(UnlockError.UNEXPECTED_COMMAND)
            return Single.just(
                Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_DEFAULT))
            )
        }

        if (currentState.login == null || currentState.pRand == null) {
            return Single.just(Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_DEFAULT)))
        }

        return Single.just(request).map {
            val readerId = it.extractInt(READER_ID_RANGE)
            val rRandom = it.extractByteArray(R_RANDOM_RANGE)
            val rProof = it.extractByteArray(R_PROOF_RANGE)
            val key = currentState.login.phoneKey.toByteArray()

            // The expected proof is HMAC-SHA256(phoneKey, pRand), and init replaces any key left
            // from an earlier call.
            val rProofCalculated = mac.run {
                init(SecretKeySpec(key, MAC_ALGO))
                doFinal(currentState.pRand)
            }

            if (!rProof.contentEquals(rProofCalculated)) {
                currentState.onUnlockComplete(UnlockError.READER_PROOF_VALIDATION)
                return@map Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_DEFAULT))
            }

            // HKDF-SHA256 uses pRand as salt, the phone key as input key material and rRandom as
            // info, and expands to 16 bytes.
            val sessionKey = hkdf.extractAndExpand(
                currentState.pRand,
                key,
                rRandom,
                16
            )

            // The mac is still keyed with the phone key from the proof check above
            Response.Success(
                data = ResponseWrapper.success(
                    data = mac.doFinal(rRandom)
                ),
                nextState = currentState.copy(
                    readerId = readerId,
                    sessionKey = sessionKey
                ),
                nextHandler = SecureChannelCommunicationHandler()
            )
        }
    }

    private companion object {
        val READER_ID_RANGE = 2..6

        val R_RANDOM_RANGE = 6..22

        val R_PROOF_RANGE = 22..54

        const val MAC_ALGO = "HmacSHA256"

        const val SESSION_KEY_REQUEST_SIZE = 54
    }
}
