/*
 * Holds the full credential set for one connection and splits it into two parts: one that can be
 * written as JSON and one holding the private keysets. The nonSecret and secret getters build
 * those parts, and from joins them back into one state. NonSecret's public keyset handles are
 * encoded through PublicKeysetHandleSerializer. Secret has no serializer here.
 */
package org.bralaren.android.commonhealthclient.state

import com.google.crypto.tink.KeysetHandle
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.bralaren.android.common.util.PublicKeysetHandleSerializer

data class InterappServiceAuthState constructor(
    val connectionAlias: String,
    val connectionToken: String,
    val connectionCHIdentifier: String,
    val commonHealthConnectionPublicSigningKeysetHandle: KeysetHandle,
    val commonHealthConnectionPublicEncryptionKeysetHandle: KeysetHandle,
    val connectionPrivateSigningKeysetHandle: KeysetHandle,
    val connectionPrivateEncryptionKeysetHandle: KeysetHandle,
    val readDataGroupPrivateKeysetHandle: KeysetHandle
) {

    /**
     * A new NonSecret is built on every read; it carries the same handle references, not copies of
     * them.
     */
    val nonSecret: NonSecret get() = NonSecret(
        connectionAlias,
        connectionToken,
        connectionCHIdentifier,
        commonHealthConnectionPublicSigningKeysetHandle,
        commonHealthConnectionPublicEncryptionKeysetHandle
    )

    /**
     * Also built fresh on each read, holding only the three private keysets.
     */
    val secret: Secret get() = Secret(
        connectionPrivateSigningKeysetHandle,
        connectionPrivateEncryptionKeysetHandle,
        readDataGroupPrivateKeysetHandle
    )

    @Serializable
    data class NonSecret constructor(
        val connectionAlias: String,
        val connectionToken: String,
        val connectionCHIdentifier: String,
        @Serializable(with = PublicKeysetHandleSerializer::class)
        val commonHealthConnectionPublicSigningKeysetHandle: KeysetHandle,
        @Serializable(with = PublicKeysetHandleSerializer::class)
        val commonHealthConnectionPublicEncryptionKeysetHandle: KeysetHandle
    ) {
        fun toJson(): ByteArray  {
            return Json.encodeToString(this).toByteArray(Charsets.UTF_8)
        }

        companion object {
            fun fromJson(jsonBytes: ByteArray): NonSecret? {
                val jsonString = String(jsonBytes, Charsets.UTF_8)
                // ignoreUnknownKeys lets JSON with extra fields decode. A missing required field
                // or malformed text still makes decodeFromString throw instead of returning a
                // value.
                return Json {
                    ignoreUnknownKeys = true
                }.decodeFromString<NonSecret>(jsonString)
            }
        }
    }

    data class Secret constructor(
        var connectionPrivateSigningKeysetHandle: KeysetHandle,
        var connectionPrivateEncryptionKeysetHandle: KeysetHandle,
        var readDataGroupPrivateKeysetHandle: KeysetHandle
    )

    companion object {
        /**
         * Fields are passed by position in constructor order, so from(state.nonSecret,
         * state.secret) rebuilds the same field values.
         */
        fun from(nonSecret: NonSecret, secret: Secret): InterappServiceAuthState {
            return InterappServiceAuthState(
                nonSecret.connectionAlias,
                nonSecret.connectionToken,
                nonSecret.connectionCHIdentifier,
                nonSecret.commonHealthConnectionPublicSigningKeysetHandle,
                nonSecret.commonHealthConnectionPublicEncryptionKeysetHandle,
                secret.connectionPrivateSigningKeysetHandle,
                secret.connectionPrivateEncryptionKeysetHandle,
                secret.readDataGroupPrivateKeysetHandle
            )
        }
    }
}
