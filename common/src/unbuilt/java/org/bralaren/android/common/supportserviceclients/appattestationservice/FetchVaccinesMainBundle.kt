/*
 * Holds generateVaccineBundleCallback as a function value, so it can be passed around without
 * being called.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

internal val fetchVaccinesMainBundle = AppAttestationServiceClient.Companion::generateVaccineBundleCallback
