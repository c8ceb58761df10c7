/*
 * Two-state authorization outcome that Room stores as its enum name through the nested converter
 * pair.
 */
package org.bralaren.android.common.interapp

import androidx.annotation.Keep
import androidx.room.TypeConverter

@Keep
enum class UserAuthorizationResponse {
    consented,
    canceled;

    class Converter {
        @TypeConverter
        fun fromString(value: String?): UserAuthorizationResponse? {
            // Null stays null; an unknown name makes valueOf throw.
            return value?.let { valueOf(value) }
        }

        @TypeConverter
        fun toString(response: UserAuthorizationResponse?): String? {
            return response?.name
        }
    }
}
