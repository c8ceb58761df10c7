/*
 * Carries the start of an authorization between apps as an Intent: the connection request JWT,
 * the token of an existing connection (absent for a new one), the nonce JWT, the authorization
 * request JWT, the pending intent that identifies the asking app, the result receiver and the
 * app's name and icon for CommonHealth's consent screen. toIntent addresses one named receiver;
 * fromIntent reads the same extras back and throws BadRequest for another action or a missing
 * extra other than the connection token.
 */
package org.bralaren.android.common.interapp.beginauthorization

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.ResultReceiver
import org.bralaren.android.common.interapp.InterappAction
import org.bralaren.android.common.interapp.InterappException

data class BeginAuthorizationRequest(
    val connectionRequestJWT: String,
    val connectionToken: String?,
    val nonceJWT: String,
    val authorizationRequestJWT: String,
    val creatorPackage: PendingIntent,
    val resultReceiver: ResultReceiver,
    val appName: String,
    val appIcon: Bitmap
) {
    fun toIntent(commonHealthAppId: String, interappBroadcastReceiverClassName: String): Intent {
        return Intent().apply {
            component = ComponentName(commonHealthAppId, interappBroadcastReceiverClassName)
            action = ACTION.actionString
            putExtra(EXTRA_CONNECTION_REQUEST_JWT, connectionRequestJWT)
            connectionToken?.let { putExtra(EXTRA_CONNECTION_TOKEN, it) }
            putExtra(EXTRA_NONCE_JWT, nonceJWT)
            putExtra(EXTRA_AUTH_REQUEST_JWT, authorizationRequestJWT)
            putExtra(EXTRA_CLIENT_CREATOR_PACKAGE, creatorPackage)
            putExtra(EXTRA_RESULT_RECEIVER, resultReceiver)
            putExtra(EXTRA_APP_NAME, appName)
            putExtra(EXTRA_APP_ICON, appIcon)
        }
    }

    companion object {
        val ACTION = InterappAction.BEGIN_AUTHORIZATION_REQUEST
        private const val EXTRA_CONNECTION_REQUEST_JWT = "CONNECTION_REQUEST_JWT"
        private const val EXTRA_CONNECTION_TOKEN = "CONNECTION_TOKEN"
        private const val EXTRA_NONCE_JWT = "NONCE_JWT"
        private const val EXTRA_AUTH_REQUEST_JWT = "AUTH_REQUEST_JWT"
        private const val EXTRA_CLIENT_CREATOR_PACKAGE = "CREATOR_PACKAGE"
        private const val EXTRA_RESULT_RECEIVER = "RESULT_RECEIVER"
        private const val EXTRA_APP_NAME = "APP_NAME"
        private const val EXTRA_APP_ICON = "APP_ICON" // a Bitmap

        fun fromIntent(intent: Intent): BeginAuthorizationRequest {
            if (intent.action != ACTION.actionString) throw InterappException.BadRequest("Bad actionString")
            return BeginAuthorizationRequest(
                connectionRequestJWT = intent.getStringExtra(EXTRA_CONNECTION_REQUEST_JWT)
                    ?: throw InterappException.BadRequest("No EXTRA_CONNECTION_REQUEST_JWT"),
                connectionToken = intent.getStringExtra(EXTRA_CONNECTION_TOKEN),
                nonceJWT = intent.getStringExtra(EXTRA_NONCE_JWT)
                    ?: throw InterappException.BadRequest("No EXTRA_NONCE_JWT"),
                authorizationRequestJWT = intent.getStringExtra(EXTRA_AUTH_REQUEST_JWT)
                    ?: throw InterappException.BadRequest("No EXTRA_AUTH_REQUEST_JWT"),
                creatorPackage = intent.getParcelableExtra(EXTRA_CLIENT_CREATOR_PACKAGE)
                    ?: throw InterappException.BadRequest("No EXTRA_CLIENT_CREATOR_PACKAGE"),
                resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER)
                    ?: throw InterappException.BadRequest("No EXTRA_RESULT_RECEIVER"),
                appName = intent.getStringExtra(EXTRA_APP_NAME)
                    ?: throw InterappException.BadRequest("No EXTRA_APP_NAME"),
                appIcon = intent.getParcelableExtra(EXTRA_APP_ICON)
                    ?: throw InterappException.BadRequest("No EXTRA_APP_ICON")
            )
        }
    }
}
