package org.bralaren.android.common.interapp.dataquery

/**
 * ISO8601 datestring format.
 */
private const val datestringFormat = "yyyy-MM-dd'T'HH:mm'Z'"
