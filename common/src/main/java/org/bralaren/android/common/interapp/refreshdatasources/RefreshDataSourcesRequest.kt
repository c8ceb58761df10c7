/*
 * Carries a refresh-data-sources request between apps as an Android Intent. toIntent packs the two
 * JWTs, the result receiver and the creator package into extras and addresses the intent to one
 * explicit broadcast receiver component. fromIntent reads the same extras back. The string keys in
 * both methods must match exactly, or parsing fails.
 */
package org.bralaren.android.common.interapp.refreshdatasources

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.os.ResultReceiver
import org.bralaren.android.common.interapp.InterappAction
import org.bralaren.android.common.interapp.InterappException

data class RefreshDataSourcesRequest(
    val nonceJWT: String,
    val connectionJWT: String,
    val resultReceiver: ResultReceiver,
    val creatorPackage: PendingIntent
) {
    companion object {
        val ACTION = InterappAction.REFRESH_DATASOURCES_REQUEST

        fun fromIntent(intent: Intent): RefreshDataSourcesRequest {
            // The action is checked first, so an intent for any other action is rejected before
            // any extra is read.
            if (intent.action != ACTION.actionString) throw InterappException.BadRequest("No actionString")
            // Each missing extra throws BadRequest, so a request is built only when all four
            // values are present.
            val connectionJWT = intent.getStringExtra("CONNECTION_JWT")
                ?: throw InterappException.BadRequest("No EXTRA_CONNECTION_JWT")
            val nonceJWT = intent.getStringExtra("NONCE_JWT")
                ?: throw InterappException.BadRequest("No EXTRA_NONCE_JWT")
            // The ResultReceiver is Parcelable, so it travels inside the intent and gives the
            // receiving side a way to send back a result.
            val resultReceiver = intent.getParcelableExtra<ResultReceiver>("RESULT_RECEIVER")
                ?: throw InterappException.BadRequest("No EXTRA_RESULT_RECEIVER")
            val creatorPackage = intent.getParcelableExtra<PendingIntent>("CREATOR_PACKAGE")
                ?: throw InterappException.BadRequest("No EXTRA_CLIENT_CREATOR_PACKAGE")

            return RefreshDataSourcesRequest(nonceJWT, connectionJWT, resultReceiver, creatorPackage)
        }
    }

    fun toIntent(commonHealthAppId: String, interappBroadcastReceiverClassName: String): Intent {
        val intent = Intent()
        intent.apply {
            // An explicit component delivers the intent only to this receiver class in the given
            // package.
            component = ComponentName(commonHealthAppId, interappBroadcastReceiverClassName)
            action = ACTION.actionString
            putExtra("CONNECTION_JWT", connectionJWT)
            putExtra("NONCE_JWT", nonceJWT)
            putExtra("RESULT_RECEIVER", resultReceiver)
            putExtra("CREATOR_PACKAGE", creatorPackage)
        }
        return intent
    }
}
