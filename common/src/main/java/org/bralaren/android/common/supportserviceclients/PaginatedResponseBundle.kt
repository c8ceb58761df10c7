/*
 * Lets code handle pages of any result type T uniformly.
 */
package org.bralaren.android.common.supportserviceclients

/**
 * Common shape of paginated response objects.
 */
interface PaginatedResponseBundle<T> {
    val count: Int
    val next : String?
    val previous : String?
    val results: List<T>
}
