/*
 * Stand-in for an ad network's adapter (ad services are not rebuilt here). It is made with its
 * placement id, the price it answers and whether it fills, and answers each load later on the
 * SDK's worker thread: no fill, a bid when the request asks for bids only
 * (cas_mediation_bid_only), or an ad. A bid loads its content ad into the content request it is
 * given and keeps the loss it is told of.
 */
package standin.network

import android.view.View
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.api.MediationAdapter
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationSingleAdBase
import com.velvovik.sdk.base.CASHandler

class StandInNetworkAdapter(
    private val placementId: String,
    private val price: Double,
    private val fills: Boolean
) : MediationAdapter() {
    private var loads = 0

    override val adapterVersion = "1.0.0"

    override fun loadAd(request: MediationAdUnitRequest): MediationAdLoader {
        val isBid = request.getStrParameter("cas_mediation_bid_only") == "true"
        val ad = if (isBid) StandInBid() else StandInAd(2)
        CASHandler.post {
            if (fills) request.onAdLoaded(ad) else request.onAdFailedToLoad(AdError.NO_FILL)
        }
        return ad
    }

    open inner class StandInAd(precision: Int) :
        MediationSingleAdBase(placementId), MediationBannerAd {
        init {
            sourceName = "StandIn"
            costPerMille = price
            revenuePrecision = precision
            creativeId = "$placementId#${++loads}"
        }

        override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener) =
            View(request.context)
    }

    inner class StandInBid : StandInAd(1), MediationAdBid {
        var loss: Triple<Int, Double, Int>? = null

        override fun noticeLoss(reason: Int, winnerPrice: Double, winnerNetwork: Int) {
            loss = Triple(reason, winnerPrice, winnerNetwork)
        }

        override fun loadAdContent(request: MediationAdUnitRequest, secondPrice: Double, secondNetwork: Int) {
            val content = StandInAd(1)
            CASHandler.post { request.onAdLoaded(content) }
        }
    }
}
