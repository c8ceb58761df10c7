/*
 * Returns this app's identity token through the ResultReceiver that came with the request.
 * IdentityTokenBroadcastReceiver enqueues the work using createIntent and enqueueWork.
 * onHandleWork reads the receiver, gets an IdentityTokenServiceModel from serviceModelFactory and
 * fetches the token in that model's coroutine scope. It answers with RESULT_CODE_OK,
 * RESULT_CODE_ERROR or RESULT_CODE_BAD_REQUEST.
 */
package org.bralaren.android.commonhealthclient.service

import android.content.Context
import android.content.Intent
import android.os.ResultReceiver

import androidx.core.app.JobIntentService

import kotlinx.coroutines.launch

import org.bralaren.android.common.interapp.InterappAction
import org.bralaren.android.common.interapp.InterappErrorResponse
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.interapp.InterappResultCode
import org.bralaren.android.common.interapp.identitytoken.service.IdentityTokenResponse
import org.bralaren.android.common.interapp.identitytoken.service.IdentityTokenServiceModel
import org.bralaren.android.commonhealthclient.serviceModelFactory

class IdentityTokenJobIntentService : JobIntentService() {

    companion object {
        /**
         * JobIntentService expects this ID to stay fixed for the class, and it differs from
         * ClientInterappJobIntentService's ID.
         */
        const val JOB_ID = 0x1000
        const val SERVICE_NAME = "IdentityTokenIntentService"

        fun enqueueWork(context: Context, intent: Intent) {
            enqueueWork(context, IdentityTokenJobIntentService::class.java, JOB_ID, intent)
        }

        @JvmStatic
        fun createIntent(sourceIntent: Intent): Intent {
            // Copies the action and all extras, including the ResultReceiver, so the reply channel
            // survives the hand-off from the broadcast receiver.
            return Intent().apply {
                action = sourceIntent.action
                putExtras(sourceIntent)
            }
        }

    }

    override fun onHandleWork(intent: Intent) {
        val identityTokenService =
            serviceModelFactory.create(IdentityTokenServiceModel::class.java)
        // Without a ResultReceiver there is nowhere to reply, so the work ends silently before the
        // action is even checked.
        val resultReceiver =
            intent.getParcelableExtra<ResultReceiver>(IdentityTokenBroadcastReceiver.EXTRA_RESULT_RECEIVER) ?: return
        when (intent.action?.let { InterappAction.fromActionString(it) }) {
            InterappAction.IDENTITY_TOKEN_REQUEST -> {
                // The token is fetched inside the launched coroutine, so onHandleWork returns
                // before any reply is sent.
                identityTokenService.serviceModelScope.launch {
                    try {
                        val myIdentityToken = identityTokenService.getMyIdentityToken()
                        IdentityTokenResponse(myIdentityToken!!).let { identityTokenResponse ->
                            resultReceiver.send(InterappResultCode.RESULT_CODE_OK.resultCode, identityTokenResponse.toBundle())
                        }
                    } catch (ex: Throwable) {
                        // Any failure is reported as a generic OtherError with RESULT_CODE_ERROR,
                        // and the caught exception itself is not passed to the caller.
                        InterappErrorResponse(InterappException.OtherError("Identity Token Issue"))
                            .let { errorResponse ->
                                resultReceiver.send(InterappResultCode.RESULT_CODE_ERROR.resultCode, errorResponse.toBundle())
                            }
                    }
                }
            }
            else -> {
                // A null or unrecognised action gets the same UnknownAction bad-request reply that
                // the broadcast receiver sends.
                InterappErrorResponse(InterappException.UnknownAction())
                    .let { errorResponse ->
                        resultReceiver.send(InterappResultCode.RESULT_CODE_BAD_REQUEST.resultCode, errorResponse.toBundle())
                    }
            }
        }
    }

}
