/*
 * Enumerates the outcomes that ScramState's onUnlockComplete callback receives.
 */
package de.telneria.android.st2u

enum class UnlockError {
    NONE,
    UNEXPECTED_COMMAND,
    LOCAL_LOGIN_MISSING,
    READER_PROOF_VALIDATION,
    CERTIFICATE_FETCH_DENIED,
    PHONE_LOCKED,
    PHONE_LOCK_MISSING
}
