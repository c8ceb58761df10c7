/*
 * Chooses which notification types to subscribe to, plus an optional suspending callback; by
 * default there are neither.
 */
package org.bralaren.android.commonhealthclient

import org.bralaren.android.commonhealthclient.notification.CommonHealthNotification

data class NotificationPreferences(
    val subscribedNotificationTypes: Set<CommonHealthNotificationType> = emptySet(),
    val subscriber: (suspend (CommonHealthNotification) -> Unit)? = null
)
