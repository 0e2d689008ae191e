/*
 * Tracks the load lifecycle of one mediation unit: it receives the adapter's load callbacks, keeps
 * the loaded ad and the last error, and forwards each result to a weakly held ResponseHandler. An
 * integer status drives the decisions. isLoading treats 10 and above as busy, takeAd and releaseAd
 * move it back, and toggleIgnoreMode switches between 16 and 2. Failures go through
 * applyErrorPenalty, which writes request.penaltyUntil. shouldSkipLoad later reads that stamp with
 * status to decide whether a new load is skipped. setHandler must be called before results arrive,
 * or the callbacks only log a warning.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.HandlerHolder
import com.velvovik.internal.ThrowableFormatter
import com.velvovik.internal.content.ContentAdError
import com.velvovik.internal.content.UnitRequest
import com.velvovik.internal.services.ErrorEvent
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.api.MediationInternalEventUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationSingleAd
import com.velvovik.mediation.core.MediationSingleAdBase
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference

internal open class MediationAdUnit(
    val info: UnitData,
    private val request: UnitRequest
) : MediationInternalEventUnit, MediationAdLoadCallback {

    /**
     * The handler is held weakly, so once it is collected logTag shows "Unlinked" and load results
     * are dropped.
     */
    private val holder = HandlerHolder<ResponseHandler>(null)

    final override val logTag: String
        get() = "${holder.ref?.get()?.logTag ?: "Unlinked"} > ${info.identifier}"

    final override var status = 1

    final override val networkInfo: MediationInfo
        get() = info

    var loader: MediationAdLoader? = null
        private set

    var ad: MediationAd? = null
        private set

    final override var error: AdError? = null
        private set

    final override val versionInfo: String?
        get() = info.source.getAdapter(true).adapterVersion

    final override val sourceName: String?
        get() = ad?.sourceName ?: info.source.name

    val sourceId: Int
        get() = ad?.sourceId ?: info.source.sourceId

    final override val costPerMille: Double
        get() = request.cost

    override val revenuePrecision: Int = 2

    /**
     * A null ad makes `ad?.isExpired == false` false, so only a non-expired ad counts as cached,
     * and never while loading.
     */
    override val isAdCached: Boolean
        get() = !isLoading() && ad?.isExpired == false

    /**
     * Leaving status 16 also clears penaltyUntil so the unit can load at once; entering 16 keeps
     * any penalty in place.
     */
    final override fun toggleIgnoreMode() {
        if (status == 16) {
            status = 2
            request.penaltyUntil = 0L
        } else {
            status = 16
        }
    }

    fun setSourceName(value: String?) {
        ad?.sourceName = value
    }

    fun setSourceId(value: Int) {
        ad?.sourceId = value
    }

    fun setCostPerMille(value: Double) {
        request.cost = value
    }

    final override fun onAdLoadBegin(unit: MediationAdUnitRequest, adLoader: MediationAdLoader?) {
        loader = adLoader
        (adLoader as? MediationSingleAdBase)?.apply { fieldExpired = false }
        // With status 10 the pending request job is cancelled and posted again to CASHandler with
        // the load timeout, so two copies are not queued.
        if (status == 10) {
            request.cancelJob()
            CASHandler.post(UnitRequest.LOAD_TIMEOUT_MS, request)
        }
    }

    override fun onAdLoadSuccess(unit: MediationAdUnitRequest, adAdapter: MediationAd) {
        // Passing null clears the error, penaltyUntil and retryDelay, and resets status to 2
        // unless it is 16.
        applyErrorPenalty(null, false)
        // An adapter that reports itself as the ad is not stored, so ad stays null and isAdCached
        // stays false.
        ad = if (adAdapter === this) null
        else adAdapter
        retryDelay = -1
        (holder.ref?.get() ?: run {
            Log.w("CAS.AI", "$logTag: Response Handler not set")
            return
        }).handleResult(this, isSucceed = true)
    }

    final override fun onAdLoadFailure(unit: MediationAdUnitRequest, error: AdError) {
        // Code 8 keeps the current ad. Other codes destroy it first, and releaseAd's reset of
        // status and error runs before the new error is stored.
        if (error.code != 8) {
            releaseAd()
        }
        applyErrorPenalty(error, false)

        (holder.ref?.get() ?: run {
            Log.w("CAS.AI", "$logTag: Response Handler not set")
            return
        }).handleResult(this, false)
    }

    /**
     * A MediationSingleAd stays held with status 11 so shouldSkipLoad can later check whether that
     * instance is still in use. Any other ad is handed off and the unit returns to status 2.
     */
    open fun takeAd(): MediationAd? {
        val result = ad
        if (CAS.settings.debugMode) {
            val name = result?.run {
                if (sourceId == 32) {
                    sourceName
                } else {
                    AdNetwork.getDisplayName(sourceId)
                }
            } ?: "null"
            Log.v("CAS.AI", "$logTag > $name: Prepare Ad to present")
        }
        if (result is MediationSingleAd) {
            status = 11
        } else {
            ad = null
            status = 2
        }
        error = null
        request.pendingAd = null
        return result
    }

    /**
     * ad is cleared before destroy, so a throwing destroy still leaves the unit empty; the
     * exception is logged, not rethrown. Status becomes 2 even from 16.
     */
    open fun releaseAd() {
        ad?.let { destroyingAd ->
            if (CAS.settings.debugMode) {
                val name = destroyingAd.run {
                    if (sourceId == 32) {
                        sourceName
                    } else {
                        AdNetwork.getDisplayName(sourceId)
                    }
                }
                val adType = if (destroyingAd is MediationAdBid) "Bid" else "Ad"
                Log.v("CAS.AI", "$logTag > $name: Destroy $adType")
            }
            ad = null
            try {
                destroyingAd.destroy()
            } catch (error: Throwable) {
                val details = ThrowableFormatter.format(error, StringBuilder(": "))
                Log.e("CAS.AI", "$logTag: On Destroy$details")
            }
        }
        status = 2
        error = null
        request.cancelJob()
    }

    open fun destroy() {
        releaseAd()
    }

    open fun getFloorPenaltySec(): Int {
        // Read from the source config with a default of 30. applyErrorPenalty only reads it when
        // retryDelay is -1, once per run of failures.
        return info.source.getConfig().getIntParameter("floor_penalty_sec", 30)
    }

    fun getRequest(): UnitRequest = request

    /**
     * Returns true when the load should be skipped. In status 11 it skips while the single
     * instance is in use, and otherwise releases it and allows a load. Any other status of 10 or
     * above skips. Below that, it skips while penaltyUntil is still in the future.
     */
    fun shouldSkipLoad(): Boolean {
        if (status == 11) {
            val instance = ad
            if (instance is MediationSingleAd && instance.isInstanceInUse) {
                if (CAS.settings.debugMode) {
                    val name = instance.run {
                        if (sourceId == 32) {
                            sourceName
                        } else {
                            AdNetwork.getDisplayName(sourceId)
                        }
                    }
                    Log.v("CAS.AI", "$logTag > $name: Skipped as Single Ad in use")
                }
                return true
            }
            releaseAd()
        } else {
            if (status >= 10) {
                return true
            }
            val stampPenalty = request.penaltyUntil
            if (stampPenalty != 0L) {
                // For example, penaltyUntil = now + 40000 leaves 40000 ms, so the load is skipped;
                // a stamp of 0 skips this check.
                val restPenalty = stampPenalty - System.currentTimeMillis()
                if (restPenalty > 0) {
                    if (CAS.settings.debugMode) {
                        Log.v("CAS.AI", "$logTag: Skipped with penalty $restPenalty ms")
                    }
                    return true
                }
            }
        }
        return false
    }

    fun isLoading(): Boolean {
        return status >= 10
    }

    fun setHandler(handler: ResponseHandler?) {
        holder.ref = if (handler == null) null else WeakReference(handler)
    }

    // Floor penalty in seconds, grows by a third after each failure up to 500; -1 when not yet read
    private var retryDelay = -1

    // Stores the load error and sets the time until which loading of this unit is skipped
    fun applyErrorPenalty(adError: AdError?, finalResult: Boolean) {
        error = adError
        // Status 16 survives errors, so only toggleIgnoreMode or releaseAd leaves it.
        if (status != 16) {
            status = 2
        }
        if (adError == null) {
            request.penaltyUntil = 0L
            retryDelay = -1
            return
        }
        val timeStamp: Long
        when (adError.code) {
            // Code 1 sets no penalty. Codes 2, 6 and 10 wait 600000 ms. Code 9 waits 10000 ms.
            // Code 8 waits 10000 ms, or 600000 ms when the test mode flag is enabled.
            1 -> timeStamp = 0L

            2,
            6 -> timeStamp = System.currentTimeMillis() + 600000

            8 -> {
                val penalty = if (ServiceLocator.testModeFlag.isEnabled) 600000 else 10000
                timeStamp = System.currentTimeMillis() + penalty
            }

            9 -> timeStamp = System.currentTimeMillis() + 10000

            10 -> {
                // Code 10 also posts an ErrorEvent with the unit's format, source id and manager
                // id.
                CASHandler.post(
                    ErrorEvent(4, request.format, adError, sourceId, request.managerId, info)
                )
                timeStamp = System.currentTimeMillis() + 600000
            }

            else -> {
                // A final result or a ContentAdError gets the flat 600000 ms. Other errors use the
                // growing floor penalty.
                timeStamp = if (finalResult || adError is ContentAdError) {
                    System.currentTimeMillis() + 600000
                } else {
                    if (retryDelay == -1) {
                        retryDelay = getFloorPenaltySec()
                    }
                    val delay = retryDelay
                    // A configured floor penalty of 0 keeps retryDelay at 0, so these errors never
                    // delay loading.
                    if (delay == 0) {
                        0L
                    } else {
                        // The grown value is applied at once. With the default 30, the first
                        // failure waits 40 s, then 53, 70, 93 and so on until capped at 500 s.
                        retryDelay = (delay / 3 + delay).coerceAtMost(500)
                        retryDelay * 1000L + System.currentTimeMillis()
                    }
                }
            }
        }
        request.penaltyUntil = timeStamp
    }

}
