/*
 * Holds a notification's title, message and integer id.
 */
package de.telneria.android.st2u

data class Notification(
    val title: String,
    val message: String,
    val notificationId: Int
)
