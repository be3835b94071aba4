/*
 * Shows the library wired into an app and driven end to end under Robolectric. UnlockService
 * builds one Scram3 per reader session and passes each command APDU to it. tapToUnlock plays a
 * lock reader against that service and a loopback certificate server, and beaconRanging feeds
 * iBeacon advertisements to a KisiBeaconTracker's scan callback. The unlock example must set
 * st2u.apiUrl before the 0035 command reaches the service and clear it afterwards. The ranging
 * example must grant location and enable Bluetooth before startRanging so that a scan callback
 * gets registered.
 */
package de.telneria.android.example

import android.Manifest
import android.app.KeyguardManager
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.os.Looper
import de.telneria.android.nearby.KisiBeaconTracker
import de.telneria.android.nearby.iBeaconScanResult
import de.telneria.android.st2u.Login
import de.telneria.android.st2u.Scram3
import de.telneria.android.st2u.api.OfflineCertificateServer
import de.telneria.android.st2u.reader.LockReader
import de.telneria.android.st2u.toByteArray
import de.telneria.android.st2u.toHexString
import io.reactivex.rxjava3.core.Maybe
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

/**
 * An app's card-emulation service: one Scram3 a reader session, fed each command APDU.
 */
class UnlockService : HostApduService() {

    /** The app's signed-in logins, by org id. */
    var logins: Map<Int, Login> = emptyMap()

    /**
     * Null between sessions; it is built on the first APDU after onDeactivated clears it, so each
     * tap starts its handshake with a fresh Scram3.
     */
    private var scram: Scram3? = null

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
        // The lookup closure reads logins when it is called, so logins set after the session
        // starts still count; a missing org id gives null, which Maybe.fromCallable turns into an
        // empty Maybe.
        val session = scram ?: Scram3.with(
            CLIENT_ID,
            this,
            { orgId -> Maybe.fromCallable { logins[orgId] } },
            { result -> println("onUnlockComplete: $result") }
        ).also { scram = it }
        // blockingGet waits for the reply because this override returns the response APDU
        // directly.
        return session.handle(commandApdu).blockingGet()
    }

    override fun onDeactivated(reason: Int) {
        scram = null
    }

    private companion object {
        const val CLIENT_ID = 7
    }
}

/**
 * Runs the examples in Robolectric: `mvn -B test -Dtest=Example`. They print, they don't assert.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun tapToUnlock() {
        val login = Login(42, "login-secret", "00112233445566778899aabbccddeeff", "c0ffee")
        val service = Robolectric.setupService(UnlockService::class.java)
        service.logins = mapOf(ORG_ID to login)
        // A secure lock is set so the 0032 screen-lock check answers with 90 00 instead of asking
        // for a lock.
        shadowOf(service.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsKeyguardSecure(true)
        // The stand-in API on a free loopback port, and the setting that points the library at it.
        val api = OfflineCertificateServer(mapOf(login.secret to setOf(READER_ID)))
        System.setProperty("st2u.apiUrl", api.url)

        // The NFC stack's part: one reader's whole exchange, each APDU handed to the service.
        val commands = listOf("0032", "0033", "0034", "0035").map { it.toByteArray() }
        // READER_ID is the beacon id the phone sends to the server, and the server allows it for
        // this secret, so 0035 yields an offline certificate; unlock throws if any reply's status
        // word is not 90 00.
        val replies = LockReader(login.phoneKey, READER_ID).unlock(ORG_ID, commands) { apdu ->
            println("reader -> phone: ${apdu.toHexString()}")
            service.processCommandApdu(apdu, null).also { println("phone -> reader: ${it.toHexString()}") }
        }
        // Ends the session as a lost field would, dropping the Scram3 so a later exchange starts
        // over.
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS)
        api.close()
        // Cleared so later tests don't reach a closed server.
        System.clearProperty("st2u.apiUrl")
        commands.zip(replies).forEach { (command, reply) -> println("${command.toHexString()} decrypted reply: ${reply.toHexString()}") }
        // The last reply is the decrypted answer to 0035, which still ends in the 9000 status
        // word; url is still readable after close because it is a String computed at construction.
        println("offline certificate from ${api.url}: ${replies.last().toHexString().removeSuffix("9000")}")
    }

    @Test
    fun beaconRanging() {
        val app = RuntimeEnvironment.getApplication()
        // Location permission must come first: the tracker test expects no scan without it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val tracker = KisiBeaconTracker(
            app,
            { error -> println("onScanFailure: $error") },
            { beacons -> println("onBeaconsDetected: $beacons") }
        )
        // With Bluetooth on, this registers exactly one scan callback, which single() below relies
        // on.
        tracker.startRanging()

        // The radio's part: two locks' advertisements for the scan callback the scanner
        // registered, then the end of the 10-second scan window.
        val callback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        for ((uuid, major, minor) in listOf(
            Triple("6dfe2064-5186-11ea-8dfe-4b73218bf946", 0x0001, 0x0203),
            Triple("71fb9eb2-5186-11ea-b1f4-bb928fefb7fd", 0x0002, 0x0405)
        )) {
            println("advertisement: $uuid major $major minor $minor")
            callback.onScanResult(
                ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                iBeaconScanResult(adapter, UUID.fromString(uuid), major, minor)
            )
        }
        // Advancing ten seconds ends the scan window, which is when the scanner hands the beacons
        // it heard to the tracker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Stops the scan and removes the pending window timers.
        tracker.stopRanging()
    }

    private companion object {
        /**
         * The org id travels in three bytes, so it must stay below 0x1000000.
         */
        const val ORG_ID = 0x00ABCD
        const val READER_ID = 0x0A0B0C0D
    }
}
