/*
 * Creates and checks PKCE verifier and challenge strings. The verifier is 32 random bytes in
 * URL-safe Base64, and the challenge is the URL-safe Base64 SHA-256 digest of the verifier's ASCII
 * bytes.
 */
package org.bralaren.android.common.util

import com.google.crypto.tink.subtle.Base64

// Utility funcs for dealing with PKCE code verification challenge values
object CodeChallenge {

    const val codeChallengeMethod = "S256";
    class CodeChallengeFailed(): Exception() {}

    fun createCodeVerifier(): String {
        val array = CryptoHelpers.createRandomData(32)
        return Base64.urlSafeEncode(array)
    }

    fun createCodeChallenge(codeVerifier: String): String {
        val digestBytes = CryptoHelpers.sha256Digest(codeVerifier.toByteArray(Charsets.US_ASCII))
        return Base64.urlSafeEncode(digestBytes)
    }

    // throws CodeChallengeFailed if verification fails
    fun performChallenge(codeVerifier: String, codeChallenge: String) {
        // The challenge is recomputed from the verifier, and the same input always gives the same
        // output, so only the challenge derived from this verifier passes; any other string throws
        // CodeChallengeFailed.
        if (createCodeChallenge(codeVerifier) != codeChallenge) {
            throw CodeChallengeFailed()
        }
    }

}
