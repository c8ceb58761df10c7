/*
 * Contract for building a requested ServiceModel subtype from its class.
 */
package org.bralaren.android.common.service

class ServiceModelProvider {
    interface Factory {
        fun <T: ServiceModel> create(modelClass: Class<T>): T
    }
}
