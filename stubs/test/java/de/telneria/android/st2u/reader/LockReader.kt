/*
 * Stand-in for a lock's NFC reader, a device that can't be had here: it plays the reader's side of
 * the tap-to-unlock exchange as the phone's request handlers read it, with its own byte handling.
 */
package de.telneria.android.st2u.reader

import at.favre.lib.crypto.HKDF
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Knows the phone key of the login it opens for, as a hex string.
 */
class LockReader(phoneKey: String, private val readerId: Int = 0x0A0B0C0D) {

    private val key = phoneKey.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    private val random = SecureRandom()
    private val readerRandom = ByteArray(16).also(random::nextBytes)

    var clientId = 0
        private set
    var loginId = 0
        private set
    private var pRand = ByteArray(0)
    private var sessionKey = ByteArray(0)

    fun select(): ByteArray = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 0x10) + AID + byteArrayOf(0x00)

    /** `00 30` and the org id in three bytes, big-endian. */
    fun pRandRequest(orgId: Int): ByteArray =
        byteArrayOf(0x00, 0x30) + ByteBuffer.allocate(4).putInt(orgId).array().copyOfRange(1, 4)

    /** Client id (2 bytes), login id (4), pRand (16), then the status word. */
    fun readPRandReply(reply: ByteArray) {
        val data = ByteBuffer.wrap(dataOf(reply))
        clientId = data.short.toInt() and 0xFFFF
        loginId = data.int
        pRand = ByteArray(16).also { data.get(it) }
    }

    /** Command (2 bytes), reader id (4), reader random (16), proof over pRand (32). */
    fun sessionKeyRequest(): ByteArray = ByteBuffer.allocate(54)
        .put(byteArrayOf(0x00, 0x31))
        .putInt(readerId)
        .put(readerRandom)
        .put(hmac(pRand))
        .array()

    /** Checks the phone's proof over the reader random and derives the session key. */
    fun readSessionKeyReply(reply: ByteArray) {
        check(dataOf(reply).contentEquals(hmac(readerRandom))) { "the phone's proof is wrong" }
        sessionKey = HKDF.fromHmacSha256().extractAndExpand(pRand, key, readerRandom, 16)
    }

    /** A fresh IV, then the command encrypted with the session key. */
    fun encrypt(command: ByteArray): ByteArray {
        val iv = ByteArray(16).also(random::nextBytes)
        return iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(command)
    }

    fun decrypt(reply: ByteArray): ByteArray =
        cipher(Cipher.DECRYPT_MODE, reply.copyOfRange(0, 16)).doFinal(reply, 16, reply.size - 16)

    /**
     * The whole exchange: select, pRand, session key, then each command in the secure channel.
     * Returns each command's decrypted reply.
     */
    fun unlock(orgId: Int, commands: List<ByteArray>, transceive: (ByteArray) -> ByteArray): List<ByteArray> {
        dataOf(transceive(select()))
        readPRandReply(transceive(pRandRequest(orgId)))
        readSessionKeyReply(transceive(sessionKeyRequest()))
        return commands.map { decrypt(transceive(encrypt(it))) }
    }

    private fun hmac(data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }

    private fun cipher(mode: Int, iv: ByteArray): Cipher =
        Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(mode, SecretKeySpec(sessionKey, "AES"), IvParameterSpec(iv))
        }

    /** The reply less its status word, which must be `90 00`. */
    private fun dataOf(reply: ByteArray): ByteArray {
        check(reply.size >= 2 && reply[reply.size - 2] == 0x90.toByte() && reply.last() == 0x00.toByte()) {
            "the phone refused: ${reply.joinToString("") { "%02x".format(it) }}"
        }
        return reply.copyOfRange(0, reply.size - 2)
    }

    private companion object {
        val AID = ByteBuffer.allocate(16)
            .putLong(0xADEDE7BC6D81C893UL.toLong())
            .putLong(0x8523ED7142EA1FA4UL.toLong())
            .array()
    }
}
