/*
 * Holds the immutable settings a client app supplies to connect to the health store, and rejects
 * at construction, with an InvalidConfiguration exception, any setup that lacks attestation
 * settings outside developer mode.
 */
package org.bralaren.android.commonhealthclient

data class CommonHealthStoreConfiguration(
    val appId: String,
    val commonHealthAppId: String,
    val developerModeEnabled: Boolean,
    val attestationServiceConfiguration: AttestationServiceConfiguration?,
    val commonHealthAuthorizationUri: String,
    val authorizationCallbackUri: String,
    val notificationPreferences: NotificationPreferences,
    val seamlessOnboardingWithConsentConfiguration: SeamlessOnboardingWithConsentConfiguration? = null,
    val loggingEnabled: Boolean = false
) {

    /**
     * Copies the companion's fixed receiver class name into each instance, so every configuration
     * reports the same value.
     */
    val interappBroadcastReceiverClassName: String = Companion.interappBroadcastReceiverClassName

    companion object {
        private const val interappBroadcastReceiverClassName = "org.bralaren.android.phr.service.interapp.InterappBroadcastReceiver"
    }

    init {
        // Developer mode is the only case where a null attestation configuration is accepted.
        if (attestationServiceConfiguration == null && !developerModeEnabled) {
            throw CommonHealthException.InvalidConfiguration("If not in development mode, attestationServiceConfiguration must not be null")
        }
    }

    data class AttestationServiceConfiguration(
        val playIntegrityCloudProjectNumber: Long,
        val scheme: String,
        val host: String,
        val port: Int?
    )

}
