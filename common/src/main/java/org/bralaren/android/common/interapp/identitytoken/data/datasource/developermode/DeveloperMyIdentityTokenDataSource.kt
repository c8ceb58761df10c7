/*
 * Builds developer-mode identity tokens. Each getMyIdentityToken call puts a cached attestation
 * JSON, the caller's public key JSON and a one-day expiry into JWT claims. It signs them with
 * HS256 under a fresh random 32-byte key and returns the compact serialized token. The attestation
 * JSON is built once per instance and reused by every later call.
 */
package org.bralaren.android.common.interapp.identitytoken.data.datasource.developermode

import com.google.crypto.tink.subtle.Random
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.MACSigner
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.bralaren.android.common.interapp.identitytoken.data.datasource.MyIdentityTokenDataSource
import org.bralaren.android.common.interapp.identitytoken.data.models.AttestationResult
import timber.log.Timber
import java.util.Date

public class DeveloperMyIdentityTokenDataSource (private val appId: String, private val appVersion: String, private val appBuild: String) : MyIdentityTokenDataSource {
	// The attestation for developer mode always reports failed results.
	// Since the public key will be unique agent by agent, we can reuse the same attestationJSON for all tokens
	private var attestationResultJSON: String? = null

	/**
	 * Fills attestationResultJSON on the first call only; later calls log and return the stored
	 * string, so all tokens from one instance carry identical attestation text.
	 */
	private fun getOrCreateAttestationResultJSON(): String {
		if (attestationResultJSON == null) {
			Timber.d("Developer identity: returning attestation with failed results")
			val attestationReport = AttestationResult(
				appId,
				appVersion,
				appBuild,
				false,
				false,
				false,
				false,
				false,
				false,
			)

			// Serialize the object to JSON
			val json = Json { ignoreUnknownKeys = true }
			// The result is stored before returning, so the null check above routes every later
			// call to the cached branch.
			attestationResultJSON = json.encodeToString(attestationReport)
			return attestationResultJSON!!
		} else {
			Timber.d("Got attestationResultJSON $attestationResultJSON")
			return attestationResultJSON!!
		}
	}

	// One day from now
	private fun expirationDate(): Date {
		val now = Date()
		// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in Int before being added to the Long
		// time; a token made at noon expires at noon the next day.
		return Date(now.time + (24 * 60 * 60 * 1000))
	}

	override suspend fun getMyIdentityToken (publicKeyJson: String): String {
		val attestationResultJSON = getOrCreateAttestationResultJSON()

		// Let's sign the JWT using any key
		val jwsSigner = MACSigner(Random.randBytes(32))

		// HS256 needs a secret of at least 256 bits, which the 32 random bytes meet exactly.
		val jwsHeader = JWSHeader(JWSAlgorithm.HS256)

		// The attestation goes in as a string claim, so it appears as an escaped JSON string
		// inside the payload, not as a nested object.
		val claimsSet = JWTClaimsSet.Builder()
			.expirationTime(expirationDate())
			.claim("attestation_result", attestationResultJSON)
			.claim("public_key_json", publicKeyJson)
			.build()

		// Now wrap the claims in a signed JWT
		val identityTokenSignedJWT = SignedJWT(jwsHeader, claimsSet)

		// Sign the JWT
		identityTokenSignedJWT.sign(jwsSigner)

		// Gives the compact header.payload.signature form with each part base64url-encoded; this
		// works only because sign has already run.
		return identityTokenSignedJWT.serialize()
	}

}
