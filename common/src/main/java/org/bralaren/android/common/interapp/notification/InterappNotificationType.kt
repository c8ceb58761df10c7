/*
 * Lists the interapp notification kinds and gives each a fixed numeric code. Signed tokens carry
 * that code as a decimal string, and the code can also be turned into bytes and back.
 */
package org.bralaren.android.common.interapp.notification

/**
 * Represents the types of interapp notifications
 */
enum class InterappNotificationType {
    /**
     * A notification type indicating that new data is available
     */
    NEW_DATA_AVAILABLE,

    /**
     * A notification indicating that an account was created
     */
    CH_ACCOUNT_CREATED,

    /**
     * A notification indicating that an authorization flow has completed with a result
     */
    AUTHORIZATION_FLOW_COMPLETED_WITH_RESULT;

    companion object {
        /**
         * Codes start at 1 and must mirror toInt. Any other value, including 0, yields null
         * instead of throwing.
         */
        fun fromInt(value: Int): InterappNotificationType? {
            return when (value) {
                1 -> NEW_DATA_AVAILABLE
                2 -> CH_ACCOUNT_CREATED
                3 -> AUTHORIZATION_FLOW_COMPLETED_WITH_RESULT
                else -> null
            }
        }

        fun fromByteArray(value: ByteArray): InterappNotificationType? {
            // The bytes are read as UTF-8 text, so the bytes of "3" give
            // AUTHORIZATION_FLOW_COMPLETED_WITH_RESULT, and non-numeric text gives null.
            return value.decodeToString().toIntOrNull()?.let { fromInt(it) }
        }
    }

    fun toInt(): Int {
        return when (this) {
            NEW_DATA_AVAILABLE -> 1
            CH_ACCOUNT_CREATED -> 2
            AUTHORIZATION_FLOW_COMPLETED_WITH_RESULT -> 3
        }
    }

    fun toByteArray(): ByteArray {
        return this.toInt().toString().toByteArray()
    }

}
