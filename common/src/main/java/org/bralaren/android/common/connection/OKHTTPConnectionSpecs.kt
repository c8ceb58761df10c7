/*
 * Builds fixed lists of OkHttp ConnectionSpec values, held in a companion object, ranging from
 * RESTRICTED_TLS narrowed to MODERN_TLS ciphers through to cleartext. Each list has the
 * List<ConnectionSpec> type that OkHttpClient.Builder.connectionSpecs accepts.
 */
package org.bralaren.android.common.connection

import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.TlsVersion

/**
 * Sets of OkHttp connection specs, ranging from restricted TLS to deliberately weak configurations.
 */
class OKHTTPConnectionSpecs {

    companion object {

        val restrictedTLSAndApprovedCiphersConnectionSpecs: List<ConnectionSpec> get() {
            // A null cipher-suite list means OkHttp allows the platform's enabled suites; here
            // that case throws instead. RESTRICTED_TLS's TLS versions are kept, with MODERN_TLS's
            // suites replacing its own.
            val approvedCipherSuites = ConnectionSpec.MODERN_TLS.cipherSuites
                    ?: throw Exception("cannot get cipher suites")
            return listOf(ConnectionSpec.Builder(ConnectionSpec.RESTRICTED_TLS).cipherSuites(*approvedCipherSuites.toTypedArray()).build())
        }

        /**
         * Built once, unlike the getters, which rebuild on each access.
         */
        val restrictedConnectionSpecs: List<ConnectionSpec> = listOf(ConnectionSpec.RESTRICTED_TLS)

        /**
         * CLEARTEXT also permits unencrypted plain-HTTP connections.
         */
        val insecureConnectionSpecs: List<ConnectionSpec> = listOf(ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT)

        // Restricted TLS cipher suites limited to TLS 1.0 only.
        val badConnectionSpecs: List<ConnectionSpec> get() {
            val badSpec = ConnectionSpec.Builder(ConnectionSpec.RESTRICTED_TLS)
            // The builder is changed in place, so the returned value can be ignored.
            badSpec.cipherSuites(
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,
                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
            )
            // Replaces the TLS versions inherited from RESTRICTED_TLS.
            badSpec.tlsVersions(TlsVersion.TLS_1_0)
            return listOf(badSpec.build())
        }
    }



}
