package de.telneria.android.nearby

/**
 * Representation of our in-lock beacon.
 *
 * @property lockId Id of the lock the beacon corresponds to
 * @property totp Time-based one-time-password (TOTP) value of the beacon
 */
data class KisiBeacon(val lockId: Long, val totp: Int = 0)
