/*
 * Asks CommonHealth for a fresh nonce JWT. toIntent addresses the named receiver in CommonHealth's
 * package and puts the result receiver and the pending intent that identifies the asking app into
 * extras; fromIntent reads them back and throws BadRequest for another action or a missing extra.
 */
package org.bralaren.android.common.interapp.nonce

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.os.ResultReceiver
import org.bralaren.android.common.interapp.InterappAction
import org.bralaren.android.common.interapp.InterappException

data class NonceJWTRequest(
    val resultReceiver: ResultReceiver,
    val creatorPackage: PendingIntent
) {
    fun toIntent(commonHealthAppId: String, interappBroadcastReceiverClassName: String): Intent {
        return Intent().apply {
            component = ComponentName(commonHealthAppId, interappBroadcastReceiverClassName)
            action = ACTION.actionString
            putExtra(EXTRA_RESULT_RECEIVER, resultReceiver)
            putExtra(EXTRA_CLIENT_CREATOR_PACKAGE, creatorPackage)
        }
    }

    companion object {
        val ACTION = InterappAction.NONCE_JWT_REQUEST
        private const val EXTRA_RESULT_RECEIVER = "RESULT_RECEIVER"
        private const val EXTRA_CLIENT_CREATOR_PACKAGE = "CREATOR_PACKAGE"

        fun fromIntent(intent: Intent): NonceJWTRequest {
            if (intent.action != ACTION.actionString) throw InterappException.BadRequest("Bad actionString")
            return NonceJWTRequest(
                resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER)
                    ?: throw InterappException.BadRequest("No EXTRA_RESULT_RECEIVER"),
                creatorPackage = intent.getParcelableExtra(EXTRA_CLIENT_CREATOR_PACKAGE)
                    ?: throw InterappException.BadRequest("No EXTRA_CLIENT_CREATOR_PACKAGE")
            )
        }
    }
}
