/*
 * STAND-IN for the CommonHealth app (see CommonHealthApp.kt): the receiver that
 * CommonHealthStoreConfiguration names, which gets every request the client library broadcasts to
 * CommonHealth and hands it to the running CommonHealthApp off the main thread.
 */
package org.bralaren.android.phr.service.interapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch

class InterappBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = CommonHealthApp.running ?: return
        // Answers may wait on the client (its identity token), whose replies come through the
        // main looper, so the work runs off it.
        val pendingResult = goAsync()
        app.scope.launch {
            try { app.handle(intent) } finally { pendingResult.finish() }
        }
    }
}
