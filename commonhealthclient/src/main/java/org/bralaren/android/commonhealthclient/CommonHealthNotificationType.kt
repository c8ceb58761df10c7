package org.bralaren.android.commonhealthclient

/**
 * Notification types a client app can subscribe to through [NotificationPreferences].
 */
enum class CommonHealthNotificationType {
    NEW_DATA_AVAILABLE,
    AUTHORIZATION_FLOW_COMPLETED_WITH_RESULT
}
