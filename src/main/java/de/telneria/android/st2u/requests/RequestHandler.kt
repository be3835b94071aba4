/*
 * Base for a chain of handlers in which each request step returns a Single of Response. A Success
 * names the state and handler for the next request, while a Failure carries only the reply bytes.
 * The companion holds the shared AES block size, the single-byte error replies and the two-byte
 * command codes.
 */
package de.telneria.android.st2u.requests

import de.telneria.android.st2u.ScramState
import io.reactivex.rxjava3.core.Single

abstract class RequestHandler {
    sealed class Response(open val data: ByteArray) {
        data class Success(
            override val data: ByteArray,
            val nextState: ScramState,
            val nextHandler: RequestHandler
        ) : Response(data)

        data class Failure(override val data: ByteArray) : Response(data)
    }

    /**
     * currentHandler is the handler that passed the request on; SecureChannelCommunicationHandler
     * passes itself when it delegates.
     */
    abstract fun handle(
        currentHandler: RequestHandler,
        currentState: ScramState,
        request: ByteArray
    ): Single<Response>

    companion object {
        const val AES_BLOCK_SIZE = 16
        val RESPONSE_ERROR_DEFAULT = byteArrayOf(0x01)
        val RESPONSE_ERROR_NO_NETWORK = byteArrayOf(0x02)
        val RESPONSE_ERROR_NETWORK_TIMEOUT = byteArrayOf(0x03)
        val RESPONSE_ERROR_ACCESS_DENIED = byteArrayOf(0x04)
        val CMD_PRAND_GENERATION = byteArrayOf(0x00, 0x30)
        val CMD_2FA_CHECK_REQUEST = byteArrayOf(0x00, 0x32)
        val CMD_DEVICE_UNLOCK_REQUEST = byteArrayOf(0x00, 0x33)
        val CMD_ONLINE_CERT_FETCH = byteArrayOf(0x00, 0x34)
        val CMD_OFFLINE_CERT_FETCH = byteArrayOf(0x00, 0x35)
    }
}
