/*
 * Kinds of ads: a banner makes its view; a single ad is one instance that the network may still be
 * using. MediationSingleAdBase is the base of network ads that are their own loader; it holds the
 * ad's fields, and the ad is in use while it has a listener.
 */
package com.velvovik.mediation.core

import android.view.View
import com.velvovik.mediation.api.MediationAdListener

interface MediationBannerAd : MediationAd {
    fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View
}

interface MediationSingleAd : MediationAd {
    val isInstanceInUse: Boolean
}

abstract class MediationSingleAdBase(override var unitId: String) : MediationSingleAd, MediationAdLoader {
    private var adListener: MediationAdListener? = null
    override val listener: MediationAdListener?
        get() = adListener
    override var sourceId = 32
    override var sourceName: String? = null
    override var creativeId: String? = null
    override var costPerMille = 0.0
    override var revenuePrecision = 0
    override var extras: Map<String, Any>? = null
    var fieldExpired = false
    override val isExpired: Boolean
        get() = fieldExpired
    override val isInstanceInUse: Boolean
        get() = adListener != null

    override fun setListener(listener: MediationAdListener?) {
        adListener = listener
    }

    override fun destroy() {
        adListener = null
    }
}
