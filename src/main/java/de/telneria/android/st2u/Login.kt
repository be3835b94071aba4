/*
 * Holds a login's id, secret, phone key and online certificate.
 */
package de.telneria.android.st2u

data class Login(
    val id: Int,
    val secret: String,
    val phoneKey: String,
    val onlineCertificate: String
)
