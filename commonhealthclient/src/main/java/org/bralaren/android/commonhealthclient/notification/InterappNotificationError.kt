/*
 * Sealed family of notification failures; each subtype passes only an optional message, null by
 * default, to Exception.
 */
package org.bralaren.android.commonhealthclient.notification

sealed class InterappNotificationError(message: String?) : Exception(message) {
    class ValidationFailed(message: String? = null) : InterappNotificationError(message)
    class InterappAuthStateNotFound(message: String? = null) : InterappNotificationError(message)
    class UnrecognizedSender(message: String? = null) : InterappNotificationError(message)
    class IntegrityError(message: String? = null) : InterappNotificationError(message)
}
