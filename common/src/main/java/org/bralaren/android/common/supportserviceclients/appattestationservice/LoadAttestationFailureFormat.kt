package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.json.JsonBuilder

/**
  * JSON configuration used when loading an attestation failure
  */
internal object LoadAttestationFailureFormat:(
    JsonBuilder
) -> Unit {
    /**
      * Ignore keys that are not part of the decoded type
      */
    override fun invoke(
        builder:JsonBuilder
    ) {

        // JSON keys the decoded type lacks are skipped instead of raising a decoding error.
        builder.ignoreUnknownKeys = true

    }
}
