package org.bralaren.android.common.keyvaluestore

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NamespacedKeyValueStoresTest {
    /** Plain in-memory parent store, keyed by namespace and name. */
    private class MapStore : NamespacedKeyValueStore {
        val values = mutableMapOf<Pair<String, String>, ByteArray>()
        override suspend fun get(name: String, namespace: String) = values[namespace to name]
        override suspend fun set(name: String, namespace: String, value: ByteArray) { values[namespace to name] = value }
        override suspend fun remove(name: String, namespace: String) = if (values.remove(namespace to name) != null) 1 else 0
        override suspend fun remove(namespace: String): Int {
            val keys = values.keys.filter { it.first == namespace }
            keys.forEach { values.remove(it) }
            return keys.size
        }
        override fun isSecure() = false
    }

    private val parent = MapStore()

    @Test
    fun childStoresKeepTheirNamespacesApart() = runBlocking {
        val childA = NamespacedKeyValueStoreFactory.create("a", parent)
        val childB = NamespacedKeyValueStoreFactory.create("b", parent)
        childA.set("key", "ns", byteArrayOf(1))
        childB.set("key", "ns", byteArrayOf(2))
        parent.set("key", "ns", byteArrayOf(3))

        assertArrayEquals(byteArrayOf(1), childA.get("key", "ns"))
        assertArrayEquals(byteArrayOf(2), childB.get("key", "ns"))

        childA.remove("ns")
        assertNull(childA.get("key", "ns"))
        assertArrayEquals(byteArrayOf(2), childB.get("key", "ns"))
        assertArrayEquals(byteArrayOf(3), parent.get("key", "ns"))
    }
}
