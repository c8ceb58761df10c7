package org.bralaren.android.commonhealthclient.state

import com.google.crypto.tink.KeysetHandle

/**
 * A single authorization request awaiting CommonHealth's answer: its identifier and the private
 * keyset that decrypts the answer's content.
 */
data class InterappServiceSingleAuthorizationRequestState(
    val uniqueIdentifier: String,
    val encryptionPrivateKeysetHandle: KeysetHandle
)
