/*
 * Holds one connection's in-progress authorization data (identity token, nonce JWT, code verifier,
 * intents, response code and Tink keyset handles) under a fixed alias.
 */
package org.bralaren.android.commonhealthclient.state

import android.app.PendingIntent
import android.content.Intent
import com.google.crypto.tink.KeysetHandle
import org.bralaren.android.common.interapp.identitytoken.data.models.IdentityToken

/**
 * Only connectionAlias is required; every other field starts null and is assigned later, so
 * readers must null-check it.
 */
data class InterappServiceTemporaryAuthState(
    val connectionAlias: String,
    var commonHealthIdentityToken: IdentityToken? = null,
    var nonceJWT: String? = null,
    var codeVerifier: String? = null,
    var authIntent: Intent? = null,
    var responseCode: String? = null,
    var pendingIntent: PendingIntent? = null,
    var connectionPrivateSigningKeysetHandle: KeysetHandle? = null,
    var connectionPrivateEncryptionKeysetHandle: KeysetHandle? = null,
    var readDataGroupPrivateKeysetHandle: KeysetHandle? = null,
    var authenticationAttemptId: String? = null
)
