package de.telneria.android.st2u.device

import io.reactivex.rxjava3.core.Single

interface IDeviceInfoManager {
    /** Whether a secure screen lock (PIN, pattern, password) is set. */
    val hasLock: Single<Boolean>

    /** Whether the screen is locked now. */
    val isLocked: Single<Boolean>
}
