/*
 * Acts as a Json configuration block whose invoke leaves every JsonBuilder setting at its default.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.json.JsonBuilder

internal object AppAttestationServiceClientVerifyFormat : Function1<JsonBuilder, Unit> {
    override
    operator fun invoke(json: JsonBuilder) {
    }
}
