package de.telneria.android.nearby

/**
 * Representation of our in-lock beacon.
 *
 * @property lockId Id of the lock the beacon corresponds to
 * @property totp Time-based one-time-password (TOTP) value of the beacon
 */
data class KisiBeacon(val lockId: Long, val totp: Int = 0)

/**
 * Major and minor form one 32-bit value, major shl 16 or minor: its upper 22 bits are the lock id.
 */
fun getLockIdBy(major: Int, minor: Int): Long = ((major.toLong() shl 16) or minor.toLong()) ushr 10

/**
 * The lower 10 bits of the same value, which all lie in the minor, are the TOTP.
 */
fun getTotp(minor: Int): Int = minor and 0x3FF
