/*
 * Converts the set of subscribed notification types to and from a Bundle, stored as an int array
 * under one key, so the result can travel back through a ResultReceiver.
 */
package org.bralaren.android.common.interapp.notification

import android.os.Bundle

class ChangeNotificationSubscriptionResponse(
    val subscribedTypes: Set<InterappNotificationType>
) {
    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putIntArray(
            EXTRA_NOTIFICATION_SUBSCRIPTION_TYPES,
            subscribedTypes.map { it.toInt() }.toIntArray()
        )
        return bundle
    }

    companion object {
        fun fromBundle(bundle: Bundle): ChangeNotificationSubscriptionResponse? {
            // A missing array yields null. Ints for which fromInt returns null are dropped
            // silently rather than failing the whole response.
            val typesArray = bundle.getIntArray(EXTRA_NOTIFICATION_SUBSCRIPTION_TYPES) ?: return null
            val subscribedTypes = typesArray.toList().mapNotNull {
                InterappNotificationType.fromInt(it)
            }.toSet()

            return ChangeNotificationSubscriptionResponse(subscribedTypes)
        }

        private const val EXTRA_NOTIFICATION_SUBSCRIPTION_TYPES = "NOTIFICATION_SUBSCRIPTION_TYPES"
    }
}
