/*
 * Where a request reports its load: when it begins, with the ad, or with the error.
 */
package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest

interface MediationAdLoadCallback {
    val logTag: String

    fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?)

    fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd)

    fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError)
}
