/*
 * The OpenMHealth measures, each with a fixed integer code. DataType writes them by enum name in
 * its mHealthDataTypes list, and OMHealthResource.fromInt maps the code back.
 */
package org.bralaren.android.common.interapp

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
enum class MHealthDataType(val stableValue: Int) {
    HEART_RATE(0),
    BLOOD_PRESSURE(1),
    BLOOD_GLUCOSE(2)
}
