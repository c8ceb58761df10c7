/*
 * Carries an authorization status check between apps as an Intent: the encrypted request JWT, the
 * connection JWT, the pending intent that identifies the asking app and the result receiver.
 * toIntent addresses one named receiver; fromIntent reads the same extras back and throws
 * BadRequest for another action or a missing extra.
 */
package org.bralaren.android.common.interapp.checkauthorization

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.os.ResultReceiver
import org.bralaren.android.common.interapp.InterappAction
import org.bralaren.android.common.interapp.InterappException

/**
 * The creatorPackage PendingIntent lets the receiving app read which package created it. The
 * result receiver carries the answer back to the asking app.
 */
data class CheckAuthorizationStatusRequest(
    val checkAuthorizationStatusRequestJWT: String,
    val connectionJWT: String,
    val creatorPackage: PendingIntent,
    val resultReceiver: ResultReceiver
) {
    /**
     * Setting an explicit component sends the broadcast to the one named receiver in the given
     * package.
     */
    fun toIntent(commonHealthAppId: String, interappBroadcastReceiverClassName: String): Intent {
        return Intent().apply {
            component = ComponentName(commonHealthAppId, interappBroadcastReceiverClassName)
            action = ACTION.actionString
            // Both JWTs travel as string extras. The creator package and the result receiver
            // travel as Parcelables.
            putExtra(EXTRA_CHECK_AUTHORIZATION_STATUS_REQUEST_JWT, checkAuthorizationStatusRequestJWT)
            putExtra(EXTRA_CONNECTION_JWT, connectionJWT)
            putExtra(EXTRA_CLIENT_CREATOR_PACKAGE, creatorPackage)
            putExtra(EXTRA_RESULT_RECEIVER, resultReceiver)
        }
    }

    companion object {
        /**
         * toIntent sets this action, and fromIntent checks for it.
         */
        val ACTION = InterappAction.CHECK_AUTHORIZATION_STATUS_REQUEST
        private const val EXTRA_CHECK_AUTHORIZATION_STATUS_REQUEST_JWT = "CHECK_AUTHORIZATION_STATUS_REQUEST_JWT"
        private const val EXTRA_CONNECTION_JWT = "CONNECTION_JWT"
        /**
         * This key has the same value as the creator package key in BeginAuthorizationRequest, so
         * receivers look in the same extra for every request type.
         */
        private const val EXTRA_CLIENT_CREATOR_PACKAGE = "CREATOR_PACKAGE"
        private const val EXTRA_RESULT_RECEIVER = "RESULT_RECEIVER"

        /**
         * The action is checked before any extra is read, so an intent for another action fails
         * with BadRequest before its extras are looked at.
         */
        fun fromIntent(intent: Intent): CheckAuthorizationStatusRequest {
            if (intent.action != ACTION.actionString) throw InterappException.BadRequest("Bad actionString")
            // Extras are read in declaration order, and the first missing one ends the call with a
            // BadRequest naming that extra. Only the present values matter, so extra keys added by
            // the sender are ignored.
            return CheckAuthorizationStatusRequest(
                checkAuthorizationStatusRequestJWT = intent.getStringExtra(EXTRA_CHECK_AUTHORIZATION_STATUS_REQUEST_JWT)
                    ?: throw InterappException.BadRequest("No EXTRA_CHECK_AUTHORIZATION_STATUS_REQUEST_JWT"),
                connectionJWT = intent.getStringExtra(EXTRA_CONNECTION_JWT)
                    ?: throw InterappException.BadRequest("No EXTRA_CONNECTION_JWT"),
                creatorPackage = intent.getParcelableExtra(EXTRA_CLIENT_CREATOR_PACKAGE)
                    ?: throw InterappException.BadRequest("No EXTRA_CLIENT_CREATOR_PACKAGE"),
                resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER)
                    ?: throw InterappException.BadRequest("No EXTRA_RESULT_RECEIVER")
            )
        }
    }
}
