/*
 * The state of one mediation unit as the SDK's managers read it.
 */
package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.MediationInfo

interface MediationInternalEventUnit {
    val logTag: String
    var status: Int
    val networkInfo: MediationInfo
    val error: AdError?
    val versionInfo: String?
    val sourceName: String?
    val costPerMille: Double
    val revenuePrecision: Int
    val isAdCached: Boolean

    fun toggleIgnoreMode()
}
