/*
 * Posts unlock notifications on a single channel and reports whether the user has silenced them.
 * The constructor registers the channel on Android O and later, before send or isTurnedOff can be
 * called. send builds each notification with getNotification and posts it under the notification's
 * own id.
 */
package de.telneria.android.st2u.device

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import de.telneria.android.st2u.Notification
import de.telneria.android.st2u.R

internal class UnlockNotificationsManager(private val context: Context) : IUnlockNotificationsManager {

    private companion object {
        /**
         * The channel creation, the builder and the isTurnedOff lookup all share this id. A
         * different id would be a separate channel with its own user settings.
         */
        const val NOTIFICATIONS_CHANNEL_ID = "unlock-notifications"
    }

    private val manager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps the importance the user chose, so
            // repeating this on every construction leaves the user's settings in place.
            manager.createNotificationChannel(NotificationChannel(
                    NOTIFICATIONS_CHANNEL_ID,
                    context.getString(R.string.channel_unlock_notifications), NotificationManager.IMPORTANCE_DEFAULT
            ))
        }
    }

    /**
     * The app-wide switch counts on every version. From O on, this channel's importance counts as
     * well, and a channel that doesn't exist yet counts as on.
     */
    override fun isTurnedOff(): Boolean {
        val manager = NotificationManagerCompat.from(context)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = manager.getNotificationChannel(NOTIFICATIONS_CHANNEL_ID)
            // && binds tighter than ||, so the result is true when the app switch is off, or when
            // the channel exists and is set to none.
            manager.areNotificationsEnabled().not() ||
                    channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE
        } else {
            manager.areNotificationsEnabled().not()
        }
    }

    override fun send(notification: Notification) {
        // A later notification with the same notificationId replaces the one already shown instead
        // of adding a second.
        manager.notify(notification.notificationId, getNotification(notification))
    }

    private fun getNotification(notification: Notification): android.app.Notification {
        // Auto-cancel removes the notification when it is tapped. DEFAULT_ALL adds the default
        // sound, vibration and lights, and BigTextStyle shows the whole message when the
        // notification is expanded.
        return NotificationCompat.Builder(context, NOTIFICATIONS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_unlock_notification)
                .setContentTitle(notification.title)
                .setColor(ContextCompat.getColor(context, R.color.color_unlock_notification))
                .setAutoCancel(true)
                .setPriority(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    NotificationCompat.PRIORITY_MAX
                } else {
                    // Before N the framework's own constant is used. On O and later the channel
                    // importance outweighs this priority.
                    @Suppress("DEPRECATION")
                    android.app.Notification.PRIORITY_MAX
                })
                .setDefaults(android.app.Notification.DEFAULT_ALL)
                .setContentText(notification.message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(notification.message))
                .build()
    }
}
