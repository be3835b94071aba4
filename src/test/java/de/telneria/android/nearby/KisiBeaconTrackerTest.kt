/*
 * Checks KisiBeaconTracker against a Robolectric Bluetooth adapter. A test grants location, turns
 * the adapter on and starts ranging, then hands iBeacon scan results to the one registered scan
 * callback. It advances the main looper to close scan windows, collecting reports and failures in
 * lists. Reports are expected only for tracker beacons, only when the reported set changes, and
 * never without location permission.
 */
package de.telneria.android.nearby

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class KisiBeaconTrackerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    private val failures = mutableListOf<Exception>()
    private val detected = mutableListOf<List<KisiBeacon>>()
    /**
     * JUnit builds a new instance per test, so each test gets its own tracker and empty lists.
     */
    private val tracker = KisiBeaconTracker(context, { failures += it }, { detected += it })

    private fun startWithBluetoothOn() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(adapter).setEnabled(true)
        tracker.startRanging()
    }

    private fun scanCallbacks(): Set<ScanCallback> = shadowOf(adapter.bluetoothLeScanner).scanCallbacks

    /** One scan window in which the radio hears the given beacons, then its end. */
    private fun window(vararg beacons: Triple<UUID, Int, Int>) {
        // single() needs a window to be open: between windows the scanner has stopped its scan and
        // the set of callbacks is empty.
        beacons.forEach { (uuid, major, minor) ->
            scanCallbacks().single().onScanResult(0, iBeaconScanResult(adapter, uuid, major, minor))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    }

    /**
     * Six seconds past the end of a window, the tests expect the next one to have started, which
     * window() needs.
     */
    private fun nextWindow() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))

    @Test
    fun reportsTrackerBeaconsWithLockIdAndTotpOnlyWhenTheSetChanges() {
        startWithBluetoothOn()
        // The random-UUID beacon is heard too, but it is not expected in the report.
        window(Triple(FIRST, 0xFEDC, 0x5678), Triple(UUID.randomUUID(), 1, 2), Triple(SECOND, 0x0001, 0x0203))
        val both = listOf(KisiBeacon(0x3FB715, 0x278), KisiBeacon(0x40, 0x203))
        assertEquals(listOf(both), detected)

        nextWindow()
        window(Triple(FIRST, 0xFEDC, 0x5678), Triple(SECOND, 0x0001, 0x0203))
        // The same two beacons are heard again, so there is no new report and the count stays at
        // one.
        assertEquals(1, detected.size)

        nextWindow()
        // Timing traced: the first window ends at 10 s, the second runs from 16 to 26 s, and the
        // third from 32 to 42 s; minor 0x0203 was last heard at 16 s, 26 s before that last end.
        window(Triple(FIRST, 0xFEDC, 0x5678), Triple(SECOND, 0x0001, 0x0204))
        // The beacon last heard with minor 0x0203 is past its 15 seconds by then.
        assertEquals(listOf(both, listOf(KisiBeacon(0x3FB715, 0x278), KisiBeacon(0x40, 0x204))), detected)
        tracker.stopRanging()
        // Stopping ranging unregisters the callback.
        assertTrue(scanCallbacks().isEmpty())
    }

    @Test
    fun withoutLocationPermissionNoScanStarts() {
        shadowOf(adapter).setEnabled(true)
        tracker.startRanging()
        // A full minute of looper time, several windows' worth, still starts no scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(scanCallbacks().isEmpty())
        assertTrue(detected.isEmpty() && failures.isEmpty())
    }

    @Test
    fun scannerFailureGoesToOnScanFailure() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With Bluetooth off, the scanner's start fails its Bluetooth check, and the tracker is
        // expected to pass that to the failure callback exactly once.
        shadowOf(adapter).setEnabled(false)
        tracker.startRanging()
        assertEquals(1, failures.size)
    }

    private companion object {
        val FIRST: UUID = UUID.fromString("6dfe2064-5186-11ea-8dfe-4b73218bf946")
        val SECOND: UUID = UUID.fromString("74689eac-5186-11ea-be2d-27ec120c3b0f")
    }
}
