/*
 * STAND-IN for the app attestation service, AppAttestationServiceClient's HTTP peer: a small HTTP
 * server on this machine's loopback address, on a port chosen when it starts (point the
 * attestation configuration's scheme "http", host "localhost" and port at it). Endpoints, all
 * POST with JSON bodies under /api/v1/:
 *   nonce                {app info}                   -> {"nonce"}, single use, ten minutes
 *   complete_attestation {"nonce","integrity_token"}  -> {"attestation_token"}; 400 for a nonce it
 *       did not issue, 403 for an integrity token not signed for its cloud project or bound to
 *       another nonce or package (see PlayIntegrityStandIn)
 *   authenticate         {"attestation_token"}        -> access and refresh tokens, single use
 *   refresh              {"refresh_token"}            -> new access and refresh tokens; 401 if unknown
 *   identity_token       {"public_key_json"}, Bearer  -> {"identity_token"}: an ES256 JWT with the
 *       attestation result and the public key as string claims, as IdentityToken.fromJWT reads it
 *   verify               {"jwt"}, Bearer              -> {"is_valid"}: its own signature, not expired
 * Requests to identity_token and verify without a valid access token get 401.
 */
package org.bralaren.android.stubs.attestation

import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.crypto.ECDSAVerifier
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.gen.ECKeyGenerator
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.bralaren.android.common.interapp.identitytoken.data.models.AttestationResult
import org.bralaren.android.stubs.playintegrity.PlayIntegrityStandIn

class AttestationServerStandIn(
    private val cloudProjectNumber: Long,
    registeredApps: List<RegisteredApp>,
    private val accessTokenLifetimeSeconds: Long = 3600,
    private val identityTokenLifetimeSeconds: Long = 24 * 3600,
) : AutoCloseable {

    /** An app registered with the service, with its signing certificates' SHA-256 digests. */
    data class RegisteredApp(val packageName: String, val certificateDigests: Set<String> = emptySet(), val commonTrust: Boolean = false)

    private class Grant(val attestationResultJson: String, val expiresAtSeconds: Long = 0)
    private class Refused(val status: Int, val error: String) : Exception(error)

    private val apps = registeredApps.associateBy { it.packageName }
    private val signingKey = ECKeyGenerator(Curve.P_256).generate()
    private val random = SecureRandom()
    private val nonces = ConcurrentHashMap<String, Pair<JsonObject, Long>>()
    private val attestations = ConcurrentHashMap<String, Grant>()
    private val accessTokens = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Grant>()

    /** The endpoints requested, in order. */
    val requestedEndpoints: MutableList<String> = CopyOnWriteArrayList()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/api/v1/") { exchange -> handle(exchange) }
        start()
    }
    val port: Int get() = server.address.port

    override fun close() = server.stop(0)

    private fun newSecret(): String = ByteArray(24).also { random.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    private fun nowSeconds() = System.currentTimeMillis() / 1000

    private fun handle(exchange: HttpExchange) {
        val endpoint = exchange.requestURI.path.removePrefix("/api/v1/")
        requestedEndpoints.add(endpoint)
        val (status, response) = try {
            val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
            fun field(name: String) = body[name]?.jsonPrimitive?.content ?: throw Refused(400, "missing_$name")
            200 to when (endpoint) {
                "nonce" -> newSecret().also { nonces[it] = body to System.currentTimeMillis() }.let { buildJsonObject { put("nonce", it) } }
                "complete_attestation" -> buildJsonObject { put("attestation_token", completeAttestation(field("nonce"), field("integrity_token"))) }
                "authenticate" -> grantTokens(attestations.remove(field("attestation_token")) ?: throw Refused(400, "invalid_attestation_token"))
                "refresh" -> grantTokens(refreshTokens.remove(field("refresh_token")) ?: throw Refused(401, "invalid_refresh_token"))
                "identity_token" -> buildJsonObject { put("identity_token", signIdentityToken(authorizedGrant(exchange), field("public_key_json"))) }
                "verify" -> authorizedGrant(exchange).let { buildJsonObject { put("is_valid", isValid(field("jwt"))) } }
                else -> throw Refused(404, "not_found")
            }
        } catch (e: Refused) {
            e.status to buildJsonObject { put("error", e.error) }
        } catch (e: Exception) {
            400 to buildJsonObject { put("error", "bad_request"); put("detail", e.message) }
        }
        val bytes = response.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun completeAttestation(nonce: String, integrityToken: String): String {
        val (appInfo, issuedAt) = nonces.remove(nonce) ?: throw Refused(400, "invalid_nonce")
        if (System.currentTimeMillis() - issuedAt > 10 * 60 * 1000) throw Refused(400, "invalid_nonce")
        // Only tokens made by PlayIntegrityStandIn pass: they are HMAC-signed with this project's
        // in-process key and carry the verdict fields as flat top-level claims. A real Play
        // Integrity token is encrypted and signed, and its decoded verdict nests these fields
        // under requestDetails, appIntegrity, deviceIntegrity and accountDetails.
        val verdict = PlayIntegrityStandIn.decodeToken(integrityToken, cloudProjectNumber) ?: throw Refused(403, "integrity_token_invalid")
        val packageName = appInfo["package_name"]?.jsonPrimitive?.content
        if (verdict.getStringClaim("nonce") != nonce || verdict.getStringClaim("package_name") != packageName) {
            throw Refused(403, "integrity_token_mismatch")
        }
        val app = apps[packageName]
        val result = AttestationResult(
            appId = packageName!!,
            appVersion = appInfo["app_version"]?.jsonPrimitive?.content ?: "",
            appBuild = appInfo["app_version_code"]?.jsonPrimitive?.content ?: "",
            registeredWithAAS = app != null,
            signingCertificateDigestMatches = app != null && verdict.getStringListClaim("certificate_sha256_digest").any { it in app.certificateDigests },
            deviceRecognitionCheck = "MEETS_DEVICE_INTEGRITY" in verdict.getStringListClaim("device_recognition_verdict"),
            appLicensingCheck = verdict.getStringClaim("app_licensing_verdict") == "LICENSED",
            isCommonTrustMobileApplication = app?.commonTrust == true,
            isPlayRecognized = verdict.getStringClaim("app_recognition_verdict") == "PLAY_RECOGNIZED",
        )
        return newSecret().also { attestations[it] = Grant(Json.encodeToString(result)) }
    }

    private fun grantTokens(grant: Grant): JsonObject {
        val accessToken = newSecret()
        val refreshToken = newSecret()
        val expiresAt = nowSeconds() + accessTokenLifetimeSeconds
        accessTokens[accessToken] = Grant(grant.attestationResultJson, expiresAt)
        refreshTokens[refreshToken] = Grant(grant.attestationResultJson)
        return buildJsonObject {
            put("access_token", accessToken)
            put("access_token_expires_at", expiresAt)
            put("refresh_token", refreshToken)
        }
    }

    private fun authorizedGrant(exchange: HttpExchange): Grant {
        val accessToken = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val grant = accessToken?.let { accessTokens[it] }
        if (grant == null || grant.expiresAtSeconds <= nowSeconds()) throw Refused(401, "invalid_access_token")
        return grant
    }

    private fun signIdentityToken(grant: Grant, publicKeyJson: String): String {
        val claims = JWTClaimsSet.Builder()
            .issueTime(Date())
            .expirationTime(Date((nowSeconds() + identityTokenLifetimeSeconds) * 1000))
            .claim("attestation_result", grant.attestationResultJson)
            .claim("public_key_json", publicKeyJson)
            .build()
        return SignedJWT(JWSHeader(JWSAlgorithm.ES256), claims).apply { sign(ECDSASigner(signingKey)) }.serialize()
    }

    private fun isValid(jwt: String): Boolean = try {
        val signedJWT = SignedJWT.parse(jwt)
        signedJWT.verify(ECDSAVerifier(signingKey.toPublicJWK())) && signedJWT.jwtClaimsSet.expirationTime?.after(Date()) == true
    } catch (e: Exception) {
        false
    }
}
