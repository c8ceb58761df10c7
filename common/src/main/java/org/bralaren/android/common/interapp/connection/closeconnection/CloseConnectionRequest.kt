/*
 * Carries a close-connection request between apps as an Intent. toIntent writes the two JWTs, the
 * creator package and a ResultReceiver as extras under fixed keys, and fromIntent reads them back
 * under the same keys. fromIntent throws InterappException.BadRequest when the action differs or
 * any extra is absent, so a request it returns always has all four values.
 */
package org.bralaren.android.common.interapp.connection.closeconnection

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.os.ResultReceiver
import org.bralaren.android.common.interapp.InterappAction
import org.bralaren.android.common.interapp.InterappException

data class CloseConnectionRequest(
    val nonceJWT: String,
    val connectionJWT: String,
    val creatorPackage: PendingIntent,
    val responseReceiver: ResultReceiver
) {
    companion object {

        val ACTION = InterappAction.CLOSE_CONNECTION_REQUEST

        fun fromIntent(intent: Intent): CloseConnectionRequest {
            // The action is checked first, so an Intent of another kind is rejected before any
            // extra is read.
            if (intent.action != ACTION.actionString) {
                throw InterappException.BadRequest("Bad actionString")
            }
            val connectionJWT = intent.getStringExtra("CONNECTION_JWT")
                ?: throw InterappException.BadRequest("No EXTRA_CONNECTION_JWT")
            val nonceJWT = intent.getStringExtra("NONCE_JWT")
                ?: throw InterappException.BadRequest("No EXTRA_NONCE_JWT")
            val creatorPackage = intent.getParcelableExtra<PendingIntent>("CREATOR_PACKAGE")
                ?: throw InterappException.BadRequest("No EXTRA_CLIENT_CREATOR_PACKAGE")
            // The ResultReceiver is Parcelable, which is what lets it travel inside the Intent.
            val resultReceiver: ResultReceiver = intent.getParcelableExtra("RESULT_RECEIVER")
                ?: throw InterappException.BadRequest("No EXTRA_RESULT_RECEIVER")
            return CloseConnectionRequest(
                nonceJWT = nonceJWT,
                connectionJWT = connectionJWT,
                creatorPackage = creatorPackage,
                responseReceiver = resultReceiver
            )
        }
    }

    fun toIntent(commonHealthAppId: String, interappBroadcastReceiverClassName: String): Intent {
        return Intent().apply {
            // An explicit component sends the Intent to this one package and receiver class rather
            // than resolving it by action.
            component = ComponentName(
                commonHealthAppId,
                interappBroadcastReceiverClassName
            )
            action = ACTION.actionString
            // These keys must match the ones read in fromIntent. Renaming one side breaks the
            // round trip with a BadRequest.
            putExtra("CONNECTION_JWT", connectionJWT)
            putExtra("NONCE_JWT", nonceJWT)
            putExtra("CREATOR_PACKAGE", creatorPackage)
            putExtra("RESULT_RECEIVER", responseReceiver)
        }
    }
}
