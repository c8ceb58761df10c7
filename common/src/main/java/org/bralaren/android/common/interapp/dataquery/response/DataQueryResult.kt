/*
 * Declares an empty interface that any class can implement without adding members.
 */
package org.bralaren.android.common.interapp.dataquery.response

interface DataQueryResult
