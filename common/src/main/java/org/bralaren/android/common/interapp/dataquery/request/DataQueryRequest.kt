/*
 * Carries a data query between apps as an Intent. toIntent puts the two JWT strings, the creator
 * package and a ResultReceiver into extras and targets one named receiver component. fromIntent
 * reads them back on the other side. Both directions share the private extra keys and the action
 * string, so changing one side alone breaks the round trip.
 */
package org.bralaren.android.common.interapp.dataquery.request

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.os.ResultReceiver
import org.bralaren.android.common.interapp.InterappAction
import org.bralaren.android.common.interapp.InterappException

class DataQueryRequest(val dataQueryJWT : String,
                       val connectionJWT : String,
                       val creatorPackage : PendingIntent,
                       val resultReceiver : ResultReceiver) {
    fun toIntent(commonHealthAppId: String, interappBroadcastReceiverClassName : String) : Intent {
        val intent = Intent()
        // An explicit component sends the intent only to that class in the given app, not to every
        // receiver matching the action.
        intent.component = ComponentName(commonHealthAppId, interappBroadcastReceiverClassName)
        intent.action = ACTION.actionString
        intent.putExtra(EXTRA_CONNECTION_JWT, connectionJWT)
        intent.putExtra(EXTRA_DATA_QUERY_JWT, dataQueryJWT)
        intent.putExtra(EXTRA_CLIENT_CREATOR_PACKAGE, creatorPackage)
        // ResultReceiver is Parcelable, so it crosses the process boundary and gives the receiving
        // side a way to reply.
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver)
        return intent
    }

    companion object {
        private val ACTION = InterappAction.DATA_QUERY


        fun fromIntent(intent : Intent) : DataQueryRequest {
            // A missing or wrong field throws BadRequest instead of yielding a partial request;
            // the action is checked before any extra is read.
            if (intent.action != ACTION.actionString) throw InterappException.BadRequest("Bad actionString")

            val dataQueryJWT = intent.getStringExtra(EXTRA_DATA_QUERY_JWT) ?: throw InterappException.BadRequest("No EXTRA_DATA_QUERY_JWT")
            val connectionJWT = intent.getStringExtra(EXTRA_CONNECTION_JWT) ?: throw InterappException.BadRequest("No EXTRA_CONNECTION_JWT")
            val clientCreatorPackage = intent.getParcelableExtra<PendingIntent>(
                EXTRA_CLIENT_CREATOR_PACKAGE) ?: throw InterappException.BadRequest("No EXTRA_CLIENT_CREATOR_PACKAGE")
            val resultReceiver = intent.getParcelableExtra<ResultReceiver>(EXTRA_RESULT_RECEIVER) ?: throw InterappException.BadRequest("No EXTRA_RESULT_RECEIVER")

            return DataQueryRequest(
                dataQueryJWT,
                connectionJWT,
                clientCreatorPackage,
                resultReceiver,
            )
        }

        private const val EXTRA_DATA_QUERY_JWT = "DATA_QUERY_JWT"
        private const val EXTRA_CONNECTION_JWT = "CONNECTION_JWT"
        private const val EXTRA_CLIENT_CREATOR_PACKAGE = "CREATOR_PACKAGE"
        private const val EXTRA_RESULT_RECEIVER = "RESULT_RECEIVER"

    }
}
