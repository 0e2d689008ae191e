package com.velvovik.adapters.google.core

import android.os.Bundle
import android.view.View
import com.google.android.gms.ads.NativeAdOptions
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.velvovik.GmaCallback
import com.velvovik.Network
import com.velvovik.adapters.google.buildAdRequest
import com.velvovik.adapters.google.wrapper.GoogleAdWrapper
import com.velvovik.adapters.google.wrapper.GoogleNativeAdWrapper
import com.velvovik.internal.content.UnitRequest
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.runPosted
import com.velvovik.serverParameters
import com.velvovik.setUpSdk
import com.velvovik.sdk.AdFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.network.StandInNetworkAdapter

@RunWith(RobolectricTestRunner::class)
class AdLoadBridgeTest {
    private val loader = CoreAdLoader()
    private val gma = GmaCallback()

    @Before
    fun setUp() = setUpSdk()

    /** Builds the Google request of a Core unit, then lets GMA load CASBridge with its extras. */
    private fun loadThroughGma(format: AdFormat, server: Bundle, native: NativeAdOptions? = null): MediationAdConfiguration {
        val request = UnitRequest(format, "unit-1", "Core")
        val extras = buildAdRequest(request, loader).getNetworkExtrasBundle(CASBridge::class.java)!!
        val config = if (native == null) MediationAdConfiguration(ServiceLocator.context, server, extras)
        else MediationNativeAdConfiguration(ServiceLocator.context, server, extras, native)
        CASBridge().loadAd(config, gma)
        runPosted()
        return config
    }

    @Test
    fun coreLoadDeliversTheAdAndItsImpressionsToGma() {
        Network(33, 2.0, fills = true)
        loadThroughGma(AdFormat.INTERSTITIAL, serverParameters("1,5"))

        val wrapper = gma.loaded as GoogleAdWrapper
        assertEquals(2.0, wrapper.ad.costPerMille, 0.0)
        wrapper.ad.listener!!.onAdImpression(wrapper.ad)
        assertEquals(1, gma.impressions)
        assertSame(wrapper, loader.bridge!!.takeLoadedAd(null, 0))
    }

    @Test
    fun bannerGetsAVisibleViewAndNativeArrivesWrapped() {
        Network(33, 2.0, fills = true)
        loadThroughGma(AdFormat.BANNER, serverParameters("1"))
        assertEquals(View.VISIBLE, (gma.loaded as GoogleAdWrapper).view!!.visibility)

        loadThroughGma(AdFormat.NATIVE, serverParameters("1"), NativeAdOptions(2, null))
        assertTrue(gma.loaded is GoogleNativeAdWrapper)
    }

    @Test
    fun failuresReachGmaInTheSdkDomain() {
        CASBridge().loadAd(MediationAdConfiguration(ServiceLocator.context, serverParameters("1"), Bundle()), gma)
        assertSame(GoogleResponseMapper.internalError, gma.error)

        loadThroughGma(AdFormat.INTERSTITIAL, serverParameters("abc"))
        assertEquals(10, gma.error!!.code)

        loadThroughGma(AdFormat.INTERSTITIAL, serverParameters("1"))
        assertEquals("No source registered for id 33", gma.error!!.message)

        Network(33, 2.0, fills = false)
        val config = loadThroughGma(AdFormat.INTERSTITIAL, serverParameters("1"))
        val noFill = gma.error!!
        assertEquals(3 to "com.velvovik", noFill.code to noFill.domain)
        gma.error = null
        CASBridge().loadAd(config, gma)
        assertSame(noFill, gma.error)
    }

    @Test
    fun bidLoadsItsContentAndStaysWhenBelowTheFloor() {
        val network = Network(33, 2.0, fills = true)
        loadThroughGma(AdFormat.INTERSTITIAL, serverParameters("1", """{"with_waterfall":0}"""))
        assertTrue(network.loaders.last() is MediationAdBid)
        assertTrue((gma.loaded as GoogleAdWrapper).ad !is MediationAdBid)

        gma.loaded = null
        loadThroughGma(AdFormat.INTERSTITIAL, serverParameters("3", """{"with_waterfall":0}"""))
        assertSame(GoogleResponseMapper.internalError, gma.error)
        assertNull(gma.loaded)
        assertNull(loader.bridge!!.takeLoadedAd(null, 0))
        assertEquals(Triple(102, 0.0, 33), (network.loaders.last() as StandInNetworkAdapter.StandInBid).loss)
    }
}
