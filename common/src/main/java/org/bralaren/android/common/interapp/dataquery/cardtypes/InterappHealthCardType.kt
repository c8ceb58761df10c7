/*
 * Maps card type id strings to enum entries and classifies each entry as a SMART Health Card or an
 * SHLink. The String overloads parse through fromString and then delegate to the enum overloads,
 * so an unknown id makes both checks return false.
 */
package org.bralaren.android.common.interapp.dataquery.cardtypes

import timber.log.Timber

/**
 * Health card types that can be requested through Interapp, each identified by its [id].
 */
enum class InterappHealthCardType(val id: String) {

    /**
     * A SMART Health Card.
     */
    SHC("https://smarthealth.cards#health-card"),

    /**
     * SHLink of the payer type.
     */
    SHL_PAYER("ch:shl:payer"),

    /**
     * SHLink of the IPS type.
     */
    SHL_IPS("ch:shl:ips");

    companion object {

        /**
         * Returns the InterappHealthCardType whose id equals [string].  Logs the miss and returns null otherwise.
         */
        fun fromString(string: String): InterappHealthCardType? {
            // The match is exact and case-sensitive. For example, "ch:shl:ips" gives SHL_IPS, but
            // "CH:SHL:IPS" falls to null.
            return when (string) {
                SHC.id -> SHC
                SHL_PAYER.id -> SHL_PAYER
                SHL_IPS.id -> SHL_IPS
                else -> {
                    Timber.e("InterappHealthCardType fromString() MISS, investigate likely type mismatch $string")
                    null
                }
            }
        }

        fun isShlinkType(string: String): Boolean {
            // The elvis return exits this function with false on an unknown id, which fromString
            // has already logged.
            return isShlinkType(fromString(string) ?: return false)
        }

        fun isShlinkType(interappHealthCardType: InterappHealthCardType): Boolean {
            // This when has no else. Adding an enum entry will not compile until it is handled
            // here and in isSHCType.
            return when (interappHealthCardType) {
                SHC -> false
                SHL_PAYER, SHL_IPS -> true
            }
        }

        fun isSHCType(string: String): Boolean {
            return isSHCType(fromString(string) ?: return false)
        }

        fun isSHCType(interappHealthCardType: InterappHealthCardType): Boolean {
            return when (interappHealthCardType) {
                SHC -> true
                SHL_PAYER, SHL_IPS -> false
            }
        }
    }
}
