/*
 * Returns the simple class name of AppAttestationServiceClient, usable as a string tag.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

private object TagInitializer: () -> String {
    override fun invoke(): String {
        return AppAttestationServiceClient::class.java.simpleName
    }
}
