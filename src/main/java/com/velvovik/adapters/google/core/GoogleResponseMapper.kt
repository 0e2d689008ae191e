/*
 * Fills a mediation ad's source, unit, revenue, creative and extras fields from a Google
 * ResponseInfo. resolveAdapterResponse is the entry point. Without a bridge on the loader, it
 * fills fields straight from the request. With a bridge, it consumes the bridge, resolves an
 * adapter id from the mediation adapter class name, then either copies values from a proxied ad
 * taken from the bridge or falls back to the bridge's floor and a credential placement id. The
 * object also holds the shared error and delay values plus small helpers for native options and
 * JSON.
 */
package com.velvovik.adapters.google.core

import android.os.Bundle
import android.util.Log

import com.velvovik.adapters.google.wrapper.GoogleAdWrapper
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.cleversolutions.ads.AdNetwork
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration

import org.json.JSONStringer

object GoogleResponseMapper {

    /**
     * This domain is the one toAdError checks on a cause. Code 0 falls to that mapping's default
     * branch.
     */
    val internalError = AdError(0, "Internal", "com.velvovik")
    /**
     * Mutable global delay in milliseconds, read by reportImpression before it sends an automatic
     * impression.
     */
    var requestTimeout = 1000

    fun applyNativeOptions(
        request: MediationMutableAdUnitRequest,
        config: MediationNativeAdConfiguration
    ) {
        // The AdChoices placement is always copied. Mute is copied only when video options exist;
        // otherwise the request keeps its prior value.
        val nativeAdOptions = config.nativeAdOptions
        request.adChoicesPlacement = nativeAdOptions.adChoicesPlacement

        val videoOptions = nativeAdOptions.videoOptions
        if (videoOptions != null) {
            request.isVideoMuted = videoOptions.startMuted
        }
    }

    // Credential key that holds the placement id of each source network
    private fun getPlacementId(info: ResponseInfo, sourceId: Int): String {
        // Returns the string "null", not null, when adapter info, a matching source id or the key
        // is missing. Source 9 tries "placement_id" before "pubid".
        val adapterInfo = info.loadedAdapterResponseInfo ?: return "null"
        val placementId = when (sourceId) {
            1 -> adapterInfo.credentials.getString("placementID")
            3 -> adapterInfo.credentials.getString("adLocation")
            4 -> adapterInfo.credentials.getString("zoneId")
            5 -> adapterInfo.credentials.getString("zone_id")
            9 -> adapterInfo.credentials.getString("placement_id")
                ?: adapterInfo.credentials.getString("pubid")
            10, 24 -> adapterInfo.credentials.getString("placementid")
            11 -> adapterInfo.credentials.getString("spotId")
            14 -> adapterInfo.credentials.getString("instanceId")
            23 -> adapterInfo.credentials.getString("ad_unit_id")
            else -> null
        }
        return placementId ?: "null"
    }

    private fun getAdapterId(info: ResponseInfo): Int {
        // Returns 0 with no class name and 33 for CASBridge itself. A simplified name of "Fyber"
        // returns 11. Anything else goes through AdNetwork lookup, and a result of 32 is logged.
        // Any throwable also yields 32.
        return try {
            val name = info.mediationAdapterClassName ?: return 0
            if (name == CASBridge::class.java.name) 33
            else simplifyClassName(name).let { simpleName ->
                if (simpleName == "Fyber") return 11
                else {
                    val resultId = AdNetwork.getAdapterId(simpleName)
                    if (resultId == 32) {
                        Log.e("CAS.AI_C", "Loaded ad with no match name: $name")
                    }
                    resultId
                }
            }
        } catch (e: Throwable) {
            32
        }
    }

    /**
     * Example: "a.b.XyzMediationAdapter" becomes "XyzMediation", then "Xyz". Because the order is
     * fixed, "XyzAdapterMediation" ends as "XyzAdapter".
     */
    fun simplifyClassName(className: String): String {
        return className.substringAfterLast('.')
            .removeSuffix("Adapter")
            .removeSuffix("Mediation")
    }

    /**
     * A non-null result is the wrapper that applyRevenue and reportImpression copy revenue from.
     */
    fun resolveAdapterResponse(
        ad: MediationAd,
        loader: CoreAdLoader,
        info: ResponseInfo,
        request: MediationAdUnitRequest
    ): GoogleAdWrapper? {
        // Without a bridge, unit ids starting with '/' get source 30 and all others 0. Precision
        // is 1 when a bid response exists, which makes reportImpression fire immediately, and 2
        // otherwise.
        val bridge = loader.bridge ?: run {
            ad.creativeId = info.responseId
            ad.sourceId = if (request.unitId.startsWith('/')) {
                30
            } else {
                0
            }
            ad.unitId = request.unitId
            ad.revenuePrecision = if (request.bidResponse == null) {
                2
            } else {
                1
            }
            return null
        }

        recordRequest(info, request)
        // Each bridge serves one response. A later response on this loader without a new
        // buildAdRequest takes the no-bridge branch.
        loader.bridge = null

        // Set first because takeLoadedAd receives it; the proxy's value then replaces it.
        ad.sourceId = getAdapterId(info)
        val proxyAd = bridge.takeLoadedAd(info, ad.sourceId)
        return if (proxyAd != null) {
            val proxyValues = proxyAd.ad
            ad.sourceId = proxyValues.sourceId
            // The source name is copied only for source 32.
            if (ad.sourceId == 32) {
                ad.sourceName = proxyValues.sourceName
            }

            ad.costPerMille = proxyValues.costPerMille
            ad.revenuePrecision = proxyValues.revenuePrecision
            ad.unitId = proxyValues.unitId
            ad.creativeId = proxyValues.creativeId
            ad.extras = proxyValues.extras

            if (MediationAdFactory.isDevLogsEnabled) {
                info.loadedAdapterResponseInfo?.let {
                    val floorString = it.credentials?.getString("label")
                    if (floorString != null) {
                        // A non-numeric "label" skips the floor check.
                        val floor = floorString.toDoubleOrNull() ?: return@let
                        if (ad.costPerMille < floor) {
                            Log.e(
                                "CAS.AI_C", "Invalid Mediation logic. Ad loaded price "
                                        + ad.costPerMille + " bellow the floor " + floor
                            )
                        }
                    }
                }
            }
            proxyAd
        } else {
            // Without a proxied ad, the price is the bridge's adjusted floor at precision 3.
            // Unknown source 0 keeps the request unit id and response id. Known sources use the
            // credential placement id, which may be "null".
            ad.costPerMille = bridge.getAdjustedFloor()
            ad.revenuePrecision = 3
            val isUnknown = ad.sourceId == 0
            if (isUnknown) {
                ad.unitId = request.unitId
                ad.creativeId = info.responseId
            } else {
                ad.unitId = getPlacementId(info, ad.sourceId)
            }

            // Existing extras are kept. New extras are labelled with the request's unitLabel for
            // source 0, or "Lost" otherwise.
            if (ad.extras == null) {
                ad.extras = MediationAdFactory.buildExtras(
                    ad.sourceId,
                    if (isUnknown) request.unitLabel else "Lost",
                    "gad"
                )
            }

            null
        }
    }

    private fun recordRequest(info: ResponseInfo, request: MediationAdUnitRequest) {
        if (MediationAdFactory.isDevLogsEnabled)
            Log.d("CAS.AI_C", "(D) ${request.unitId} response ${info.responseId} from ${info.mediationAdapterClassName}")
    }

    fun bundleToJson(bundle: Bundle): String {
        // Writes one flat object in keySet order; an empty bundle yields "{}".
        return JSONStringer().`object`().apply {
            for (name in bundle.keySet()) {
                key(name).value(bundle[name])
            }
        }.endObject().toString()
    }
}
