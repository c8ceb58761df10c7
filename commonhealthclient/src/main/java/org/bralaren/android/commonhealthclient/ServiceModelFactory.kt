/*
 * Builds the service models the library asks for, giving each one collaborators taken from the
 * shared CommonHealthStore. create matches the requested class against the two known models and
 * throws IllegalArgumentException for any other class.
 */
package org.bralaren.android.commonhealthclient

import org.bralaren.android.common.interapp.identitytoken.domain.GetMyIdentityTokenUseCase
import org.bralaren.android.common.interapp.identitytoken.service.IdentityTokenServiceModel
import org.bralaren.android.common.service.ServiceModel
import org.bralaren.android.common.service.ServiceModelProvider
import org.bralaren.android.commonhealthclient.broadcastreceiver.ClientInterappServiceModel

/**
 * @hide
 */
internal class ServiceModelFactory(
    private val commonHealthStore: CommonHealthStore
) : ServiceModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ServiceModel> create(modelClass: Class<T>): T {
        val model: ServiceModel = when {
            // isAssignableFrom is true when the requested class is this model or a supertype of
            // it, so a request for a shared supertype such as ServiceModel is served by this first
            // branch. Keep branch order in mind when adding models.
            modelClass.isAssignableFrom(IdentityTokenServiceModel::class.java) -> {
                IdentityTokenServiceModel(
                    getMyIdentityTokenUseCase = GetMyIdentityTokenUseCase(
                        commonHealthStore.identityTokenRepository
                    )
                )
            }
            modelClass.isAssignableFrom(ClientInterappServiceModel::class.java) -> {
                // Seamless onboarding is optional: with no configuration, the request provider
                // passed here is null.
                ClientInterappServiceModel(
                    commonHealthId = commonHealthStore.commonHealthAppId,
                    appId = commonHealthStore.appId,
                    interappServiceAuthStateManager = commonHealthStore.authStateManager,
                    interappServiceClient = commonHealthStore.interappServiceClient,
                    notificationCenter = commonHealthStore.notificationCenter,
                    seamlessOnboardingAuthRequestProvider = commonHealthStore.seamlessOnboardingConfiguration?.authenticationRequestProvider,
                    isLoggingEnabled = commonHealthStore.loggingEnabled,
                    identityTokenRepository = commonHealthStore.identityTokenRepository
                )
            }
            else -> throw IllegalArgumentException("Unknown ServiceModel class: ${modelClass.name}")
        }
        // The unchecked cast holds because each branch builds an instance of a class assignable to
        // modelClass.
        return model as T
    }
}
