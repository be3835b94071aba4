/*
 * Drives Scram3 under Robolectric, with LockReader playing the lock. Each APDU goes through handle
 * and blockingGet, replies are compared as hex, and every UnlockError the library reports is
 * collected. Tests open the channel with the select, pRand and session-key steps in that order,
 * then send encrypted commands 0032 to 0035. Certificate tests start a loopback
 * OfflineCertificateServer and point st2u.apiUrl at it; @After closes it and clears the property.
 * Keyguard, notification-channel and app-notification settings are set through Robolectric
 * shadows.
 */
package de.telneria.android.st2u

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import de.telneria.android.st2u.api.OfflineCertificateServer
import de.telneria.android.st2u.reader.LockReader
import io.reactivex.rxjava3.core.Maybe
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Scram3Test {

    private val context = RuntimeEnvironment.getApplication()
    private val login = Login(0x01020304, "login-secret", "00112233445566778899aabbccddeeff", "c0ffee")
    private val reported = mutableListOf<UnlockError>()
    /**
     * 0x7A5B1C2D is the client id, and only its low two bytes, 1c2d, reach the pRand reply; the
     * lookup finds a login for ORG_ID only and is empty for any other org.
     */
    private val scram = Scram3.with(
        0x7A5B1C2D,
        context,
        { orgId -> if (orgId == ORG_ID) Maybe.just(login) else Maybe.empty() },
        { reported += it }
    )
    private val reader = LockReader(login.phoneKey, READER_ID)
    /**
     * Set only by useServer; tests that don't call it leave st2u.apiUrl unset.
     */
    private var server: OfflineCertificateServer? = null
    private val keyguard = shadowOf(context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun useServer(beaconsBySecret: Map<String, Set<Int>>) {
        server = OfflineCertificateServer(beaconsBySecret)
        System.setProperty("st2u.apiUrl", server!!.url)
    }

    @After
    fun stopServer() {
        server?.close()
        System.clearProperty("st2u.apiUrl")
    }

    private fun send(apdu: ByteArray): ByteArray = scram.handle(apdu).blockingGet()

    private fun openChannel() {
        // Each reply feeds the reader's state for the next step: readPRandReply keeps the pRand
        // that sessionKeyRequest proves, and readSessionKeyReply derives the session key that
        // encrypt and decrypt use.
        send(reader.select())
        reader.readPRandReply(send(reader.pRandRequest(ORG_ID)))
        reader.readSessionKeyReply(send(reader.sessionKeyRequest()))
    }

    /**
     * The decrypted reply still ends in the status word, so "009000" is data 00 plus 90 00, and
     * "016f00" is data 01 plus the failure word 6f 00.
     */
    private fun inChannel(command: String): String = reader.decrypt(send(reader.encrypt(command.toByteArray()))).toHexString()

    private fun turnChannelOff() {
        // The channel must already exist; the tests call this only after a notification was posted
        // on it.
        notificationManager.getNotificationChannel("unlock-notifications").importance = NotificationManager.IMPORTANCE_NONE
    }

    private fun postedTitles() = shadowOf(notificationManager).allNotifications.map {
        // A missing title becomes the string "null".
        it.extras?.getCharSequence(android.app.Notification.EXTRA_TITLE).toString()
    }

    @Test
    fun handshakeOpensTheSecureChannel() {
        assertEquals("049000", send(reader.select()).toHexString())
        val pRandReply = send(reader.pRandRequest(ORG_ID))
        // 24 bytes: client id 2, login id 4, pRand 16 and status word 2.
        assertEquals(24, pRandReply.size)
        // 1c2d is the client id's low two bytes, and 01020304 is the login id given to Login.
        assertEquals("1c2d01020304", pRandReply.copyOfRange(0, 6).toHexString())
        reader.readPRandReply(pRandReply)
        // The reader's proof is computed over the pRand of the reply, so the phone accepts it only
        // if that is the pRand it generated; readSessionKeyReply checks the phone's proof.
        reader.readSessionKeyReply(send(reader.sessionKeyRequest()))
        assertEquals(emptyList<UnlockError>(), reported)
    }

    @Test
    fun screenLockCheckAnswersWhetherTheKeyguardIsLocked() {
        keyguard.setIsKeyguardSecure(true)
        openChannel()
        // A locked keyguard answers 00 and an unlocked one answers 01, both with 90 00.
        keyguard.setKeyguardLocked(true)
        assertEquals("009000", inChannel("0032"))
        keyguard.setKeyguardLocked(false)
        assertEquals("019000", inChannel("0032"))
    }

    @Test
    fun screenLockCheckWithoutALockAsksForOneOrReportsIt() {
        keyguard.setIsKeyguardSecure(false)
        openChannel()
        // Without a secure lock, the phone answers with the failure status and a notification
        // asking for a lock; nothing is reported while that notification can be shown.
        assertEquals("016f00", inChannel("0032"))
        assertEquals(listOf(context.getString(R.string.set_screen_lock)), postedTitles())
        assertEquals(emptyList<UnlockError>(), reported)

        turnChannelOff()
        // With the channel's importance at none, no second notification is posted, and the missing
        // lock is reported instead.
        assertEquals("016f00", inChannel("0032"))
        assertEquals(1, postedTitles().size)
        assertEquals(listOf(UnlockError.PHONE_LOCK_MISSING), reported)
    }

    @Test
    fun deviceUnlockRequestIsDeniedWithANotificationOrReported() {
        openChannel()
        // 0033 is refused in each case below; they differ only in whether the user gets a
        // notification or the error is reported.
        assertEquals("046f00", inChannel("0033"))
        assertEquals(listOf(context.getString(R.string.unlock_device)), postedTitles())
        assertEquals(emptyList<UnlockError>(), reported)

        // Disabling the app's notifications, and below muting only the channel, each lead to a
        // PHONE_LOCKED report.
        shadowOf(notificationManager).setNotificationsEnabled(false)
        assertEquals("046f00", inChannel("0033"))
        assertEquals(1, postedTitles().size)
        assertEquals(listOf(UnlockError.PHONE_LOCKED), reported)

        shadowOf(notificationManager).setNotificationsEnabled(true)
        turnChannelOff()
        assertEquals("046f00", inChannel("0033"))
        assertEquals(listOf(UnlockError.PHONE_LOCKED, UnlockError.PHONE_LOCKED), reported)
    }

    @Test
    fun onlineCertificateIsSent() {
        openChannel()
        // c0ffee is the fourth Login argument, sent as the certificate without any server.
        assertEquals("c0ffee9000", inChannel("0034"))
        assertEquals(listOf(UnlockError.NONE), reported)
    }

    @Test
    fun offlineCertificateIsFetchedForTheReader() {
        useServer(mapOf(login.secret to setOf(READER_ID)))
        openChannel()
        // The phone's reply is the server's HMAC for this secret and reader id, with 90 00
        // appended.
        assertEquals(server!!.certificateFor(login.secret, READER_ID) + "9000", inChannel("0035"))
        assertEquals(listOf(UnlockError.NONE), reported)
        // One request, carrying the login secret in the Authorization header and the reader id as
        // a decimal string in beacon_id.
        assertEquals(listOf("ACME-LOGIN login-secret" to "{\"beacon_id\":\"$READER_ID\"}"), server!!.requests)
    }

    @Test
    fun deniedOfflineCertificateIsReportedOnce() {
        // The secret is known but is allowed only READER_ID + 1, so the server answers 403.
        useServer(mapOf(login.secret to setOf(READER_ID + 1)))
        openChannel()
        assertEquals("046f00", inChannel("0035"))
        assertEquals(listOf(UnlockError.CERTIFICATE_FETCH_DENIED), reported)
    }

    @Test
    fun rejectedSecretFallsBackToTheOnlineCertificate() {
        // The server doesn't know this login's secret and answers 401; the phone then sends the
        // online certificate and reports no error.
        useServer(mapOf("another-secret" to setOf(READER_ID)))
        openChannel()
        assertEquals("c0ffee9000", inChannel("0035"))
        assertEquals(1, server!!.requests.size)
        assertEquals(listOf(UnlockError.NONE), reported)
    }

    @Test
    fun unexpectedFirstCommandIsReportedAndTheSameStepAnswersNext() {
        // pRand before select is refused, and the next select still succeeds, so the refused
        // command did not move the session forward.
        assertEquals("016f00", send(reader.pRandRequest(ORG_ID)).toHexString())
        assertEquals(listOf(UnlockError.UNEXPECTED_COMMAND), reported)
        assertEquals("049000", send(reader.select()).toHexString())
    }

    @Test
    fun handshakeErrorsAreReported() {
        send(reader.select())
        // ORG_ID + 1 has no login; retrying with ORG_ID at the same step works.
        assertEquals("016f00", send(reader.pRandRequest(ORG_ID + 1)).toHexString())
        assertEquals(listOf(UnlockError.LOCAL_LOGIN_MISSING), reported)

        reader.readPRandReply(send(reader.pRandRequest(ORG_ID)))
        val request = reader.sessionKeyRequest()
        // 53 bytes is one short of the 54-byte request: 2 command, 4 reader id, 16 random and 32
        // proof.
        assertEquals("016f00", send(request.copyOf(53)).toHexString())
        assertEquals(UnlockError.UNEXPECTED_COMMAND, reported.last())

        // Byte 53 is the last byte of the proof, which sits at offsets 22 to 53, so the proof no
        // longer matches.
        request[53] = (request[53] + 1).toByte()
        assertEquals("016f00", send(request).toHexString())
        assertEquals(UnlockError.READER_PROOF_VALIDATION, reported.last())
    }

    @Test
    fun unknownCommandInTheChannelIsReported() {
        openChannel()
        // 0039 is not a known command, and the channel still answers 0034 afterwards.
        assertEquals("016f00", inChannel("0039"))
        assertEquals(listOf(UnlockError.UNEXPECTED_COMMAND), reported)
        assertTrue(inChannel("0034").endsWith("9000"))
    }

    private companion object {
        /**
         * Fits the three bytes that pRandRequest sends.
         */
        const val ORG_ID = 0x00ABCD
        const val READER_ID = 0x0A0B0C0D
    }
}
