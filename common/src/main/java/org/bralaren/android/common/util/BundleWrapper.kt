/*
 * Builds Android Bundles that hold only String values, from either a list of pairs or a single key
 * and value.
 */
package org.bralaren.android.common.util

import android.os.Bundle

class BundleWrapper {

    fun makeBundle(pairs: List<Pair<String, String>>): Bundle {
        return Bundle().apply {
            pairs.forEach {
                // Pairs are written in list order, so a repeated key keeps its last value.
                putString(it.first, it.second);
            }
        }
    }

    fun makeBundle(key: String, value: String): Bundle {
        return makeBundle(listOf(Pair(key, value)))
    }

}
