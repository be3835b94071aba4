package de.telneria.android.st2u

/**
 * Builds response APDUs: the data followed by the ISO 7816 status word.
 */
object ResponseWrapper {
    private val SW_SUCCESS = byteArrayOf(0x90.toByte(), 0x00)
    private val SW_FAILURE = byteArrayOf(0x6F, 0x00)

    fun success(data: ByteArray): ByteArray = data + SW_SUCCESS

    fun failure(data: ByteArray): ByteArray = data + SW_FAILURE
}
