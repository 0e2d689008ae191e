/*
 * A bid: its price is known before its content is loaded into a content request.
 */
package com.velvovik.mediation.core

interface MediationAdBid : MediationAd {
    fun noticeLoss(reason: Int, winnerPrice: Double, winnerNetwork: Int)

    fun loadAdContent(request: MediationAdUnitRequest, secondPrice: Double, secondNetwork: Int)
}
