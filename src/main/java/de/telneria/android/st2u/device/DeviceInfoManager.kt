package de.telneria.android.st2u.device

import android.app.KeyguardManager
import android.content.Context
import io.reactivex.rxjava3.core.Single

internal class DeviceInfoManager(context: Context) : IDeviceInfoManager {

    private val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

    // Each is read when subscribed, not when the manager is built.
    override val hasLock: Single<Boolean> = Single.fromCallable { keyguardManager.isKeyguardSecure }

    override val isLocked: Single<Boolean> = Single.fromCallable { keyguardManager.isKeyguardLocked }
}
