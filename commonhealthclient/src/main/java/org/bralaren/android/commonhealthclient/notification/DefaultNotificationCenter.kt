/*
 * Routes notifications and subscriptions through one actor coroutine that alone holds the
 * subscriber sets, so every change and delivery is handled one message at a time. Each public
 * method launches a coroutine that wraps its input in a NotificationCenterMessage and sends it to
 * the actor. The actor turns connected-app and authorization payloads into
 * CommonHealthNotification values and hands them to callback subscribers on the main dispatcher,
 * gated by the subscribed types. One-shot coroutine subscribers are kept apart, resumed by the
 * first matching single-authorization result and then dropped. Since each send runs in its own
 * coroutine, calls made back to back may reach the actor in either order.
 */
package org.bralaren.android.commonhealthclient.notification

import java.util.Date
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.bralaren.android.common.interapp.notification.ConnectedInterappNotificationJWT
import org.bralaren.android.common.interapp.notification.InterappNotificationType
import org.bralaren.android.commonhealthclient.CommonHealthAuthorizationActivityResponse
import org.bralaren.android.commonhealthclient.CommonHealthNotificationType
import org.bralaren.android.commonhealthclient.state.InterappServiceAuthStateManager
import timber.log.Timber

/**
 * Default implementation for NotificationCenter. Implemented as an Actor.
 * Manages the subscriber list and registers them for various notification types.
 * Upon receiving a notification, maps InterappServiceNotifications to CommonHealthNotifications and notifies
 * relevant/interested subscribers.
 */
class DefaultNotificationCenter private constructor(
    private val actor: SendChannel<NotificationCenterMessage>,
    private val scope: CoroutineScope,
    private val notificationDispatcher: CoroutineDispatcher
) : NotificationCenter {

    companion object {

        /**
         * Builds a scope on the given dispatcher, starts the actor in it and returns an instance
         * sharing that scope and dispatcher. The subscribed types are fixed here for the life of
         * the instance.
         */
        fun create(
            interappServiceAuthStateManager: InterappServiceAuthStateManager,
            subscribedNotifications: Set<CommonHealthNotificationType>,
            loggingEnabled: Boolean,
            coroutineDispatcher: CoroutineDispatcher = Dispatchers.Default
        ): NotificationCenter {

            val scope = CoroutineScope(coroutineDispatcher)
            // The actor uses the default channel capacity, so each send suspends its launching
            // coroutine until this loop takes the message.
            val actor = scope.actor<NotificationCenterMessage> {
                // Callback subscribers are kept in a HashSet, so adding the same lambda instance
                // twice stores it once. Nothing ever removes an entry.
                val subscribers = hashSetOf<suspend (CommonHealthNotification) -> Unit>()
                // The Mutex serves only as the monitor object for synchronized blocks. Its
                // suspending lock is never called.
                val coroutineSubscribersMutex = Mutex()
                val coroutineSubscribers = hashSetOf<CoroutineSubscriber>()
                // The loop keeps receiving until the channel is closed or the scope is cancelled.
                for (msg in channel) {
                    if (loggingEnabled) {
                        Timber.d("Received interapp notification $msg")
                    }

                    when (msg) {
                        is NotificationCenterMessage.ConnectedAppNotificationPayload -> {
                            // If the connection id has no alias, the message is dropped and no
                            // subscriber hears of it.
                            interappServiceAuthStateManager.getConnectionAlias(msg.chConnectionid)?.let { connectionAlias ->
                                val notification = CommonHealthNotification.NewData(
                                    notificationId = msg.notificationId,
                                    connectionAlias = connectionAlias,
                                    notificationTimestamp = Date(msg.jwt.occuredAtMillisSinceEpoch)
                                )

                                // Notify only if this notification type is subscribed
                                if (subscribedNotifications.contains(CommonHealthNotificationType.NEW_DATA_AVAILABLE)) {
                                    notify(
                                        commonHealthNotification = notification,
                                        subscribers = subscribers,
                                        coroutineScope = scope
                                    )
                                }
                            }
                        }
                        is NotificationCenterMessage.AuthorizationResultPayload -> {
                            // Notify only if this notification type is subscribed
                            if (subscribedNotifications.contains(
                                    CommonHealthNotificationType.AUTHORIZATION_FLOW_COMPLETED_WITH_RESULT
                                )
                            ) {
                                // The notification is stamped with the time the actor handles it,
                                // not the time the result was received.
                                val notification = CommonHealthNotification.AuthorizationCompleted(
                                    notificationId = msg.notificationId,
                                    notificationTimestamp = Date(),
                                    userResponse = msg.result
                                )

                                notify(
                                    commonHealthNotification = notification,
                                    subscribers = subscribers,
                                    coroutineScope = scope
                                )
                            }
                        }
                        is NotificationCenterMessage.AddSubscriber -> {
                            // Add to list of subscribers
                            subscribers.add(msg.subscriber)
                        }
                        is NotificationCenterMessage.AddCoroutineSubscriber -> {
                            synchronized(coroutineSubscribersMutex) {
                                coroutineSubscribers.add(msg.subscriber)
                            }
                        }
                        is NotificationCenterMessage.SingleAuthorizationResult -> {
                            // Unlike the other payloads, this one is built and delivered whatever
                            // subscribedNotifications holds.
                            val notification = CommonHealthNotification.SingleAuthorizationResult(
                                notificationId = msg.notificationId,
                                notificationTimestamp = Date(),
                                payload = msg.payload
                            )

                            // A continuation may be resumed only once, so each matching subscriber
                            // is removed before it is resumed. Every matching subscriber gets the
                            // same notification. If none match, the result is discarded.
                            synchronized(coroutineSubscribersMutex) {
                                // Matching subscribers are resumed once and removed
                                val iterator = coroutineSubscribers.iterator()
                                while (iterator.hasNext()) {
                                    val subscriber = iterator.next()
                                    // The caller's filter runs on the actor's coroutine while the
                                    // monitor is held.
                                    if (subscriber.messageFilter(notification)) {
                                        iterator.remove()
                                        subscriber.continuation.resume(notification)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return DefaultNotificationCenter(
                actor = actor,
                scope = scope,
                notificationDispatcher = coroutineDispatcher
            )
        }

        /**
         * Launches one coroutine per subscriber in the actor's scope, so the actor never waits for
         * a subscriber and a slow one does not hold up the rest. The order in which subscribers
         * run is not defined.
         */
        private suspend fun notify(
            commonHealthNotification: CommonHealthNotification,
            subscribers: Set<suspend (CommonHealthNotification) -> Unit>,
            coroutineScope: CoroutineScope
        ) {
            subscribers.forEach {
                // Notify on the main thread always
                coroutineScope.launch(Dispatchers.Main) {
                    it(commonHealthNotification)
                }
            }
        }
    }

    /**
     * This launch uses the scope's own dispatcher, which is the same one the other methods pass
     * explicitly. Each result gets a fresh random UUID as its notification id.
     */
    override fun onAuthorizationResultReceived(result: CommonHealthAuthorizationActivityResponse) {
        // Launch on a background thread to not block the caller
        scope.launch {
            val notificationId = UUID.randomUUID().toString()
            actor.send(
                NotificationCenterMessage.AuthorizationResultPayload(
                    notificationId,
                    result
                )
            )
        }
    }

    /**
     * The connection id is resolved to an app alias later, inside the actor.
     */
    override fun onConnectedAppNotificationReceived(
        notificationId: String,
        chConnectionid: String,
        jwt: ConnectedInterappNotificationJWT
    ) {
        // Launch on a background thread to not block the caller
        scope.launch(notificationDispatcher) {
            actor.send(
                NotificationCenterMessage.ConnectedAppNotificationPayload(
                    notificationId,
                    chConnectionid,
                    jwt
                )
            )
        }
    }

    /**
     * Subscribers added here receive every subscribed notification type and cannot be removed.
     */
    override fun addSubscriber(subscriber: suspend (CommonHealthNotification) -> Unit) {
        scope.launch(notificationDispatcher) {
            actor.send(
                NotificationCenterMessage.AddSubscriber(subscriber)
            )
        }
    }

    /**
     * The suspended coroutine behind this continuation stays suspended until a
     * SingleAuthorizationResult passes messageFilter. No other notification kind ever resumes it.
     */
    override fun addCoroutineSubscriber(
        continuation: Continuation<CommonHealthNotification>,
        messageFilter: (CommonHealthNotification) -> Boolean
    ) {
        scope.launch(notificationDispatcher) {
            actor.send(
                NotificationCenterMessage.AddCoroutineSubscriber(
                    CoroutineSubscriber(
                        messageFilter = messageFilter,
                        continuation = continuation
                    )
                )
            )
        }
    }

    /**
     * The identifier becomes the notification id, and the raw payload is passed on as the
     * authorization response.
     */
    override fun onSingleAuthorizationResponseReceived(identifier: String, payload: ByteArray) {
        scope.launch(notificationDispatcher) {
            actor.send(
                NotificationCenterMessage.SingleAuthorizationResult(
                    notificationId = identifier,
                    payload = payload
                )
            )
        }
    }

    /**
     * AUTHORIZATION_FLOW_COMPLETED_WITH_RESULT has no interapp counterpart and is dropped by
     * mapNotNull. For example, {NEW_DATA_AVAILABLE, AUTHORIZATION_FLOW_COMPLETED_WITH_RESULT} maps
     * to {NEW_DATA_AVAILABLE}, and an empty set maps to an empty set. The when is exhaustive over
     * the enum, so adding a new type requires a branch here.
     */
    override fun mapCommonHealthNotificationTypeToInterappNotificationType(
        chTypes: Set<CommonHealthNotificationType>
    ): Set<InterappNotificationType> {
        val serviceNotifications = chTypes.mapNotNull {
            when (it) {
                CommonHealthNotificationType.AUTHORIZATION_FLOW_COMPLETED_WITH_RESULT -> null
                CommonHealthNotificationType.NEW_DATA_AVAILABLE -> InterappNotificationType.NEW_DATA_AVAILABLE
            }
        }
        return serviceNotifications.toSet()
    }
}
