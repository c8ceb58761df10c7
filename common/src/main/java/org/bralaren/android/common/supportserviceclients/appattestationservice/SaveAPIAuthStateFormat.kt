package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.json.JsonBuilder

/**
  * Configure how JSON serialization should occur using [Json] format from kotlinx serialization
  */
internal object SaveAPIAuthStateFormat:(
    JsonBuilder
) -> Unit {
    /**
     * Keeps every JsonBuilder default, so saved JSON uses standard settings.
     */
    override fun invoke(builder:JsonBuilder){}
}
