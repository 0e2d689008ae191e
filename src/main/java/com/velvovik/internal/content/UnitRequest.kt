/*
 * The request of one unit. initAndLoadAd asks the adapter of the source registered for the
 * request's source id to load, and posts the request itself as the load-timeout job: run() fails
 * the load when no result came within LOAD_TIMEOUT_MS. The network's result cancels the job and
 * goes to the callback. A request made with its callback is the content request of a bid: its
 * failures are reported as ContentAdError.
 */
package com.velvovik.internal.content

import android.content.Context
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler

class UnitRequest(
    override val format: AdFormat,
    override val unitId: String = "",
    override val unitLabel: String = "",
    val managerId: String = "",
    private var callback: MediationAdLoadCallback? = null
) : MediationMutableAdUnitRequest, MediationBannerAdRequest, Runnable {

    private val isContent = callback != null
    private val parameters = HashMap<String, Any>()
    private var size = AdSize(320, 50)
    private var sourceId = 0

    var cost = 0.0
    var penaltyUntil = 0L
    var pendingAd: MediationAd? = null
    override var bidResponse: String? = null
    override var adChoicesPlacement = 1
    override var isVideoMuted = true

    override val adSize: AdSize
        get() = size

    override val context: Context
        get() = ServiceLocator.context

    override fun getStrParameter(name: String): String? = parameters[name]?.toString()

    override fun setParameter(name: String, value: Any) {
        parameters[name] = value
    }

    override fun setAdSize(size: AdSize) {
        this.size = size
    }

    override fun setSourceId(id: Int) {
        sourceId = id
    }

    override fun forBannerAd(): MediationBannerAdRequest = this

    override fun initAndLoadAd(callback: MediationAdLoadCallback) {
        this.callback = callback
        val source = ServiceLocator.sources[sourceId]
        if (source == null) {
            callback.onAdLoadFailure(this, AdError(10, "No source registered for id $sourceId"))
            return
        }
        val loader = source.getAdapter(true).loadAd(this)
        CASHandler.post(LOAD_TIMEOUT_MS, this)
        callback.onAdLoadBegin(this, loader)
    }

    fun cancelJob() {
        CASHandler.cancel(this)
    }

    override fun onAdLoaded(ad: MediationAd) {
        cancelJob()
        callback?.onAdLoadSuccess(this, ad)
    }

    override fun onAdFailedToLoad(error: AdError) {
        cancelJob()
        callback?.onAdLoadFailure(this, if (isContent) ContentAdError(error) else error)
    }

    override fun run() {
        onAdFailedToLoad(AdError(4, "Load timeout"))
    }

    companion object {
        const val LOAD_TIMEOUT_MS = 10000
    }
}
