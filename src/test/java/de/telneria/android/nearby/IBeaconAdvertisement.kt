package de.telneria.android.nearby

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import java.nio.ByteBuffer
import java.util.UUID

/**
 * What the radio hears from an iBeacon: manufacturer data of company 0x004C, `02 15`, the UUID,
 * major, minor and power.
 */
fun iBeaconScanResult(adapter: BluetoothAdapter, uuid: UUID, major: Int, minor: Int): ScanResult {
    val advertisement = ByteBuffer.allocate(27)
        .put(byteArrayOf(0x1A, 0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15))
        .putLong(uuid.mostSignificantBits)
        .putLong(uuid.leastSignificantBits)
        .putShort(major.toShort())
        .putShort(minor.toShort())
        .put((-59).toByte())
        .array()
    return ScanResult(
        adapter.getRemoteDevice("00:11:22:33:44:55"),
        ScanRecord.parseFromBytes(advertisement),
        -60,
        SystemClock.elapsedRealtimeNanos()
    )
}
