/*
 * Builds certificate pinning configurations: a map from each requested host to its SHA-256 public
 * key pins, taken from a fixed table of three wildcard hosts. Each host gets its own wildcard key
 * hash followed by the shared root and intermediate CA hashes. The private constructor leaves the
 * factory functions and the two prebuilt configurations as the only ways to get an instance.
 */
package org.bralaren.android.common.supportserviceclients

class CertificatePinningConfiguration private constructor(
    val hostToKeys: Map<String, List<String>>
) {
    companion object {
        fun keyHashesForHosts(hosts: List<String>) : CertificatePinningConfiguration {
            return CertificatePinningConfiguration(
                hosts.distinct().associate {
                    val host = it.lowercase()
                    // Matching uses the lowercased host but the map keys on the original string,
                    // so "*.PROD-HOST.EXAMPLE" gets the prod pins under its capitalised name; any
                    // host outside the table throws and fails the whole call.
                    val keys = when(host) {
                        Hosts.commonHealthProd -> listOf(KeyHashes.commonHealthProdWildcardPubKeyHash) + KeyHashes.amazonRootCAKeyHashes + KeyHashes.amazonIntermediateCAKeyHashes
                        Hosts.commonHealthTest -> listOf(KeyHashes.commonHealthTestWildcardPubKeyHash) + KeyHashes.amazonRootCAKeyHashes + KeyHashes.amazonIntermediateCAKeyHashes
                        Hosts.commonHealthDev -> listOf(KeyHashes.commonHealthDevWildcardPubKeyHash) + KeyHashes.amazonRootCAKeyHashes + KeyHashes.amazonIntermediateCAKeyHashes
                        else -> throw Exception("Unrecognized host")
                    }
                    Pair(it, keys)
                }
            )
        }

        /**
         * No host gets any pin entry.
         */
        fun empty() : CertificatePinningConfiguration {
            return CertificatePinningConfiguration(mapOf())
        }

        /**
         * Computed once, when the companion object is first initialised.
         */
        val commonHealthProd = keyHashesForHosts(listOf(Hosts.commonHealthProd))
        val commonTrustAllEnvironments = keyHashesForHosts(listOf(Hosts.commonHealthDev, Hosts.commonHealthTest, Hosts.commonHealthProd))
    }

    private class Hosts {
        companion object {
            val commonHealthProd = "*.prod-host.example"
            val commonHealthTest = "*.test-host.example"
            val commonHealthDev = "*.dev-host.example"
        }
    }

    private class KeyHashes {
        companion object {
            val commonHealthProdWildcardPubKeyHash = "sha256/zeb+fqFH4vQvbO3V6RT/P3yuFgnhwiKipiP/HOO7AdE="
            val commonHealthTestWildcardPubKeyHash = "sha256/THJ5nFYTqbzJNzF7v4fvNwaDClS87uBsdwShvSrNyQA="
            val commonHealthDevWildcardPubKeyHash = "sha256/sPIKb9cm5h5BQhx6N68v87qM2HeH3j0wOUKzsgfRzR0="

            const val BAD_PIN = "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="
            val amazonRootCAKeyHashes = listOf(
                "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=",
                "sha256/f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE=",
                "sha256/NqvDJlas/GRcYbcWE8S/IceH9cq77kg0jVhZeAPXq8k=",
                "sha256/9+ze1cZgR9KO1kZrVDxA4HQ6voHRCSVNz4RdTCx4U8U=",
                "sha256/KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I="
            )
            val amazonIntermediateCAKeyHashes = listOf(
                "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA="
            )
        }
    }
}
