/*
 * The adapter of one ad network: loadAd starts a load for the request, which the network
 * completes through the request's onAdLoaded or onAdFailedToLoad, and returns its loader.
 */
package com.velvovik.mediation.api

import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest

abstract class MediationAdapter {
    abstract val adapterVersion: String

    abstract fun loadAd(request: MediationAdUnitRequest): MediationAdLoader
}
