/*
 * A nimbus JWSSigner that signs with the primary key of a Tink ECDSA P-256 private keyset, giving
 * the signature in the ES256 form.
 */
package org.bralaren.android.common.jwt.nimbus

import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.PublicKeySign
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.JWSSigner
import com.nimbusds.jose.crypto.impl.ECDSA
import com.nimbusds.jose.jca.JCAContext
import com.nimbusds.jose.util.Base64URL

class TinkECDSAP256JWTSigner(privateKeysetHandle: KeysetHandle) : JWSSigner {
    private val publicKeySign = privateKeysetHandle.getPrimitive(PublicKeySign::class.java)
    /**
     * Built from the same keyset as publicKeySign, so the prefix stripped and the encoding chosen
     * belong to the primary key that signs.
     */
    private val format = TinkECDSASignatureFormat(privateKeysetHandle)
    private val jcaContext = JCAContext()

    override fun supportedJWSAlgorithms(): Set<JWSAlgorithm> = setOf(tinkECDSAP256JWTAlgorithm)

    override fun getJCAContext(): JCAContext = jcaContext

    override fun sign(header: JWSHeader, signingInput: ByteArray): Base64URL {
        val tinkSignature = publicKeySign.sign(signingInput)
        // Tink puts the key's output prefix first, five bytes for a TINK key and none for RAW, so
        // those bytes are dropped to leave the bare signature.
        val signature = tinkSignature.copyOfRange(format.outputPrefix.size, tinkSignature.size)
        return Base64URL.encode(
            if (format.isDER) {
                // A DER signature varies in length; it is rewritten as R and S of 32 bytes each.
                ECDSA.transcodeSignatureToConcat(signature, TinkECDSASignatureFormat.ES256_SIGNATURE_LENGTH)
            } else {
                signature
            }
        )
    }
}
