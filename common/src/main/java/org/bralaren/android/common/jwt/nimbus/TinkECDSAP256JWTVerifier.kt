/*
 * A nimbus JWSVerifier that checks an ES256 signature with the primary key of a Tink ECDSA P-256
 * public keyset. A signature that doesn't verify, or isn't an ES256 signature at all, gives false.
 */
package org.bralaren.android.common.jwt.nimbus

import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.PublicKeyVerify
import com.nimbusds.jose.JOSEException
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.JWSVerifier
import com.nimbusds.jose.crypto.impl.ECDSA
import com.nimbusds.jose.jca.JCAContext
import com.nimbusds.jose.util.Base64URL
import java.security.GeneralSecurityException

class TinkECDSAP256JWTVerifier(publicKeysetHandle: KeysetHandle) : JWSVerifier {
    private val publicKeyVerify = publicKeysetHandle.getPrimitive(PublicKeyVerify::class.java)
    private val format = TinkECDSASignatureFormat(publicKeysetHandle)
    private val jcaContext = JCAContext()

    override fun supportedJWSAlgorithms(): Set<JWSAlgorithm> = setOf(tinkECDSAP256JWTAlgorithm)

    override fun getJCAContext(): JCAContext = jcaContext

    override fun verify(header: JWSHeader, signingInput: ByteArray, signature: Base64URL): Boolean {
        return try {
            val concatSignature = signature.decode()
            val tinkSignature = if (format.isDER) ECDSA.transcodeSignatureToDER(concatSignature) else concatSignature
            publicKeyVerify.verify(format.outputPrefix + tinkSignature, signingInput)
            true
        } catch (e: GeneralSecurityException) {
            false
        } catch (e: JOSEException) {
            false
        }
    }
}
