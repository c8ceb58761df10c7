/*
 * A suspending store of byte-array values addressed by name alone, for one component; the
 * namespace is fixed by the implementation.
 */
package org.bralaren.android.common.keyvaluestore

interface KeyValueStore {
    /**
     * @return value stored under the name, or null
     */
    suspend fun get(name: String): ByteArray?

    suspend fun set(name: String, value: ByteArray)

    /**
     * @return number of values removed
     */
    suspend fun remove(name: String): Int
}
