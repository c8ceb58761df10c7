/*
 * Holds the outcome of an app attestation check, with each property read from or written to the
 * snake_case JSON key named in its SerialName.
 */
package org.bralaren.android.common.interapp.identitytoken.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is non-null with no default, so decoding fails unless all nine keys are present
 * in the input.
 */
@Serializable
data class AttestationResult (
    @SerialName("app_id")
    val appId: String,
    @SerialName("app_version")
    val appVersion: String,
    @SerialName("app_build")
    val appBuild: String,
    @SerialName("app_registered")
    val registeredWithAAS: Boolean,
    @SerialName("signing_certificate_digest_matches")
    val signingCertificateDigestMatches: Boolean,
    @SerialName("device_recognition_check")
    val deviceRecognitionCheck: Boolean,
    @SerialName("app_licensing_check")
    val appLicensingCheck: Boolean,
    @SerialName("is_ctma")
    val isCommonTrustMobileApplication: Boolean,
    @SerialName("play_recognized")
    val isPlayRecognized: Boolean,
)
