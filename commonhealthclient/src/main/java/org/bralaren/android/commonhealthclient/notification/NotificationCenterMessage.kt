/*
 * Internal message types that wrap each NotificationCenter input or subscription as a value, one
 * subclass per kind.
 */
package org.bralaren.android.commonhealthclient.notification

import org.bralaren.android.common.interapp.notification.ConnectedInterappNotificationJWT
import org.bralaren.android.commonhealthclient.CommonHealthAuthorizationActivityResponse

internal sealed class NotificationCenterMessage {
    class ConnectedAppNotificationPayload(
        val notificationId: String,
        val chConnectionid: String,
        val jwt: ConnectedInterappNotificationJWT
    ): NotificationCenterMessage()

    /**
     * Unlike the interface method, this carries a notificationId with the authorization result.
     */
    class AuthorizationResultPayload(
        val notificationId: String,
        val result: CommonHealthAuthorizationActivityResponse
    ): NotificationCenterMessage()

    class AddSubscriber(
        val subscriber: suspend (CommonHealthNotification) -> Unit
    ): NotificationCenterMessage()

    /**
     * Holds a built CoroutineSubscriber, while AddSubscriber holds a bare suspend callback.
     */
    class AddCoroutineSubscriber(
        val subscriber: CoroutineSubscriber
    ): NotificationCenterMessage()

    /**
     * Shares its name with the notification subclass but has no timestamp, only the id and raw
     * payload.
     */
    class SingleAuthorizationResult(
        val notificationId: String,
        val payload: ByteArray
    ): NotificationCenterMessage()
}
