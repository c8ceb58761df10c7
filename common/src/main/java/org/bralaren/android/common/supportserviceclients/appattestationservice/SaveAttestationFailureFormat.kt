package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.json.JsonBuilder

/**
  * JSON configuration used when saving an attestation failure
  */
internal object SaveAttestationFailureFormat:(
    JsonBuilder
) -> Unit {
    /**
      * Keeps the defaults of the [JsonBuilder]
      */
    override fun invoke(
        builder:JsonBuilder
    ){}
}
