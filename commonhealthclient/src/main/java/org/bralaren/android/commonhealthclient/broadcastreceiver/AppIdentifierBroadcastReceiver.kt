/*
 * Builds a one-shot, immutable broadcast PendingIntent aimed at a receiver whose onReceive does
 * nothing, so the PendingIntent itself is what callers use, not any broadcast it delivers.
 */
package org.bralaren.android.commonhealthclient.broadcastreceiver

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AppIdentifierBroadcastReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        //No-op
    }

    companion object {
        fun createPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, AppIdentifierBroadcastReceiver::class.java)
            // The request code is fixed at 0 and the intent is explicit.
            return PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        }

        /**
         * Returns this app's identifying pending intent when its creator package is [appId], else
         * null.
         */
        fun getValidatedAppIdentifier(appId: String, context: Context): PendingIntent? =
            createPendingIntent(context).takeIf { it.creatorPackage == appId }
    }
}
