/*
 * A request for an ad of one unit, as adapters read it. A network reports its load here, through
 * onAdLoaded or onAdFailedToLoad.
 */
package com.velvovik.mediation.core

import android.content.Context
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.sdk.AdFormat

interface MediationAdUnitRequest {
    val format: AdFormat
    val unitId: String
    val unitLabel: String
    val bidResponse: String?
    val context: Context
    val privacy: MediationPrivacy
        get() = MediationPrivacy

    fun getStrParameter(name: String): String?

    fun forBannerAd(): MediationBannerAdRequest

    fun onAdLoaded(ad: MediationAd)

    fun onAdFailedToLoad(error: AdError)
}

interface MediationMutableAdUnitRequest : MediationAdUnitRequest {
    var adChoicesPlacement: Int
    var isVideoMuted: Boolean

    fun setParameter(name: String, value: Any)

    fun setAdSize(size: AdSize)

    fun setSourceId(id: Int)

    fun initAndLoadAd(callback: MediationAdLoadCallback)
}

interface MediationBannerAdRequest : MediationAdUnitRequest {
    val adSize: AdSize
}

/**
 * The user's privacy choices from the settings; null while unknown.
 */
object MediationPrivacy {
    fun hasConsent(networkId: Int): Boolean? = CAS.settings.userConsent

    val isOptOutSaleUS: Boolean?
        get() = CAS.settings.optOutSaleUS
}
