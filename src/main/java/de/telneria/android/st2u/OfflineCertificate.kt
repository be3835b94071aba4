package de.telneria.android.st2u

/**
 * Offline certificate as the API returns it, a hex string.
 */
data class OfflineCertificate(val certificate: String)
