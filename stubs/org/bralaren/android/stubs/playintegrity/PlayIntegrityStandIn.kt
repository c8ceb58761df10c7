/*
 * STAND-IN for Play Integrity (the Play Store's service, which no machine here has), used by the
 * stand-in classes in com.google.android.play.core.integrity and by the attestation server
 * stand-in.
 *
 * An integrity token is a JWS (HS256) whose claims bind the request's nonce, the calling package,
 * its signing certificates' SHA-256 digests and the time; it is signed with the key of the cloud
 * project named in the request (a random key per project, kept for the life of the process), so
 * only a server decoding with that project's key accepts it. This stand-in is no device and no
 * store: the device and licensing verdicts are left empty, and the app is not recognized by Play.
 */
package org.bralaren.android.stubs.playintegrity

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import com.google.crypto.tink.subtle.Random
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.MACSigner
import com.nimbusds.jose.crypto.MACVerifier
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

object PlayIntegrityStandIn {
    private val projectKeys = ConcurrentHashMap<Long, ByteArray>()
    private val nonceFormat = Regex("^[A-Za-z0-9_-]{16,500}$")

    private fun projectKey(cloudProjectNumber: Long) = projectKeys.getOrPut(cloudProjectNumber) { Random.randBytes(32) }

    /** Fails as the service does for a malformed nonce or a missing cloud project number. */
    fun issueToken(context: Context, nonce: String?, cloudProjectNumber: Long?): String {
        if (nonce == null || !nonceFormat.matches(nonce)) throw IllegalArgumentException("Integrity API error: nonce is not url-safe base64 of 16 to 500 characters")
        if (cloudProjectNumber == null || cloudProjectNumber <= 0) throw IllegalArgumentException("Integrity API error: cloud project number is invalid")
        val claims = JWTClaimsSet.Builder()
            .claim("nonce", nonce)
            .claim("package_name", context.packageName)
            .claim("certificate_sha256_digest", certificateDigests(context))
            .claim("timestamp_millis", System.currentTimeMillis())
            .claim("app_recognition_verdict", "UNEVALUATED")
            .claim("device_recognition_verdict", emptyList<String>())
            .claim("app_licensing_verdict", "UNEVALUATED")
            .build()
        return SignedJWT(JWSHeader(JWSAlgorithm.HS256), claims).apply { sign(MACSigner(projectKey(cloudProjectNumber))) }.serialize()
    }

    /** The server's side: the token's claims, or null unless it was signed for this project. */
    fun decodeToken(token: String, cloudProjectNumber: Long): JWTClaimsSet? = try {
        val jwt = SignedJWT.parse(token)
        if (jwt.verify(MACVerifier(projectKey(cloudProjectNumber)))) jwt.jwtClaimsSet else null
    } catch (e: Exception) {
        null
    }

    @Suppress("DEPRECATION")
    private fun certificateDigests(context: Context): List<String> {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        return packageInfo.signatures.orEmpty().map {
            Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
    }
}
