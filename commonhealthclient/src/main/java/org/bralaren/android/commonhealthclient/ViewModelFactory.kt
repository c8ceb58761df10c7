/*
 * Builds the library's view models from values read out of the shared CommonHealthStore and
 * rejects any other class with IllegalArgumentException. Each create call constructs a new
 * instance, so store values are read at that moment.
 */
package org.bralaren.android.commonhealthclient

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * @hide
 */
internal class ViewModelFactory(
    private val commonHealthStore: CommonHealthStore
): ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val model: ViewModel = when {
            modelClass.isAssignableFrom(AuthorizationManagementViewModel::class.java) -> {
                AuthorizationManagementViewModel(
                    interappServiceClient = commonHealthStore.interappServiceClient,
                    interappAuthStateManager = commonHealthStore.authStateManager,
                    notificationPreferences = commonHealthStore.notificationPreferences,
                    notificationCenter = commonHealthStore.notificationCenter,
                    seamlessOnboardingWithConsentConfiguration = commonHealthStore.seamlessOnboardingConfiguration,
                    chAppId = commonHealthStore.commonHealthAppId,
                    loggingEnabled = commonHealthStore.loggingEnabled
                )
            }
            // This view model takes the whole store and reads from it itself, unlike the
            // management view model, which receives separate values.
            modelClass.isAssignableFrom(RedirectUriReceiverActivityViewModel::class.java) -> {
                RedirectUriReceiverActivityViewModel(commonHealthStore)
            }
            else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
        // The cast holds because each branch returns an instance assignable to modelClass.
        return model as T
    }
}
