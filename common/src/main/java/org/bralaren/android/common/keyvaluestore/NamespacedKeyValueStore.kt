/*
 * Defines a suspending store of byte-array values addressed by a name and a namespace, so one name
 * can hold separate values in different namespaces. Implementations can wrap a parent store, as
 * the encrypting store does over any other store.
 */
package org.bralaren.android.common.keyvaluestore

interface NamespacedKeyValueStore {

    /**
     * @param name name of the value
     * @param namespace namespace of the value. Could be the same as the name of the component writing to the store.
     *
     * @return value corresponding to the name and namespace provided if exists, otherwise null
     */
    suspend fun get(name: String, namespace: String): ByteArray?

    /**
     * @param name name of the value
     * @param namespace namespace of the value. Could be the same as the name of the component writing to the store.
     * @param value value to write
     */
    suspend fun set(name: String, namespace: String, value: ByteArray)

    /**
     * @param name name of the value to remove
     * @param namespace namespace of the value to remove
     */
    suspend fun remove(name: String, namespace: String): Int

    /**
     * @param namespace namespace of the values to remove
     */
    suspend fun remove(namespace: String): Int

    /**
     * Tells whether stored values are protected; the encrypting wrapper returns true and the
     * Room-backed store returns false.
     */
    fun isSecure(): Boolean
}
