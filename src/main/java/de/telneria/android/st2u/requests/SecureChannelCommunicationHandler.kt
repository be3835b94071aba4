/*
 * Wraps later commands in an AES/CBC channel keyed by the session key, where each request is a
 * 16-byte IV followed by ciphertext. After decryption, the hex form of the plaintext picks a
 * delegate handler. The delegate's reply, success or failure, is encrypted under a fresh IV and
 * returned as a Success that keeps this handler and currentState. A nextState from a delegate is
 * therefore not carried forward.
 */
package de.telneria.android.st2u.requests

import de.telneria.android.st2u.ResponseWrapper.failure
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.UnlockError
import de.telneria.android.st2u.toHexString
import io.reactivex.rxjava3.core.Single
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class SecureChannelCommunicationHandler(private val delegateHandlers: Map<String, RequestHandler> = HANDLERS) : RequestHandler() {

    override fun handle(
        currentHandler: RequestHandler,
        currentState: ScramState,
        request: ByteArray
    ): Single<Response> {
        val requestDecrypted = decrypt(currentState, request)
        // The key is the hex of the whole decrypted request, so only a plaintext exactly equal to
        // a command code matches.
        return (if (delegateHandlers.containsKey(requestDecrypted.toHexString())) {
            delegateHandlers[requestDecrypted.toHexString()]!!.handle(
                this,
                currentState,
                requestDecrypted
            )
        } else {
            currentState.onUnlockComplete(UnlockError.UNEXPECTED_COMMAND)
            Single.just(Response.Failure(failure(RESPONSE_ERROR_DEFAULT)))
            }).map {
                // Failures are wrapped as Success here too, so this handler stays in place after
                // an error.
                Response.Success(encrypt(currentState, it.data), currentState, this)
            }
    }

    private fun encrypt(state: ScramState, data: ByteArray): ByteArray {
        // Throws IllegalArgumentException while no session key is set.
        requireNotNull(state.sessionKey)
        val initializationVector = state.ivGenerator(AES_BLOCK_SIZE)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(state.sessionKey, "AES"),
            IvParameterSpec(initializationVector)
        )
        val encryptedData = cipher.doFinal(data)
        // PKCS5 always adds padding, so a one-byte reply becomes 16 + 16 = 32 bytes.
        val result = ByteArray(initializationVector.size + encryptedData.size)
        initializationVector.copyInto(result)
        encryptedData.copyInto(result, initializationVector.size)
        return result
    }

    private fun decrypt(state: ScramState, data: ByteArray): ByteArray {
        requireNotNull(state.sessionKey)
        val initializationVector = ByteArray(AES_BLOCK_SIZE)
        // Input shorter than 16 bytes throws here, straight out of handle rather than through the
        // Single.
        data.copyInto(initializationVector, 0, 0, AES_BLOCK_SIZE)
        val encryptedData = ByteArray(data.size - AES_BLOCK_SIZE)
        data.copyInto(encryptedData, 0, AES_BLOCK_SIZE)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(state.sessionKey, "AES"),
            IvParameterSpec(initializationVector)
        )
        return cipher.doFinal(encryptedData)
    }

    private companion object {
        /**
         * Both certificate fetch commands share one CertificateEncryptionHandler instance.
         */
        val HANDLERS = mutableMapOf<String, RequestHandler>(
            CMD_DEVICE_UNLOCK_REQUEST.toHexString() to DeviceUnlockIsRequiredHandler(),
            CMD_2FA_CHECK_REQUEST.toHexString() to TwoFactorAuthenticationHandler(),
        ).also {
            val certificateEncryptionHandler = CertificateEncryptionHandler()
            it[CMD_OFFLINE_CERT_FETCH.toHexString()] = certificateEncryptionHandler
            it[CMD_ONLINE_CERT_FETCH.toHexString()] = certificateEncryptionHandler
        }
    }
}
