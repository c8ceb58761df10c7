/*
 * Routes incoming interapp broadcasts by their action. Two actions go to a service model created
 * for each broadcast, and a coroutine on that model's scope handles the intent off the main
 * thread. Finish runs after handling whether it succeeded, failed validation or threw. Onboarding
 * requests are handed to a job intent service, and other actions are dropped.
 */
package org.bralaren.android.commonhealthclient.broadcastreceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.bralaren.android.common.interapp.InterappAction
import org.bralaren.android.commonhealthclient.serviceModelFactory
import org.bralaren.android.commonhealthclient.notification.InterappNotificationError
import org.bralaren.android.commonhealthclient.service.ClientInterappJobIntentService

import timber.log.Timber

class ClientInterappBroadcastReceiver: BroadcastReceiver() {

    /**
     * Receives interapp broadcasts and dispatches them according to their action
     */
    override fun onReceive(context: Context, intent: Intent) {
        Timber.d("ClientInterappBroadcastReceiver received $intent")
        // A null action yields null here, which falls to the empty else branch.
        val action = intent.action?.let { InterappAction.fromActionString(it) }
        when (action) {
            InterappAction.CONNECTED_INTERAPP_NOTIFICATION -> {
                val model = serviceModelFactory.create(ClientInterappServiceModel::class.java)
                // goAsync must be called before onReceive returns, so the broadcast is not treated
                // as done while the coroutine still runs.
                val pendingResult: PendingResult = goAsync()
                model.serviceModelScope.launch(Dispatchers.Default) {
                    try { model.handleConnectedNotificationIntent(intent) }
                    catch (ex: InterappNotificationError.ValidationFailed) {
                        // Validation failures are ignored and only logged at debug level, and only
                        // when the model enables logging.
                        if (model.isLoggingEnabled) {
                            Timber.d("Ignoring interapp notification; validation failed")
                        }
                    }
                    catch (t: Throwable) {
                        // Any other failure is caught too, so execution always reaches finish
                        // below.
                        if (model.isLoggingEnabled) {
                            Timber.e(t, "Exception handling InterappNotification")
                        }
                    }
                    // Releases the broadcast. Without it the pending result stays open until the
                    // system times it out.
                    pendingResult.finish()
                }
            }
            InterappAction.SINGLE_AUTHORIZATION_RESPONSE -> {

                val model = serviceModelFactory.create(ClientInterappServiceModel::class.java)
                val pendingResult: PendingResult = goAsync()
                model.serviceModelScope.launch(Dispatchers.Default) {
                    // Unlike the notification branch, this handler also receives the context.
                    try { model.handleSingleAuthorizationResponse(intent, context) }
                    catch (ex: InterappNotificationError.ValidationFailed) {
                        if (model.isLoggingEnabled) {
                            Timber.d("Ignoring interapp notification; validation failed")
                        }
                    }
                    catch (t: Throwable) {
                        if (model.isLoggingEnabled) {
                            Timber.e(t, "Exception handling InterappNotification")
                        }
                    }
                    pendingResult.finish()
                }
            }
            InterappAction.SEAMLESS_ONBOARDING_REQUEST -> {
                // The broadcast intent is wrapped and enqueued, so the work runs in the job
                // service rather than in this receiver.
                val internalIntent = ClientInterappJobIntentService.createIntent(intent)
                ClientInterappJobIntentService.enqueueWork(context, internalIntent)
            }
            else -> {}
        }
    }

}
