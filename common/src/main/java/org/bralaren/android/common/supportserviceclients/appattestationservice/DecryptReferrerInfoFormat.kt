package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.json.Json

private val DecryptReferrerInfoFormat = Json {
    /* Has no additional properties */
}
