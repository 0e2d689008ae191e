/*
 * What the tests share: the SDK set up as the library expects it, stand-in networks registered as
 * sources, the loopers run, and recorders of what GMA and listeners receive.
 */
package com.velvovik

import android.os.Bundle
import android.os.Looper
import com.cleversolutions.ads.android.CAS
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.NativeAdOptions
import com.google.android.gms.ads.mediation.MediationAdCallback
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.velvovik.adapters.google.buildAdRequest
import com.velvovik.adapters.google.core.CASBridge
import com.velvovik.adapters.google.core.CoreAdLoader
import com.velvovik.internal.content.UnitRequest
import com.velvovik.internal.mediation.MediationSource
import com.velvovik.internal.mediation.SourceConfig
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.api.MediationAdapter
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.base.CASHandler
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.network.StandInNetworkAdapter

/**
 * Resets the singletons that outlive each test. Sources are cleared so that a Network registered
 * earlier cannot answer. Consent and the US opt-out go back to null, so no privacy extras are
 * built unless a test sets them.
 */
fun setUpSdk() {
    // ServiceLocator.context is lateinit, so a request that reads its context before this line
    // throws.
    ServiceLocator.context = RuntimeEnvironment.getApplication()
    ServiceLocator.sources.clear()
    ServiceLocator.testModeFlag.isEnabled = false
    MediationAdFactory.isDevLogsEnabled = true
    CAS.settings.debugMode = true
    CAS.settings.userConsent = null
    CAS.settings.optOutSaleUS = null
    CAS.targetingOptions.contentUrl = null
}

/** Runs what the worker thread and then the main thread have been given. */
fun runPosted() {
    // Each idle() runs only the tasks due now on that looper, so the 10 s load-timeout job of
    // UnitRequest stays queued. A task the main thread posts to the worker waits for the next
    // call.
    shadowOf(CASHandler.worker.looper).idle()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Registers a stand-in network (or, with fills null, one that never answers) and keeps its loaders. */
class Network(sourceId: Int, price: Double, private val fills: Boolean?, config: Map<String, String> = emptyMap()) :
    MediationAdapter() {
    private val network = StandInNetworkAdapter("standin", price, fills ?: false)
    val loaders = ArrayList<MediationAdLoader>()
    val source = MediationSource(sourceId, "StandIn", this, SourceConfig(config))
    override val adapterVersion = "test"

    init {
        // Registering in init replaces any source with the same id.
        ServiceLocator.sources[sourceId] = source
    }

    /**
     * With fills null the loader is an empty object and nothing calls the request back, so only
     * the UnitRequest timeout ends the load. Either way, each loader is kept in loaders.
     */
    override fun loadAd(request: MediationAdUnitRequest): MediationAdLoader =
        (if (fills == null) object : MediationAdLoader {} else network.loadAd(request)).also { loaders.add(it) }
}

class GmaCallback : MediationAdLoadCallback<Any, MediationAdCallback>, MediationAdCallback {
    var loaded: Any? = null
    var error: AdError? = null
    var impressions = 0

    /**
     * Returning itself makes this recorder the ad callback too, so impressions reported for the
     * loaded ad are counted in impressions.
     */
    override fun onSuccess(ad: Any): MediationAdCallback {
        loaded = ad
        return this
    }

    override fun onFailure(error: AdError) {
        this.error = error
    }

    override fun reportAdImpression() {
        impressions++
    }
}

class Impressions : MediationAdListener {
    var count = 0
    override val logTag = "Test"

    override fun onAdImpression(ad: MediationAd) {
        count++
    }
}

/**
 * The floor goes under label as text, as GMA's server parameters carry it. The parameter entry is
 * put only when given, so tests can leave it absent.
 */
fun serverParameters(floor: String, parameter: String? = null) = Bundle().apply {
    putString("label", floor)
    parameter?.let { putString("parameter", it) }
}

/** Builds the Google request of a Core unit, then lets GMA load CASBridge with its extras. */
fun loadThroughGma(request: UnitRequest, loader: CoreAdLoader, server: Bundle, native: NativeAdOptions? = null): GmaCallback {
    // The !! fails at once when buildAdRequest added no CASBridge extras.
    val extras = buildAdRequest(request, loader).getNetworkExtrasBundle(CASBridge::class.java)!!
    val config = if (native == null) MediationAdConfiguration(ServiceLocator.context, server, extras)
    else MediationNativeAdConfiguration(ServiceLocator.context, server, extras, native)
    return GmaCallback().also {
        CASBridge().loadAd(config, it)
        // Runs what loadAd posted before the caller reads the recorder.
        runPosted()
    }
}
