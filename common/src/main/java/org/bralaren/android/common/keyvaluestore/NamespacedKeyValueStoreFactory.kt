/*
 * Builds a new store from a namespace and the parent store that backs it.
 */
package org.bralaren.android.common.keyvaluestore

class NamespacedKeyValueStoreFactory {
    /**
     * Companion object so callers can use create without making a factory instance.
     */
    companion object {
        /** Create a namespaced key value store with given parent
         *
         * @param namespace namespace for this new [NamespacedKeyValueStore]
         * @param parent parent [NamespacedKeyValueStore] backing the new store
         *
         */
        fun create(namespace: String, parent: NamespacedKeyValueStore): NamespacedKeyValueStore = ChildNamespacedKeyValueStore(namespace, parent)
    }
}
