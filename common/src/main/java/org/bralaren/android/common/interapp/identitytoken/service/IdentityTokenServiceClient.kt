/*
 * Asks another app for its identity token and suspends until a reply comes back. It sends a
 * broadcast to a named receiver class in that app's package. The intent carries an
 * IdentityTokenResponseReceiver built around the suspended coroutine's continuation, and the other
 * app replies by sending a result bundle to it.
 */
package org.bralaren.android.common.interapp.identitytoken.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.JvmStatic
import org.bralaren.android.common.interapp.InterappAction

class IdentityTokenServiceClient(
    private val identityTokenBroadcastReceiverClassName: String
) {
    /**
     * Main-looper handler given to every response receiver, so replies are handled on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    suspend fun getAppIdentityToken(context: Context, appId: String): String? {
        // An app that isn't installed, or has no such receiver, could never reply.
        try {
            context.packageManager.getReceiverInfo(ComponentName(appId, identityTokenBroadcastReceiverClassName), 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return null
        }
        // The call stays suspended until the response receiver resumes the continuation. Nothing
        // here limits how long that takes.
        return suspendCoroutine { continuation ->
            context.sendBroadcast(
                createIntent(
                    appId = appId,
                    identityTokenBroadcastReceiverClassName = identityTokenBroadcastReceiverClassName,
                    resultReceiver = IdentityTokenResponseReceiver(
                        continuation,
                        handler
                    )
                )
            )
        }
    }

    companion object {
        const val EXTRA_RESULT_RECEIVER = "RESULT_RECEIVER"

        @JvmStatic
        fun createIntent(
            appId: String,
            identityTokenBroadcastReceiverClassName: String,
            resultReceiver: ResultReceiver
        ): Intent {
            return Intent().apply {
                // appId is used as the package name, so the broadcast is explicit and reaches only
                // that app's receiver class.
                component = ComponentName(appId, identityTokenBroadcastReceiverClassName)
                action = InterappAction.IDENTITY_TOKEN_REQUEST.actionString
                // The result receiver travels in the intent so the other app has a channel to send
                // the token back.
                putExtra(EXTRA_RESULT_RECEIVER, resultReceiver)
            }
        }
    }
}
