/*
 * Turns a raw response byte array into verifiable record results;
 * DefaultVerifiableCredentialResponseTransformer implements it.
 */
package org.bralaren.android.commonhealthclient.dataquery

import org.bralaren.android.common.interapp.dataquery.response.VerifiableRecordSampleDataQueryResult

interface VerifiableCredentialResponseTransformer {
    fun parse(bytes: ByteArray): List<VerifiableRecordSampleDataQueryResult>
}
