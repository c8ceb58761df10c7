/*
 * A KeyValueStore that keeps every value of one component under a single namespace of a
 * NamespacedKeyValueStore, so components sharing that store can't overwrite each other's names.
 */
package org.bralaren.android.common.keyvaluestore

class ConcreteKeyValueStore(
    private val namespace: String,
    private val namespacedKeyValueStore: NamespacedKeyValueStore,
) : KeyValueStore {
    override suspend fun get(name: String): ByteArray? = namespacedKeyValueStore.get(name, namespace)

    override suspend fun set(name: String, value: ByteArray) =
        namespacedKeyValueStore.set(name, namespace, value)

    override suspend fun remove(name: String): Int = namespacedKeyValueStore.remove(name, namespace)
}
