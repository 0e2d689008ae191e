/*
 * A loaded ad: where it comes from, what it earns, and the listener of its events.
 */
package com.velvovik.mediation.core

import com.velvovik.mediation.api.MediationAdListener

interface MediationAd {
    val listener: MediationAdListener?
    var sourceId: Int
    var sourceName: String?
    var unitId: String
    var creativeId: String?
    var costPerMille: Double
    var revenuePrecision: Int
    var extras: Map<String, Any>?
    val isExpired: Boolean

    fun setListener(listener: MediationAdListener?)

    fun destroy()
}
