/*
 * Closed set of notifications for subscribers; every kind has an id and a timestamp, plus its own
 * payload.
 */
package org.bralaren.android.commonhealthclient.notification

import org.bralaren.android.commonhealthclient.CommonHealthAuthorizationActivityResponse
import java.util.Date

sealed class CommonHealthNotification {
    abstract val notificationId: String
    abstract val notificationTimestamp: Date

    /**
     * Reports new data for the connection named by connectionAlias.
     */
    class NewData(
        override val notificationId: String,
        val connectionAlias: String,
        override val notificationTimestamp: Date
    ) : CommonHealthNotification()

    class AuthorizationCompleted(
        override val notificationId: String,
        override val notificationTimestamp: Date,
        val userResponse: CommonHealthAuthorizationActivityResponse
    ) : CommonHealthNotification()

    /**
     * payload holds raw result bytes, and none of these subclasses is a data class, so instances
     * compare by reference.
     */
    class SingleAuthorizationResult(
        override val notificationId: String,
        override val notificationTimestamp: Date,
        val payload: ByteArray
    ) : CommonHealthNotification()
}
