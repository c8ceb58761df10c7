/*
 * Takes identity token requests that another app sends and passes the work to
 * IdentityTokenJobIntentService. createIntent builds the explicit request a caller sends,
 * including the ResultReceiver that carries every reply back. onReceive either enqueues a copy of
 * the request or answers at once with a bad-request error.
 */
package org.bralaren.android.commonhealthclient.service

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.ResultReceiver

import org.bralaren.android.common.interapp.InterappAction
import org.bralaren.android.common.interapp.InterappErrorResponse
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.interapp.InterappResultCode

class IdentityTokenBroadcastReceiver : BroadcastReceiver() {

    companion object {

        @JvmStatic
        fun createIntent(appId: String, resultReceiver: ResultReceiver): Intent {
            return Intent().apply {
                // Names this receiver class inside the package given by appId, so only that one
                // app gets the broadcast.
                component = ComponentName(appId, IdentityTokenBroadcastReceiver::class.java.name)
                action = InterappAction.IDENTITY_TOKEN_REQUEST.actionString
                // Because ResultReceiver is parcelable, the receiving side can call send on it to
                // return results to the requesting process.
                putExtra(EXTRA_RESULT_RECEIVER, resultReceiver)
            }
        }
        const val EXTRA_RESULT_RECEIVER = "RESULT_RECEIVER"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // With a null context or intent nothing can be enqueued or answered, so the broadcast is
        // dropped.
        val localContext = context ?: return
        intent?.let { localIntent ->
            when (localIntent.action?.let { InterappAction.fromActionString(it) }) {
                InterappAction.IDENTITY_TOKEN_REQUEST -> {
                    val jobIntent = IdentityTokenJobIntentService.createIntent(localIntent)
                    IdentityTokenJobIntentService.enqueueWork(localContext, jobIntent)
                }
                else -> {
                    // If the intent has no result receiver, the UnknownAction error is built but
                    // never sent.
                    InterappErrorResponse(InterappException.UnknownAction())
                        .let { errorResponse ->
                            localIntent.getParcelableExtra<ResultReceiver>(EXTRA_RESULT_RECEIVER)
                                ?.send(InterappResultCode.RESULT_CODE_BAD_REQUEST.resultCode, errorResponse.toBundle())
                        }
                }
            }
        }
    }
}
