/*
 * A NamespacedKeyValueStore nested inside a parent store: each namespace it is given is stored in
 * the parent under "<own namespace>.<namespace>", so two children with different namespaces never
 * see each other's values, and removing a namespace only touches this child's.
 */
package org.bralaren.android.common.keyvaluestore

class ChildNamespacedKeyValueStore(
    private val namespace: String,
    private val parent: NamespacedKeyValueStore,
) : NamespacedKeyValueStore {

    private fun parentNamespace(namespace: String) = listOf(this.namespace, namespace).joinToString(".")

    override suspend fun get(name: String, namespace: String): ByteArray? =
        parent.get(name, parentNamespace(namespace))

    override suspend fun set(name: String, namespace: String, value: ByteArray) =
        parent.set(name, parentNamespace(namespace), value)

    override suspend fun remove(name: String, namespace: String): Int =
        parent.remove(name, parentNamespace(namespace))

    override suspend fun remove(namespace: String): Int = parent.remove(parentNamespace(namespace))

    override fun isSecure(): Boolean = parent.isSecure()
}
