/*
 * Turns Google Mobile Ads events into mediation ad state. reportImpression either sends an
 * impression at once through applyRevenue or posts a delayed one on the main handler. applyRevenue
 * copies revenue from a wrapper or a Google AdValue, then always fires the listener's impression.
 * toAdError maps Google load errors to mediation errors. buildAdRequest assembles the AdRequest
 * from request parameters, privacy flags and global targeting. For Core units with a loader, it
 * also creates an AdLoadBridge, stores it on the loader for
 * GoogleResponseMapper.resolveAdapterResponse and attaches it in serialized form.
 */
package com.velvovik.adapters.google

import android.os.Bundle
import android.util.Log

import com.velvovik.adapters.google.core.AdLoadBridge
import com.velvovik.adapters.google.core.CASBridge
import com.velvovik.adapters.google.core.CoreAdLoader
import com.velvovik.adapters.google.core.GoogleResponseMapper
import com.velvovik.adapters.google.wrapper.GoogleAdWrapper
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError

import java.lang.ref.WeakReference

/**
 * When precision is already 1 or a wrapper is given, revenue is known and the impression goes out
 * at once. Otherwise it is posted after GoogleResponseMapper.requestTimeout milliseconds (1000 by
 * default).
 */
fun reportImpression(ad: MediationAd, wrapper: GoogleAdWrapper?) {
    val listener = ad.listener
    if (MediationAdFactory.isDevLogsEnabled
        && listener != null && CAS.settings.debugMode) {
        Log.v("CAS.AI", "${listener.logTag}: (D) Raw Impression")
    }
    if (ad.revenuePrecision == 1 || wrapper != null) {
        applyRevenue(ad, null, wrapper)
        return
    }
    // With no listener and nothing known, no impression is scheduled at all.
    if (ad.listener != null) {
        // The weak reference lets the ad be collected before the task runs; sendDelayedImpression
        // then returns without doing anything.
        val adWeak = WeakReference(ad)
        CASHandler.main(GoogleResponseMapper.requestTimeout) {
            sendDelayedImpression(adWeak)
        }
    }
}

/**
 * Fires onAdImpression without touching the revenue fields, and only if the ad and its listener
 * still exist when the delay ends.
 */
private fun sendDelayedImpression(adWeak: WeakReference<MediationAd>) {
    val ad = adWeak.get() ?: return
    val impressionSender = ad.listener ?: return
    if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) {
        Log.v("CAS.AI", "${impressionSender.logTag}: (D) Auto impression after delay")
    }
    impressionSender.onAdImpression(ad)
}

/**
 * A wrapper takes priority over value; if both are null, only a warning is logged. Every branch,
 * including rejected values, ends by firing the impression.
 */
fun applyRevenue(ad: MediationAd, value: AdValue?, wrapper: GoogleAdWrapper?) {
    if (wrapper != null) {
        val wrappedAd = wrapper.ad
        ad.revenuePrecision = wrappedAd.revenuePrecision
        ad.costPerMille = wrappedAd.costPerMille
        ad.creativeId = wrappedAd.creativeId
    } else if (value != null) {
        // Google precision type to the mediation revenue precision
        val precision = when (value.precisionType) {
            1 -> 3
            3 -> 1
            else -> 0
        }
        // Only USD with a non-zero mapped precision is accepted. For example, valueMicros
        // 2_500_000 gives costPerMille 2500.0, since micros divided by a thousand is the
        // per-impression value times 1000.
        if (value.currencyCode == "USD" && precision != 0) {
            ad.revenuePrecision = precision
            ad.costPerMille = value.valueMicros / 1_000.0
            val listener = ad.listener
            if (MediationAdFactory.isDevLogsEnabled && listener != null && CAS.settings.debugMode) {
                Log.v("CAS.AI", "${listener.logTag}: (D) Refresh revenue ${value.valueMicros}")
            }
        } else {
            // A rejected value leaves the earlier revenue fields unchanged.
            ad.listener?.let {
                Log.w("CAS.AI", "${it.logTag}: Invalid Ad value ${value.currencyCode} precision code $precision")
            }
        }
    } else ad.listener?.let {
        Log.w("CAS.AI", "${it.logTag}: Invalid internal logic: Ad value cannot be null")
    }
    ad.listener?.onAdImpression(ad)
}

/**
 * A cause in the "com.velvovik" domain (as on GoogleResponseMapper.internalError) is
 * checked first by its own code. Any other cause code keeps the outer code and message.
 */
fun LoadAdError.toAdError(): AdError {
    val cause = this.cause
    if (cause != null && cause.domain == "com.velvovik") {
        return when (cause.code) {
            3 -> AdError.NO_FILL
            9 -> AdError.NO_CONNECTION
            else -> AdError(code, message)
        }
    }
    return when (code) {
        AdRequest.ERROR_CODE_NO_FILL,
        AdRequest.ERROR_CODE_MEDIATION_NO_FILL -> AdError.NO_FILL
        AdRequest.ERROR_CODE_NETWORK_ERROR -> AdError.NO_CONNECTION
        // Request configuration problems collapse to code 10, and every unlisted Google code
        // becomes 0, keeping Google's message.
        AdRequest.ERROR_CODE_INVALID_REQUEST,
        AdRequest.ERROR_CODE_APP_ID_MISSING,
        AdRequest.ERROR_CODE_REQUEST_ID_MISMATCH,
        AdRequest.ERROR_CODE_INVALID_AD_STRING ->
            AdError(10, message)
        else -> AdError(0, message)
    }
}

fun buildAdRequest(
    request: MediationAdUnitRequest,
    loader: CoreAdLoader?
): AdRequest {
    val builder = AdRequest.Builder()
    val extras = Bundle(6)
    val adm = request.bidResponse

    // Query type, banner size and ad string extras are added only when there is no loader or a bid
    // response exists.
    if (loader == null || adm != null) {
        request.getStrParameter("query_info_type")?.let { extras.putString("query_info_type", it) }

        if (request.format.isAdView) {
            if (request is MediationBannerAdRequest) {
                // Adaptive is checked before inline, so a size that is both is sent as adaptive.
                when {
                    request.adSize.isAdaptive -> {
                        extras.putInt("adaptive_banner_w", request.adSize.width)
                        extras.putInt("adaptive_banner_h", request.adSize.height)
                    }
                    request.adSize.isInline -> {
                        extras.putInt("inlined_adaptive_banner_w", request.adSize.width)
                        extras.putInt("inlined_adaptive_banner_h", request.adSize.height)
                    }
                }
            }
        }

        // An empty bid response is never set as the ad string.
        adm?.takeIf { it.isNotEmpty() }?.let {
            builder.setAdString(it)
        }
    }

    request.getStrParameter("gad_request_agent")?.let {
        builder.setRequestAgent(it)
    }
    request.getStrParameter("placement_req_id")?.let {
        extras.putString("placement_req_id", it)
    }

    // Only an explicit false adds "npa". A null (unknown) consent leaves it out, and "rdp" follows
    // the same rule.
    if (request.privacy.hasConsent(0) == false) {
        extras.putString("npa", "1")
    }
    if (request.privacy.isOptOutSaleUS == true) {
        extras.putInt("rdp", 1)
    }

    CAS.targetingOptions.keywords?.let { list ->
        for (keyword in list) {
            builder.addKeyword(keyword)
        }
    }

    val contentURL = CAS.targetingOptions.contentUrl
    // An empty URL or one of 512 characters or more is dropped.
    if (contentURL != null && contentURL.length in 1..511) {
        builder.setContentUrl(contentURL)
    }

    // The AdMob extras bundle is attached only when at least one key was written.
    if (!extras.isEmpty) {
        builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
    }

    // Core-labelled units with a loader get a fresh bridge, which resolveAdapterResponse later
    // reads and clears. These requests skip the 15-second HTTP timeout that all others get.
    if (request.unitLabel.startsWith("Core") && loader != null) {
        val size = if (request.format.isAdView) request.forBannerAd().adSize else null
        val bridge = AdLoadBridge(request.format, size)
        loader.bridge = bridge

        val coreExtras = Bundle()
        coreExtras.putSerializable("cas_core", bridge)
        builder.addNetworkExtrasBundle(CASBridge::class.java, coreExtras)
    } else {
        builder.setHttpTimeoutMillis(15000)
    }

    return builder.build()
}
