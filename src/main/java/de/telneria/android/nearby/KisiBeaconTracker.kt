/*
 * Scans for beacons in a fixed set of UUID regions and turns each scanned batch into KisiBeacon
 * values. A batch is reported only when it differs from the previous one. Errors from starting or
 * stopping the scanner go to onScanFailure. If neither location permission is granted, both calls
 * return without doing anything.
 */
package de.telneria.android.nearby

import aga.android.luch.Beacon
import aga.android.luch.BeaconScanner
import aga.android.luch.Region
import aga.android.luch.ScanDuration
import aga.android.luch.parsers.BeaconParserFactory
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * Ranges for Kisi beacons and reports whenever the set of detected beacons changes.
 */
class KisiBeaconTracker(
    private val context: Context,
    private val onScanFailure: (Exception) -> Unit,
    private val onBeaconsDetected: (List<KisiBeacon>) -> Unit
) {

    /**
     * Holds the last reported batch. It changes only together with an onBeaconsDetected call.
     */
    private val inMemoryCache = mutableListOf<KisiBeacon>()

    private val beaconListener = { beacons: Collection<Beacon> ->
        val kisiBeacons: List<KisiBeacon> = beacons.map { beacon ->
            val major = beacon.getIdentifierAsInt(2)
            // Identifiers 2 and 3 are read as major and minor, the inputs that getLockIdBy and
            // getTotp expect.
            val minor = beacon.getIdentifierAsInt(3)

            // For example, major 1 and minor 0x405 combine to 0x10405, which gives lock id 65 and
            // TOTP 5.
            KisiBeacon(
                lockId = getLockIdBy(major, minor),
                totp = getTotp(minor)
            )
        }

        if (inMemoryCache != kisiBeacons) {
            // List equality compares order and each data class value. So the same beacons in
            // another order, or one with a changed TOTP, count as a new batch. An empty batch
            // after a non-empty one is reported as well.
            inMemoryCache.clear()
            inMemoryCache.addAll(kisiBeacons)
            onBeaconsDetected(kisiBeacons)
        }

        Unit
    }

    /**
     * Built on first access, which is the first start or stop call that passes the permission
     * check.
     */
    private val luchScanner by lazy {
        BeaconScanner.Builder(context)
            .setRegions(KISI_BEACON_UUIDS.map { uuid ->
                Region.Builder()
                    .addNullField()
                    .addUuidField(uuid)
                    .build()
            })
            .setBeaconParser(BeaconParserFactory.createFromLayout(KISI_BEACON_SCHEME))
            .setScanDuration(ScanDuration.preciseDuration(10000, 6000))
            .setBeaconExpirationDuration(15)
            .setBeaconBatchListener(beaconListener)
            .build()
    }

    fun startRanging() {
        if (context.isLocationPermissionGiven()) {
            try {
                luchScanner.start()
            } catch (e: Exception) {
                onScanFailure(e)
            }
        }
    }

    fun stopRanging() {
        if (context.isLocationPermissionGiven()) {
            try {
                luchScanner.stop()
            } catch (e: Exception) {
                onScanFailure(e)
            }
        }
    }

    /**
     * Either coarse or fine location is enough.
     */
    private fun Context.isLocationPermissionGiven(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private companion object {
        @Deprecated("Find a better solution")
        val KISI_BEACON_UUIDS = listOf(
            UUID.fromString("6dfe2064-5186-11ea-8dfe-4b73218bf946"),
            UUID.fromString("6f9e62a8-5186-11ea-8ed0-4314341d01dd"),
            UUID.fromString("71fb9eb2-5186-11ea-b1f4-bb928fefb7fd"),
            UUID.fromString("73f789ec-5186-11ea-9973-87896ce82dd8"),
            UUID.fromString("74689eac-5186-11ea-be2d-27ec120c3b0f")
        )

        @Deprecated("Find a better solution")
        const val KISI_BEACON_SCHEME: String =
            "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"
    }
}
