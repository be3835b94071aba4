/*
 * Sends unlock notifications and reports whether they are turned off.
 */
package de.telneria.android.st2u.device

import de.telneria.android.st2u.Notification

interface IUnlockNotificationsManager {
    fun isTurnedOff(): Boolean

    fun send(notification: Notification)
}
