/*
 * Stand-in for the beacon scanner library aga.android.luch, which no registry here serves: only the
 * members KisiBeaconTracker calls, written from its calls and comments. It scans with Android's
 * BluetoothLeScanner in windows timed on SystemClock and the main-thread Handler.
 */
package aga.android.luch

import aga.android.luch.parsers.BeaconParser
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.util.UUID

/**
 * A beacon as its layout reads it: identifier 0 is the beacon-type code, the others the layout's
 * `i` fields in order.
 */
class Beacon(val identifiers: List<ByteArray>) {

    /** The identifier's bytes read as a big-endian number. */
    fun getIdentifierAsInt(index: Int): Int =
        identifiers[index].fold(0) { value, byte -> (value shl 8) or (byte.toInt() and 0xFF) }

    internal val key: String
        get() = identifiers.joinToString("-") { id -> id.joinToString("") { "%02x".format(it) } }
}

/**
 * Fields line up with a beacon's identifiers; a null field matches any value.
 */
class Region private constructor(private val fields: List<ByteArray?>) {

    internal fun matches(beacon: Beacon): Boolean = fields.withIndex().all { (index, field) ->
        field == null || (index < beacon.identifiers.size && field.contentEquals(beacon.identifiers[index]))
    }

    class Builder {
        private val fields = mutableListOf<ByteArray?>()

        fun addNullField() = apply { fields += null }

        fun addUuidField(uuid: UUID) = apply {
            fields += ByteBuffer.allocate(16)
                .putLong(uuid.mostSignificantBits)
                .putLong(uuid.leastSignificantBits)
                .array()
        }

        fun build() = Region(fields.toList())
    }
}

class ScanDuration private constructor(internal val scanMs: Long, internal val restMs: Long) {
    companion object {
        /** Scans for scanMs, then rests for restMs, over and over. */
        @JvmStatic
        fun preciseDuration(scanMs: Long, restMs: Long) = ScanDuration(scanMs, restMs)
    }
}

class BeaconScanner private constructor(
    private val context: Context,
    private val regions: List<Region>,
    private val parser: BeaconParser,
    private val duration: ScanDuration,
    private val expirationSeconds: Long,
    private val listener: (Collection<Beacon>) -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())

    /** Beacons by identifiers, in the order first seen, with when each was last seen. */
    private val seen = LinkedHashMap<String, Pair<Beacon, Long>>()

    private var scanner: BluetoothLeScanner? = null

    private val startWindow = Runnable { startWindow() }

    private val endWindow = Runnable { endWindow() }

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val data = result.scanRecord?.manufacturerSpecificData ?: return
            for (i in 0 until data.size()) {
                val beacon = parser.parse(data.keyAt(i), data.valueAt(i)) ?: continue
                if (regions.any { it.matches(beacon) }) {
                    seen[beacon.key] = beacon to SystemClock.elapsedRealtime()
                }
            }
        }
    }

    /** Throws when there is no Bluetooth adapter or it is off. */
    fun start() {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        check(adapter != null && adapter.isEnabled) { "Bluetooth is missing or off" }
        val leScanner = checkNotNull(adapter.bluetoothLeScanner) { "Bluetooth LE scanning is not available" }
        stop()
        scanner = leScanner
        startWindow()
    }

    fun stop() {
        handler.removeCallbacks(startWindow)
        handler.removeCallbacks(endWindow)
        scanner?.stopScan(callback)
        scanner = null
    }

    private fun startWindow() {
        scanner?.startScan(callback)
        handler.postDelayed(endWindow, duration.scanMs)
    }

    private fun endWindow() {
        scanner?.stopScan(callback)
        val now = SystemClock.elapsedRealtime()
        seen.values.removeAll { (_, lastSeen) -> now - lastSeen > expirationSeconds * 1000 }
        listener(seen.values.map { it.first })
        handler.postDelayed(startWindow, duration.restMs)
    }

    class Builder(private val context: Context) {
        private var regions: List<Region> = emptyList()
        private var parser: BeaconParser? = null
        private var duration: ScanDuration? = null
        private var expirationSeconds = 0L
        private var listener: (Collection<Beacon>) -> Unit = {}

        fun setRegions(regions: List<Region>) = apply { this.regions = regions }

        fun setBeaconParser(parser: BeaconParser) = apply { this.parser = parser }

        fun setScanDuration(duration: ScanDuration) = apply { this.duration = duration }

        /** In seconds. */
        fun setBeaconExpirationDuration(seconds: Long) = apply { expirationSeconds = seconds }

        fun setBeaconBatchListener(listener: (Collection<Beacon>) -> Unit) = apply { this.listener = listener }

        fun build() = BeaconScanner(
            context,
            regions,
            requireNotNull(parser) { "a beacon parser is needed" },
            requireNotNull(duration) { "a scan duration is needed" },
            expirationSeconds,
            listener
        )
    }
}
