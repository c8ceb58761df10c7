/*
 * Carries a complete-authorization request between apps as an explicit Intent. toIntent points the
 * intent at a named receiver class in the given app package, sets the shared action, and stores
 * the two JWT strings, the creator package and a ResultReceiver as extras. On the receiving side,
 * fromIntent reverses this. It rejects any intent whose action differs or that lacks an extra.
 * Both methods depend on the same private extra keys, so changing a key breaks the exchange
 * between sender and receiver.
 */
package org.bralaren.android.common.interapp.completeauthorization

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.os.ResultReceiver
import org.bralaren.android.common.interapp.InterappAction
import org.bralaren.android.common.interapp.InterappException

data class CompleteAuthorizationRequest(
    val completeAuthorizationRequestToken: String, // full on jwt
    val responseCodeToken: String,
    val creatorPackage: PendingIntent,
    val resultReceiver: ResultReceiver
) {
    fun toIntent(commonHealthAppId: String, interappBroadcastReceiverClassName: String): Intent {
        val intent = Intent()
        // With an explicit component set, only that receiver class in that package gets the
        // intent, not every receiver registered for the action.
        intent.component =
            ComponentName(commonHealthAppId, interappBroadcastReceiverClassName)
        intent.action = ACTION.actionString
        intent.putExtra(EXTRA_COMPLETE_AUTH_REQUEST_JWT, this.completeAuthorizationRequestToken)
        intent.putExtra(EXTRA_RESPONSE_CODE_JWT, this.responseCodeToken)
        intent.putExtra(EXTRA_CLIENT_CREATOR_PACKAGE, this.creatorPackage)
        // The ResultReceiver is stored as a Parcelable, which lets the receiving app send a result
        // Bundle back through it.
        intent.putExtra(EXTRA_RESULT_RECEIVER, this.resultReceiver)
        return intent
    }

    companion object {
        private const val EXTRA_COMPLETE_AUTH_REQUEST_JWT = "COMPLETE_AUTH_REQUEST_JWT"
        private const val EXTRA_RESPONSE_CODE_JWT = "RESPONSE_CODE_JWT"
        private const val EXTRA_CLIENT_CREATOR_PACKAGE = "CREATOR_PACKAGE"
        private const val EXTRA_RESULT_RECEIVER = "RESULT_RECEIVER"

        val ACTION = InterappAction.COMPLETE_AUTHORIZATION_REQUEST


        fun fromIntent(intent: Intent): CompleteAuthorizationRequest {
            // The action is checked first, so an intent meant for another interapp action fails
            // with BadRequest before any extra is read.
            if (intent.action != ACTION.actionString) throw InterappException.BadRequest("No actionString")
            // Every extra is required, and the first missing one in argument order sets the
            // BadRequest message.
            return CompleteAuthorizationRequest(
                completeAuthorizationRequestToken = intent.getStringExtra(
                    EXTRA_COMPLETE_AUTH_REQUEST_JWT
                ) ?: throw InterappException.BadRequest("No EXTRA_COMPLETE_AUTH_REQUEST_JWT"),
                responseCodeToken = intent.getStringExtra(EXTRA_RESPONSE_CODE_JWT)
                    ?: throw InterappException.BadRequest("No EXTRA_RESPONSE_CODE_JWT"),
                creatorPackage = intent.getParcelableExtra(EXTRA_CLIENT_CREATOR_PACKAGE)
                    ?: throw InterappException.BadRequest("No EXTRA_CLIENT_CREATOR_PACKAGE"),
                resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER)
                    ?: throw InterappException.BadRequest("No EXTRA_RESULT_RECEIVER")
            )
        }
    }
}
