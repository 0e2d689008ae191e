/*
 * Builds the requests and extras that adapters use: a new request of a format, and the content
 * request into which a winning bid loads its ad.
 */
package com.velvovik.mediation.api

import com.velvovik.internal.content.UnitRequest
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.sdk.AdFormat

object MediationAdFactory {

    var isDevLogsEnabled = false

    fun buildRequest(format: AdFormat): MediationMutableAdUnitRequest = UnitRequest(format)

    /**
     * The content request keeps the format, size, unit id and label of [request], takes the bid's
     * source id and reports to [callback]. Its load is started by the bid, not here.
     */
    fun buildRequest(
        bid: MediationAdBid,
        callback: MediationAdLoadCallback,
        request: MediationAdUnitRequest
    ): MediationAdUnitRequest {
        val content = UnitRequest(request.format, request.unitId, request.unitLabel, callback = callback)
        content.setAdSize(request.forBannerAd().adSize)
        content.setSourceId(bid.sourceId)
        return content
    }

    fun buildExtras(sourceId: Int, label: String, via: String): Map<String, Any> =
        mapOf("sourceId" to sourceId, "label" to label, "via" to via)
}
