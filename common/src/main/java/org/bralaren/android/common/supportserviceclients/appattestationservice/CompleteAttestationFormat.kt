package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.json.Json

/**
 * Default Json settings, so keys not in the model fail decoding.
 */
private val CompleteAttestationFormat = Json {
    /* Has no additional properties */
}
