/*
 * Carries a single-authorization request between apps as Intent extras. toIntent writes each field
 * under a fixed key into an Intent with the request action, addressed to an explicit component.
 * fromIntent reads the fields back under the same keys. Both methods must use identical keys, so
 * any key change has to be made in both. fromIntent never returns a partial request: a wrong
 * action or any absent extra throws BadRequest.
 */
package org.bralaren.android.common.interapp.singleauthorization

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.ResultReceiver
import org.bralaren.android.common.interapp.InterappAction
import org.bralaren.android.common.interapp.InterappException

data class SingleAuthorizationRequest(
    val identifier: String,
    val singleAuthorizationRequestJWT: String,
    val nonceJWT: String,
    val creatorPackage: PendingIntent,
    val resultReceiver: ResultReceiver,
    val appName: String,
    val appIcon: Bitmap
) {
    companion object {
        val ACTION = InterappAction.SINGLE_AUTHORIZATION_REQUEST
        const val KEY_AUTH_REQUEST_JWT = "AUTH_REQUEST_JWT"
        const val KEY_AUTHORIZATION_IDENTIFIER = "AUTHORIZATION_IDENTIFIER"
        const val KEY_CREATOR_PACKAGE = "CREATOR_PACKAGE"
        const val KEY_RESULT_RECEIVER = "RESULT_RECEIVER"
        const val KEY_APP_NAME = "APP_NAME"
        const val KEY_NONCE_JWT = "NONCE_JWT"
        /**
         * Unlike the other values here, the icon travels as a parcelable Bitmap extra, as does the
         * ResultReceiver.
         */
        const val EXTRA_APP_ICON = "APP_ICON" // a Bitmap

        fun fromIntent(intent: Intent): SingleAuthorizationRequest {

            // The action is checked before any extra is read, so an Intent meant for another
            // action fails here even if its extras happen to match.
            if (intent.action != ACTION.actionString)
                throw InterappException.BadRequest("No actionString")

            // Each read uses the elvis operator, so the first missing extra, in this order,
            // decides which BadRequest message is thrown.
            val identifier = intent.getStringExtra(KEY_AUTHORIZATION_IDENTIFIER) ?: throw InterappException.BadRequest("No EXTRA_AUTHORIZATION_IDENTIFIER")
            val nonceJWT = intent.getStringExtra(KEY_NONCE_JWT) ?: throw InterappException.BadRequest("No EXTRA_NONCE_JWT")
            val singleAuthorizationRequestJWT = intent.getStringExtra(KEY_AUTH_REQUEST_JWT) ?: throw InterappException.BadRequest("No EXTRA_SINGLE_AUTHORIZATION_REQUEST_JWT")
            val creatorPackage = intent.getParcelableExtra<PendingIntent>(KEY_CREATOR_PACKAGE) ?: throw InterappException.BadRequest("No EXTRA_CLIENT_CREATOR_PACKAGE")
            // Typed parcelable reads return null when the key is absent, which is then turned into
            // BadRequest like the string extras.
            val resultReceiver = intent.getParcelableExtra<ResultReceiver>(KEY_RESULT_RECEIVER) ?: throw InterappException.BadRequest("No EXTRA_RESULT_RECEIVER")
            val appName = intent.getStringExtra(KEY_APP_NAME) ?: throw InterappException.BadRequest("No EXTRA_APP_NAME")
            val appIcon = intent.getParcelableExtra<Bitmap>(EXTRA_APP_ICON) ?: throw InterappException.BadRequest("No EXTRA_APP_ICON")
            return SingleAuthorizationRequest(identifier, singleAuthorizationRequestJWT, nonceJWT, creatorPackage, resultReceiver, appName, appIcon)

        }

    }

    fun toIntent(commonHealthAppId: String, interappBroadcastReceiverClassName: String): Intent {
        return Intent().apply {
            // An explicit component sends the Intent only to the named receiver class inside the
            // given app package, not to any app that handles the action.
            component = ComponentName(
                commonHealthAppId,
                interappBroadcastReceiverClassName
            )
            action = ACTION.actionString
            putExtra(KEY_AUTH_REQUEST_JWT, singleAuthorizationRequestJWT)
            putExtra(KEY_AUTHORIZATION_IDENTIFIER, this@SingleAuthorizationRequest.identifier)
            putExtra(KEY_NONCE_JWT, nonceJWT)
            putExtra(KEY_CREATOR_PACKAGE, creatorPackage)
            putExtra(KEY_RESULT_RECEIVER, resultReceiver)
            putExtra(KEY_APP_NAME, appName)
            putExtra(EXTRA_APP_ICON, appIcon)
        }
    }
}
