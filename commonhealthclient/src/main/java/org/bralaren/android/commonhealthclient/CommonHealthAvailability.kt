package org.bralaren.android.commonhealthclient

/**
 * Availability of the CommonHealth app to this client, as found by
 * [InterappServiceClient.getCommonHealthAvailability].
 */
sealed class CommonHealthAvailability {
    object Available : CommonHealthAvailability()
    object NotInstalled : CommonHealthAvailability()
    object NotConfiguredForSharing : CommonHealthAvailability()
}
