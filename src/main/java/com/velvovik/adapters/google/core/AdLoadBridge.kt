/*
 * Adapts a Google Mobile Ads mediation load into a CAS mediation load and reports the result back
 * to Google. loadAd reads a price floor from the server parameters, builds a CAS request and
 * starts it with this bridge as its callback. onAdLoadSuccess and onAdLoadFailure then complete
 * the stored Google callback. A winning bid is first loaded as content, and that content ad
 * returns through onAdLoadSuccess before applyLoadedAd wraps and delivers it on the main thread.
 * All mutable fields are shared across these entry points under one ReentrantLock, and
 * takeLoadedAd later either returns the delivered wrapper or discards an undelivered ad.
 */
package com.velvovik.adapters.google.core

import android.util.Log
import android.view.View
import com.velvovik.adapters.google.wrapper.GoogleAdWrapper
import com.velvovik.adapters.google.wrapper.GoogleNativeAdWrapper
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.mediation.MediationAdCallback
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import org.json.JSONObject
import java.io.Serializable
import java.util.concurrent.locks.ReentrantLock

class AdLoadBridge(
    private val adFormat: AdFormat,
    private var adSize: AdSize?
) : MediationAdLoadCallback, Serializable {

    override val logTag: String
        get() = adFormat.label + " > Bridge"

    /**
     * Google's completion callback for the current load, cleared on each completion path so a
     * Google request is not answered twice.
     */
    private var loadCallback: com.google.android.gms.ads.mediation.MediationAdLoadCallback<Any, MediationAdCallback>? = null
    /**
     * Minimum CPM parsed from the "label" server parameter; ads priced below it are rejected.
     */
    private var floor: Double? = null
    /**
     * Non-null while a CAS load is in flight or a loaded ad waits for a callback, so loadAd
     * reattaches instead of starting another load.
     */
    private var adUnitRequest: MediationAdUnitRequest? = null
    private var adLoader: MediationAdLoader? = null

    /**
     * Once onAdLoadFailure sets this, every later loadAd fails with it and starts no new load.
     */
    private var loadError: AdError? = null
    /**
     * An ad received from CAS but not yet wrapped and delivered, which takeLoadedAd disposes of.
     */
    private var loadedAd: MediationAd? = null
    /**
     * Once set, loadAd refuses to load and takeLoadedAd returns this wrapper, so repeated calls
     * get the same one.
     */
    private var adWrapper: GoogleAdWrapper? = null
    /**
     * Guards the fields above, and each path releases it before calling Google callbacks or ad
     * methods.
     */
    private val lock = ReentrantLock()

    /**
     * With no wrapper and no pending ad this returns null. A pending ad is removed, then reported
     * as a lost bid or destroyed, and null is returned.
     */
    fun takeLoadedAd(responseInfo: ResponseInfo?, reason: Int): GoogleAdWrapper? {
        lock.lock()

        adWrapper?.let {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled)
                Log.i("CAS.AI_C", "(D) Core adapter applied ad to GAD")
            return it
        }

        val ad = loadedAd
        if (ad == null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled)
                Log.d("CAS.AI_C", "(D) Core adapter no fill")
            return null
        }
        adWrapper = null
        loadedAd = null
        if (ad is MediationAdBid) {
            lock.unlock()
            try {
                // Without response info the loss carries a zero price. Otherwise it carries the
                // stored floor, or 0.0 if none, together with the caller's reason.
                if (responseInfo == null) {
                    ad.noticeLoss(102, 0.0, 33)
                } else {
                    val cpm = floor ?: 0.0
                    ad.noticeLoss(102, cpm, reason)
                }
            } catch (e: Throwable) {
                Log.println(Log.ERROR, "CAS.AI", "$logTag: Notice loss: ${Log.getStackTraceString(e)}")
            }
        } else {
            lock.unlock()
            try {
                // Non-bid ads get no loss notice, so they are destroyed, and a failure is only
                // logged.
                ad.destroy()
            } catch (e: Throwable) {
                Log.w("CAS.AI_C", "Destroy ad failed", e)
            }
        }

        if (MediationAdFactory.isDevLogsEnabled)
            Log.d("CAS.AI_C", "(D) Core adapter loss in GAD")
        return null
    }

    /**
     * Both decimal marks work, so "1.5" parses directly and "1,5" parses as 1.5 after the replace.
     * Null input, or text that fails both attempts, gives null.
     */
    private fun parseFloor(text: String?): Double? {
        if (text != null) {
            try {
                return text.toDouble()
            } catch (e: Throwable) {
                try {
                    return text.replace(',', '.').toDouble()
                } catch (ignored: Throwable) {
                }
            }
        }
        return null
    }

    /**
     * The floor is lowered by 0.5 with a floor of 0.01, so 1.2 gives 0.7 and 0.3 gives 0.01 rather
     * than -0.2. With no floor parsed, it returns 0.0.
     */
    fun getAdjustedFloor(): Double {
        return floor?.let { maxOf(it - 0.5, 0.01) } ?: 0.0
    }

    /**
     * The early exits run in order: an already applied ad, then a stored load error, then an
     * unparsable floor, and each fails the callback at once.
     */
    fun loadAd(
        adConfiguration: MediationAdConfiguration,
        onCompletionListener: com.google.android.gms.ads.mediation.MediationAdLoadCallback<Any, MediationAdCallback>
    ) {
        lock.lock()
        if (adWrapper != null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode)
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: (D) Skip load with ad already applied in bridge")
            onCompletionListener.onFailure(GoogleResponseMapper.internalError)
            return
        }
        // Dropping the earlier callback means an abandoned Google request is never answered by
        // this load.
        loadCallback = null
        loadError?.let {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode)
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: (D) Skip load with error")
            onCompletionListener.onFailure(it)
            return
        }

        val floorText = adConfiguration.serverParameters.getString("label")
        val floor = parseFloor(floorText)
        if (floor == null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode)
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: (D) Skip load with invalid floor: $floorText")
            onCompletionListener.onFailure(AdError(10, "Invalid floor: $floorText", "com.velvovik"))
            return
        }
        this.floor = floor
        loadCallback = onCompletionListener
        // When a CAS load already exists, the new callback takes it over. A waiting ad is replayed
        // through onAdLoadSuccess at once; otherwise the callback waits for the in-flight result.
        adUnitRequest?.let {
            val ad = loadedAd
            lock.unlock()
            if (ad != null)
                onAdLoadSuccess(it, ad)
            return
        }

        // A failure to build the request is reported as an internal error and starts no load.
        val adRequest = try {
            MediationAdFactory.buildRequest(adFormat)
        } catch (e: Throwable) {
            lock.unlock()
            loadCallback?.onFailure(GoogleResponseMapper.internalError)
            return
        }
        adUnitRequest = adRequest
        lock.unlock()

        if (MediationAdFactory.isDevLogsEnabled)
            Log.v("CAS.AI_C", "(D) Load interstitial: ${GoogleResponseMapper.bundleToJson(adConfiguration.serverParameters)}")
        // Overwrite SDK parameters
        try {
            // A "parameter" JSON whose with_waterfall is anything but 1 makes the request bid
            // only, and a missing key counts as 1. Malformed JSON is logged and the load
            // continues.
            adConfiguration.serverParameters.getString("parameter")?.let {
                val json = JSONObject(it)
                if (json.optInt("with_waterfall", 1) != 1)
                    adRequest.setParameter("cas_mediation_bid_only", true)
            }
        } catch (e: Throwable) {
            Log.e("CAS.AI_C", "Parse parameters failed", e)
        }
        adSize?.let { adRequest.setAdSize(it) }
        if (adConfiguration is MediationNativeAdConfiguration)
            GoogleResponseMapper.applyNativeOptions(adRequest, adConfiguration)
        adRequest.setSourceId(33)
        // Results come back to this bridge through onAdLoadBegin, onAdLoadFailure and
        // onAdLoadSuccess.
        adRequest.initAndLoadAd(this)
    }

    override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?) {
        // The loader is kept only while loading, and both completion callbacks clear it.
        adLoader = loader
    }

    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: com.cleversolutions.ads.AdError) {
        val clevError = AdError(error.code, error.message, "com.velvovik")
        lock.lock()
        // Clearing adUnitRequest keeps later loadAd calls from reattaching to this dead load, and
        // the stored error makes them fail fast.
        loadError = clevError
        adUnitRequest = null
        adLoader = null
        val callback = loadCallback
        loadCallback = null
        lock.unlock()
        callback?.onFailure(clevError)
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        lock.lock()
        adLoader = null
        loadedAd = ad
        val callback = loadCallback
        // With no Google callback yet, the ad stays in loadedAd with adUnitRequest set, so the
        // next loadAd replays it here.
        if (callback == null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled)
                Log.println(Log.WARN, "CAS.AI", "$logTag: (D) Ad loaded but load callback is null")
            return
        }

        val floor = floor
        if (floor == null) {
            loadCallback = null
            lock.unlock()
            callback.onFailure(GoogleResponseMapper.internalError)
            return
        }

        // For example, a floor of 1.5 and a costPerMille of 1.2 fails with an internal error. The
        // ad stays in loadedAd so takeLoadedAd can still report it or destroy it.
        if (ad.costPerMille < floor) {
            loadCallback = null
            lock.unlock()

            if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode)
                Log.println(Log.VERBOSE, "CAS.AI", "$logTag: (D) Skip load ad bellow floor: $floor")
            callback.onFailure(GoogleResponseMapper.internalError)
            return
        }

        // A winning bid is not delivered itself; its content is loaded through a new request built
        // with this bridge. loadCallback is kept, so the content result completes the same Google
        // request.
        if (ad is MediationAdBid) {
            loadedAd = null
            if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode)
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: (D) Select loaded bid and try load ad content")
            val contentRequest = try {
                MediationAdFactory.buildRequest(ad, this, request)
            } catch (e: Throwable) {
                adUnitRequest = null
                loadCallback = null
                lock.unlock()
                callback.onFailure(GoogleResponseMapper.internalError)
                return
            }
            adUnitRequest = contentRequest
            lock.unlock()

            try {
                ad.loadAdContent(contentRequest, 0.001, 0)
            } catch (e: Throwable) {
                Log.println(Log.ERROR, "CAS.AI", "$logTag: Load ad content failed: ${Log.getStackTraceString(e)}")
                lock.lock()
                // A newer loadAd may have taken the load over; its callback is the one answered.
                val current = loadCallback
                adUnitRequest = null
                loadCallback = null
                lock.unlock()
                current?.onFailure(GoogleResponseMapper.internalError)
            }
            return
        }

        // Ad events are routed through the wrapper, and all load state except adWrapper is
        // cleared.
        val adWrapper = GoogleAdWrapper(adFormat, ad)
        ad.setListener(adWrapper)
        this.adWrapper = adWrapper
        loadCallback = null
        loadedAd = null
        adUnitRequest = null
        lock.unlock()
        // Delivery is posted to the main thread because it may create a banner view.
        CASHandler.main { applyLoadedAd(request, adWrapper, callback) }
    }

    /**
     * The wrapper is handed to Google in the form its format needs, and the MediationAdCallback
     * that Google returns is stored on the wrapper.
     */
    private fun applyLoadedAd(
        request: MediationAdUnitRequest,
        adWrapper: GoogleAdWrapper,
        callback: com.google.android.gms.ads.mediation.MediationAdLoadCallback<Any, MediationAdCallback>
    ) {
        if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode)
            Log.println(Log.DEBUG, "CAS.AI", "$logTag: (D) Loaded ad content ${AdNetwork.getDisplayName(adWrapper.ad.sourceId)}")

        try {
            val adCallback = when {
                // Banner-type formats need their view created, and forced visible, before
                // onSuccess.
                request.format.isAdView -> {
                    val view = (adWrapper.ad as MediationBannerAd).createView(request.forBannerAd(), adWrapper)
                    if (view.visibility != View.VISIBLE)
                        view.visibility = View.VISIBLE
                    adWrapper.view = view
                    callback.onSuccess(adWrapper)
                }
                // Native ads are delivered inside a GoogleNativeAdWrapper around the same wrapper.
                request.format == AdFormat.NATIVE -> {
                    val nativeAdWrapper = GoogleNativeAdWrapper(request.context, adWrapper)
                    callback.onSuccess(nativeAdWrapper)
                }
                else -> {
                    callback.onSuccess(adWrapper)
                }
            }
            // A null callback from Google throws here and is handled by the catch like any other
            // delivery failure.
            adWrapper.adCallback = adCallback!!
        } catch (e: Throwable) {
            // On failure, the ad is labeled by its source name or its network display name, Google
            // receives an internal error and the ad is destroyed, so the bridge no longer holds it.
            lock.lock()
            this.adWrapper = null
            lock.unlock()
            val ad = adWrapper.ad
            val adLabel = if (ad == null) "null" else
                if (ad.sourceId == 32) ad.sourceName
                else AdNetwork.getDisplayName(ad.sourceId)
            Log.println(Log.ERROR, "CAS.AI", "$logTag > $adLabel: Create ad wrapper failed: ${Log.getStackTraceString(e)}")
            callback.onFailure(GoogleResponseMapper.internalError)
            adWrapper.ad.destroy()
        }
    }
}
