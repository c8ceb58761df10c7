/*
 * Carries a request to change notification subscriptions across an app boundary as an Intent. The
 * sender builds the object and calls toIntent to address one broadcast receiver component, and the
 * receiving side rebuilds the object with fromIntent. Both directions use the private EXTRA_* keys
 * and the action string, so those must match on both ends. The ResultReceiver travels inside the
 * Intent as a Parcelable, so the receiving side can send its answer back to the caller.
 */
package org.bralaren.android.common.interapp.notification

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.os.ResultReceiver
import org.bralaren.android.common.interapp.InterappAction
import org.bralaren.android.common.interapp.InterappException

data class ChangeNotificationSubscriptionRequest(
    val notificationSubscriptionsJWT: String,
    val connectionJWT: String,
    val creatorPackage: PendingIntent,
    val resultReceiver: ResultReceiver,
) {
    companion object {
        val ACTION = InterappAction.CHANGE_NOTIFICATION_SUBSCRIPTIONS

        fun fromIntent(intent: Intent): ChangeNotificationSubscriptionRequest {
            // An Intent whose action is missing or different is rejected with BadRequest before
            // any extra is read.
            if (intent.action != ACTION.actionString) {
                throw InterappException.BadRequest("No action string")
            }

            // Each required extra is checked in turn, and the first one that is missing throws. A
            // request with several gaps therefore reports only the earliest one, starting with the
            // result receiver.
            val resultReceiver = intent.getParcelableExtra<ResultReceiver>(
                EXTRA_RESULT_RECEIVER
            ) ?: throw InterappException.BadRequest("No EXTRA_RESULT_RECEIVER")

            val notificationSubscriptionsJWT = intent.getStringExtra(
                EXTRA_NOTIFICATION_SUBSCRIPTIONS_JWT
            ) ?: throw InterappException.BadRequest(
                "No EXTRA_NOTIFICATION_SUBSCRIPTIONS_JWT"
            )

            val connectionJWT = intent.getStringExtra(EXTRA_CONNECTION_JWT)
                ?: throw InterappException.BadRequest("No EXTRA_CONNECTION_JWT")

            val creatorPackage = intent.getParcelableExtra<PendingIntent>(EXTRA_CLIENT_CREATOR_PACKAGE)
                ?: throw InterappException.BadRequest("No EXTRA_CLIENT_CREATOR_PACKAGE")

            return ChangeNotificationSubscriptionRequest(
                notificationSubscriptionsJWT = notificationSubscriptionsJWT,
                connectionJWT = connectionJWT,
                creatorPackage = creatorPackage,
                resultReceiver = resultReceiver,
            )
        }

        private const val EXTRA_RESULT_RECEIVER = "RESULT_RECEIVER"
        private const val EXTRA_NOTIFICATION_SUBSCRIPTIONS_JWT = "NOTIFICATION_SUBSCRIPTIONS_JWT"
        private const val EXTRA_CONNECTION_JWT = "CONNECTION_JWT"
        private const val EXTRA_CLIENT_CREATOR_PACKAGE = "CREATOR_PACKAGE"
    }

    /**
     * The component is set explicitly from the two arguments, so the Intent goes only to that
     * receiver class in that package rather than being resolved by action.
     */
    fun toIntent(commonHealthAppId: String, interappBroadcastReceiverClassName: String): Intent {
        return Intent().apply {
            component = ComponentName(commonHealthAppId, interappBroadcastReceiverClassName)
            action = ACTION.actionString
            putExtra(EXTRA_NOTIFICATION_SUBSCRIPTIONS_JWT, notificationSubscriptionsJWT)
            putExtra(EXTRA_CONNECTION_JWT, connectionJWT)
            putExtra(EXTRA_CLIENT_CREATOR_PACKAGE, creatorPackage)
            putExtra(EXTRA_RESULT_RECEIVER, resultReceiver)
        }
    }
}
