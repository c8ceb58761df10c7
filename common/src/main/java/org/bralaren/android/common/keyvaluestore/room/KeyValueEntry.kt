/*
 * Room row for one stored value, keyed by the pair of name and namespace so each pair holds at
 * most one value.
 */
package org.bralaren.android.common.keyvaluestore.room

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "key_value_store_table", primaryKeys = ["name", "namespace"])
data class KeyValueEntry(
    @ColumnInfo(name = "name")
    val name: String,
    @ColumnInfo(name = "namespace")
    val namespace: String,
    @ColumnInfo(name = "value")
    val value: ByteArray
)
