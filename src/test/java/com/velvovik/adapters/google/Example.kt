/*
 * The Core bridge round trip, played as the SDK and GMA would: a Google request of a Core unit is
 * built, GMA's part creates CASBridge with that request's extras, and the response is resolved.
 * Run it with: mvn -q test -Dtest=Example
 */
package com.velvovik.adapters.google

import android.os.Bundle
import android.os.Looper
import com.velvovik.adapters.google.core.CASBridge
import com.velvovik.adapters.google.core.CoreAdLoader
import com.velvovik.adapters.google.core.GoogleResponseMapper
import com.velvovik.internal.content.UnitRequest
import com.velvovik.internal.mediation.MediationSource
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.core.MediationSingleAdBase
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdapterResponseInfo
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.mediation.MediationAdCallback
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.network.StandInNetworkAdapter

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        ServiceLocator.context = context
        ServiceLocator.sources[33] = MediationSource(33, "StandIn", StandInNetworkAdapter("standin-core", price = 2.5, fills = true))

        // The SDK's Google network builds its request of a Core unit.
        val request = UnitRequest(AdFormat.INTERSTITIAL, "core-unit", "Core Interstitial")
        val loader = CoreAdLoader()
        val adRequest = buildAdRequest(request, loader)

        // GMA creates CASBridge with the extras of that request and a floor from the server.
        val serverParameters = Bundle().apply { putString("label", "1.75") }
        val extras = adRequest.getNetworkExtrasBundle(CASBridge::class.java)!!
        CASBridge().loadAd(
            MediationAdConfiguration(context, serverParameters, extras),
            object : MediationAdLoadCallback<Any, MediationAdCallback> {
                override fun onSuccess(ad: Any): MediationAdCallback {
                    println("GMA load succeeded with ${ad.javaClass.simpleName}")
                    return object : MediationAdCallback {
                        override fun reportAdImpression() = println("GMA impression")
                    }
                }

                override fun onFailure(error: AdError) = println("GMA load failed: ${error.code} ${error.message}")
            })
        shadowOf(CASHandler.worker.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()

        // GMA answers with CASBridge's response; the Google-side ad is resolved from it.
        val info = ResponseInfo("response-1", CASBridge::class.java.name, AdapterResponseInfo(serverParameters))
        val googleAd = object : MediationSingleAdBase(request.unitId) {}
        val wrapper = GoogleResponseMapper.resolveAdapterResponse(googleAd, loader, info, request)
        println("wrapper: ${wrapper?.javaClass?.simpleName}")
        println("source ${googleAd.sourceId} (${googleAd.sourceName}), price ${googleAd.costPerMille}, " +
                "precision ${googleAd.revenuePrecision}, unit ${googleAd.unitId}")
    }
}
