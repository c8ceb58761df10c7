/*
 * Holds a sealed family of record-type exceptions, each built from a message.
 */
package org.bralaren.android.common.interapp

sealed class FHIRRecordTypeException(s: String) : Exception(s) {
    class ResourceClassException(s: String) : FHIRRecordTypeException(s)
}
