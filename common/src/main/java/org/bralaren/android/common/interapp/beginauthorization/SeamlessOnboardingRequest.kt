/*
 * CommonHealth's request that a disconnected client app begin authorization again, broadcast to
 * the client's interapp receiver. It carries the disconnected-app notification JWT, the pending
 * intent that identifies CommonHealth (its creator package is commonHealthAppId) and the result
 * receiver for the answer. fromIntent throws BadRequest for another action or a missing extra.
 */
package org.bralaren.android.common.interapp.beginauthorization

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.os.ResultReceiver
import org.bralaren.android.common.interapp.InterappAction
import org.bralaren.android.common.interapp.InterappException

data class SeamlessOnboardingRequest(
    val disconnectedAppNotificationJWT: String,
    val creatorPackage: PendingIntent,
    val resultReceiver: ResultReceiver
) {
    /** The package that created the pending intent, as Android reports it. */
    val commonHealthAppId: String?
        get() = creatorPackage.creatorPackage

    fun toIntent(clientAppId: String, clientInterappBroadcastReceiverClassName: String): Intent {
        return Intent().apply {
            component = ComponentName(clientAppId, clientInterappBroadcastReceiverClassName)
            action = ACTION.actionString
            putExtra(EXTRA_DISCONNECTED_APP_NOTIFICATION_JWT, disconnectedAppNotificationJWT)
            putExtra(EXTRA_CREATOR_PACKAGE, creatorPackage)
            putExtra(EXTRA_RESULT_RECEIVER, resultReceiver)
        }
    }

    companion object {
        val ACTION = InterappAction.SEAMLESS_ONBOARDING_REQUEST
        private const val EXTRA_DISCONNECTED_APP_NOTIFICATION_JWT = "DISCONNECTED_APP_NOTIFICATION_JWT"
        private const val EXTRA_CREATOR_PACKAGE = "CREATOR_PACKAGE"
        private const val EXTRA_RESULT_RECEIVER = "RESULT_RECEIVER"

        fun fromIntent(intent: Intent): SeamlessOnboardingRequest {
            if (intent.action != ACTION.actionString) throw InterappException.BadRequest("Bad actionString")
            return SeamlessOnboardingRequest(
                disconnectedAppNotificationJWT = intent.getStringExtra(EXTRA_DISCONNECTED_APP_NOTIFICATION_JWT)
                    ?: throw InterappException.BadRequest("No EXTRA_DISCONNECTED_APP_NOTIFICATION_JWT"),
                creatorPackage = intent.getParcelableExtra(EXTRA_CREATOR_PACKAGE)
                    ?: throw InterappException.BadRequest("No EXTRA_CREATOR_PACKAGE"),
                resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER)
                    ?: throw InterappException.BadRequest("No EXTRA_RESULT_RECEIVER")
            )
        }
    }
}
