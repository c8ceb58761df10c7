package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.json.JsonBuilder

/**
  * JSON configuration used when refreshing the API auth state
  */
internal object RefreshFormat:(
    JsonBuilder
) -> Unit {
    /**
      * Keeps the defaults of the [JsonBuilder]
      */
    override fun invoke(builder:JsonBuilder){}
}
