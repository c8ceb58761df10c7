/*
 * Moves the response JWT string into a Bundle and back, with both directions using one private
 * key.
 */
package org.bralaren.android.common.interapp.dataquery.response

import android.os.Bundle
import org.bralaren.android.common.interapp.InterappException

class DataQueryResponse(val dataQueryResponseUriJWT : String) {

    companion object {
        private const val EXTRA_DATA_QUERY_RESPONSE_JWT = "DATA_QUERY_RESPONSE_JWT"

        fun fromBundle(bundle : Bundle) : DataQueryResponse? {
            // A bundle without the key yields null rather than an exception, so a missing response
            // is not reported as an error.
            bundle.getString(EXTRA_DATA_QUERY_RESPONSE_JWT)?.let {
                try {
                    return DataQueryResponse(it)
                }
                catch (e : Exception) {
                    throw InterappException.BadRequest("Bad EXTRA_DATA_QUERY_RESPONSE_JWT")
                }
            } ?: return null
        }
    }

    fun toBundle() : Bundle {
        val bundle = Bundle()
        bundle.putString(EXTRA_DATA_QUERY_RESPONSE_JWT, dataQueryResponseUriJWT)
        return bundle
    }
}
