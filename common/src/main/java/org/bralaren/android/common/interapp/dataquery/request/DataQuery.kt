/*
 * A query for records held by CommonHealth: which kind of query, for which data types, bounded by
 * which dates. The query travels as a uri (inside DataQueryJWT), and fromUri reads back the query
 * that uri was made from. Dates are written in the format of QueryUtils, to the minute, so two
 * parameters are equal when they write the same date string.
 */
package org.bralaren.android.common.interapp.dataquery.request

import android.net.Uri
import java.util.Date
import org.bralaren.android.common.interapp.dataquery.toQueryDate
import org.bralaren.android.common.interapp.dataquery.toQueryDateString
import org.bralaren.android.common.interapp.scope.DataType

data class DataQuery(
    val version: Version,
    val type: Type,
    val dataTypes: Set<DataType>,
    val parameters: Set<Parameter>
) {
    enum class Version { v1 }

    /**
     * ReadMHealth reads OpenMHealth records, Read reads FHIR records and RecordUpdates lists what
     * changed.
     */
    enum class Type { Read, ReadMHealth, RecordUpdates }

    sealed class Parameter(val key: String, val date: Date) {
        /** Records dated before [date]. */
        class Before(date: Date) : Parameter(KEY_BEFORE, date)
        /** Records dated after [date]. */
        class After(date: Date) : Parameter(KEY_AFTER, date)
        /** Records fetched by CommonHealth after [date]. */
        class FetchedAfter(date: Date) : Parameter(KEY_FETCHED_AFTER, date)

        val value: String get() = date.toQueryDateString()

        override fun equals(other: Any?): Boolean =
            other is Parameter && other.key == key && other.value == value

        override fun hashCode(): Int = (key + value).hashCode()

        override fun toString(): String = "$key=$value"
    }

    val uri: Uri
        get() = Uri.Builder()
            .scheme(SCHEME)
            .authority(AUTHORITY)
            .appendPath(version.name)
            .appendPath(type.name)
            .apply {
                dataTypes.forEach { appendQueryParameter(KEY_DATA_TYPE, it.toJson()) }
                parameters.forEach { appendQueryParameter(it.key, it.value) }
            }
            .build()

    open class Builder(private val version: Version, private val type: Type) {
        private val dataTypes = mutableSetOf<DataType>()
        private val parameters = mutableSetOf<Parameter>()

        protected fun addDataTypes(dataTypes: Set<DataType>) {
            this.dataTypes.addAll(dataTypes)
        }

        fun withQueryParameter(parameter: Parameter): Builder {
            parameters.add(parameter)
            return this
        }

        fun build(): DataQuery = DataQuery(version, type, dataTypes.toSet(), parameters.toSet())
    }

    class ReadQueryBuilder(version: Version) : Builder(version, Type.Read) {
        fun withDataTypes(dataTypes: Set<DataType.FHIRResource>): ReadQueryBuilder {
            addDataTypes(dataTypes)
            return this
        }
    }

    class ReadMHealthQueryBuilder(version: Version) : Builder(version, Type.ReadMHealth) {
        fun withDataTypes(dataTypes: Set<DataType.OMHealthResource>): ReadMHealthQueryBuilder {
            addDataTypes(dataTypes)
            return this
        }
    }

    class RecordUpdatesQueryBuilder(version: Version) : Builder(version, Type.RecordUpdates) {
        fun withAfter(after: Date): RecordUpdatesQueryBuilder {
            withQueryParameter(Parameter.After(after))
            return this
        }

        fun withBefore(before: Date): RecordUpdatesQueryBuilder {
            withQueryParameter(Parameter.Before(before))
            return this
        }
    }

    companion object {
        private const val SCHEME = "interapp"
        private const val AUTHORITY = "dataquery"
        private const val KEY_DATA_TYPE = "dataType"
        private const val KEY_BEFORE = "before"
        private const val KEY_AFTER = "after"
        private const val KEY_FETCHED_AFTER = "fetchedAfter"

        /**
         * Reads the query a uri was made from; null when the uri is no data query or any part of
         * it can't be read.
         */
        fun fromUri(uri: Uri): DataQuery? {
            if (uri.scheme != SCHEME || uri.authority != AUTHORITY || uri.pathSegments.size != 2) return null
            return try {
                val version = Version.valueOf(uri.pathSegments[0])
                val type = Type.valueOf(uri.pathSegments[1])
                val dataTypes = uri.getQueryParameters(KEY_DATA_TYPE).map { DataType.fromJson(it) }.toSet()
                val parameters = mutableSetOf<Parameter>()
                for (key in listOf(KEY_BEFORE, KEY_AFTER, KEY_FETCHED_AFTER)) {
                    for (value in uri.getQueryParameters(key)) {
                        val date = value.toQueryDate() ?: return null
                        parameters.add(
                            when (key) {
                                KEY_BEFORE -> Parameter.Before(date)
                                KEY_AFTER -> Parameter.After(date)
                                else -> Parameter.FetchedAfter(date)
                            }
                        )
                    }
                }
                DataQuery(version, type, dataTypes, parameters)
            } catch (e: Exception) {
                null
            }
        }
    }
}
