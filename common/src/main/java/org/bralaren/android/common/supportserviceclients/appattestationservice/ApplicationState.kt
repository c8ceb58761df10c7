/*
 * Defines the two application states, serialized as "EN" and "DS", with a Room converter that
 * stores each state as that same code.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import androidx.room.TypeConverter

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ApplicationState(val enumString: String){
    @SerialName("EN") ENABLED("EN"),
    @SerialName("DS") DISABLED("DS");

    class Converter {
        @TypeConverter
        fun fromString(value: String?) = when(value){
            ENABLED.enumString -> ENABLED
            DISABLED.enumString -> DISABLED
            else -> null
        }

        @TypeConverter
        fun toString(state: ApplicationState?) = state?.enumString
    }
}
