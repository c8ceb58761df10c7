/*
 * Contract for reading the current time, with a nullable variant for callers that prefer null to a
 * thrown error.
 */
package org.bralaren.android.common.time.provider

import java.util.Date

interface TimeProvider {
    fun now(): Date

    fun nowOrNull(): Date?
}
