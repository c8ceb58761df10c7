/*
 * Entry points for notifications from connected apps, authorization results and
 * single-authorization responses, and for registering callback or coroutine subscribers.
 */
package org.bralaren.android.commonhealthclient.notification

import kotlin.coroutines.Continuation
import org.bralaren.android.common.interapp.notification.ConnectedInterappNotificationJWT
import org.bralaren.android.common.interapp.notification.InterappNotificationType
import org.bralaren.android.commonhealthclient.CommonHealthAuthorizationActivityResponse
import org.bralaren.android.commonhealthclient.CommonHealthNotificationType

interface NotificationCenter {
    fun onConnectedAppNotificationReceived(notificationId: String, chConnectionid: String, jwt: ConnectedInterappNotificationJWT)
    fun onAuthorizationResultReceived(result: CommonHealthAuthorizationActivityResponse)
    /**
     * Callback subscribers are suspend functions, so whatever calls them must do so from a
     * coroutine.
     */
    fun addSubscriber(subscriber: suspend (CommonHealthNotification) -> Unit)
    fun addCoroutineSubscriber(continuation: Continuation<CommonHealthNotification>, messageFilter: ((CommonHealthNotification) -> Boolean))
    fun onSingleAuthorizationResponseReceived(identifier: String, payload: ByteArray)
    /**
     * Maps the client-facing type set to interapp types; the result is a set, so repeated mappings
     * collapse.
     */
    fun mapCommonHealthNotificationTypeToInterappNotificationType(chTypes:Set<CommonHealthNotificationType>): Set<InterappNotificationType>
}
