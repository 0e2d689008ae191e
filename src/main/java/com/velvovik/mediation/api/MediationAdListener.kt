/*
 * Receives the events of a loaded ad.
 */
package com.velvovik.mediation.api

import com.velvovik.mediation.core.MediationAd

interface MediationAdListener {
    val logTag: String

    fun onAdImpression(ad: MediationAd)
}
