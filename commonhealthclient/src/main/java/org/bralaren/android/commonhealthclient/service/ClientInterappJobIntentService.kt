/*
 * Runs interapp intents on a JobIntentService background worker and chooses the handler from the
 * intent's action. Callers copy the incoming intent with createIntent and hand it over with
 * enqueueWork. onHandleWork then gets a ClientInterappServiceModel from serviceModelFactory and
 * runs seamless onboarding in that model's coroutine scope.
 */
package org.bralaren.android.commonhealthclient.service

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import kotlinx.coroutines.launch

import org.bralaren.android.common.interapp.InterappAction
import org.bralaren.android.commonhealthclient.broadcastreceiver.ClientInterappServiceModel
import org.bralaren.android.commonhealthclient.notification.InterappNotificationError
import org.bralaren.android.commonhealthclient.serviceModelFactory

import timber.log.Timber

class ClientInterappJobIntentService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        val clientInterappServiceModel: ClientInterappServiceModel =
            serviceModelFactory.create(ClientInterappServiceModel::class.java)
        // A null action, or one that maps to no listed InterappAction, matches no branch, so the
        // work ends without doing anything.
        when (intent.action?.let { InterappAction.fromActionString(it) }) {
            InterappAction.CONNECTED_INTERAPP_NOTIFICATION -> {
                throw InterappNotificationError.IntegrityError("Interapp")
            }
            InterappAction.SEAMLESS_ONBOARDING_REQUEST -> {
                // launch returns at once, so onHandleWork finishes before onboarding does, and
                // errors show up only in the catch blocks below.
                clientInterappServiceModel.serviceModelScope.launch {
                    try {
                        clientInterappServiceModel.handleSeamlessOnboardingRequestIntent(intent,
                            context = this@ClientInterappJobIntentService
                        )
                    }
                    catch(ex: InterappNotificationError.ValidationFailed) {
                        if (clientInterappServiceModel.isLoggingEnabled) {
                            Timber.d("Ignoring interapp notification; validation failed")
                        }
                    }
                    catch(ex: Throwable) {
                        if (clientInterappServiceModel.isLoggingEnabled) {
                            Timber.e(ex, "Exception handling InterappNotification")
                        }
                    }
                }
            }
            else -> {}
        }
    }

    companion object {

        /**
         * JobIntentService needs one fixed job ID per service class, and this one differs from
         * IdentityTokenJobIntentService's.
         */
        const val JOB_ID = 0x1001

        fun enqueueWork(context: Context, intent: Intent) {
            enqueueWork(context, ClientInterappJobIntentService::class.java, JOB_ID, intent)
        }

        @JvmStatic
        fun createIntent(sourceIntent: Intent): Intent {
            return Intent().apply {
                action = sourceIntent.action
                putExtras(sourceIntent)
            }
        }
    }

}
