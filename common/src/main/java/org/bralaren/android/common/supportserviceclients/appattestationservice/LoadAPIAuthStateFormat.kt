package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.json.JsonBuilder

/**
  * Configure how JSON serialization should occur using [Json] format from kotlinx serialization
  */
internal object LoadAPIAuthStateFormat:(
    JsonBuilder
) -> Unit {
    override fun invoke(builder:JsonBuilder) {

        // Loaded JSON with keys unknown to the target type still decodes.
        builder.ignoreUnknownKeys = true

    }
}
