/*
 * Holds a single process-wide, nullable notification builder that callers set and read directly.
 */
package com.velneren.chat.socket.util

import androidx.core.app.NotificationCompat

object GlobalNotificationBuilder {
    var notificationCompatBuilderInstance: NotificationCompat.Builder? = null
        get() {
            return field
        }
}
