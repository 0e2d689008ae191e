/*
 * An error worth reporting beside the unit's own penalty; run() logs it in one line.
 */
package com.velvovik.internal.services

import android.util.Log
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.MediationInfo
import com.velvovik.sdk.AdFormat

class ErrorEvent(
    private val type: Int,
    private val format: AdFormat,
    private val error: AdError,
    private val sourceId: Int,
    private val managerId: String,
    private val unit: MediationInfo
) : Runnable {
    override fun run() {
        Log.w("CAS.AI", "Error event $type: ${format.label} $managerId source $sourceId $unit: $error")
    }
}
