/*
 * Robolectric tests that drive CoreAdLoader through the GMA load path with loadThroughGma and
 * check what GMA receives: the wrapped ad, its impressions and its errors. Each test first creates
 * a Network for the ids it needs. After a load, loader.bridge holds the state that the test reads
 * back.
 */
package com.velvovik.adapters.google.core

import android.os.Bundle
import android.view.View
import com.google.android.gms.ads.NativeAdOptions
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.velvovik.GmaCallback
import com.velvovik.Network
import com.velvovik.adapters.google.wrapper.GoogleAdWrapper
import com.velvovik.adapters.google.wrapper.GoogleNativeAdWrapper
import com.velvovik.internal.content.UnitRequest
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.loadThroughGma
import com.velvovik.mediation.core.MediationAdBid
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
    /**
     * JUnit makes a new test-class instance for each test method, so this loader and its bridge
     * start fresh in every test.
     */
    private val loader = CoreAdLoader()

    @Before
    fun setUp() = setUpSdk()

    /**
     * Native options are passed only for native loads. The result exposes loaded, error and
     * impressions for the assertions.
     */
    private fun load(format: AdFormat, server: Bundle, native: NativeAdOptions? = null) =
        loadThroughGma(UnitRequest(format, "unit-1", "Core"), loader, server, native)

    @Test
    fun coreLoadDeliversTheAdAndItsImpressionsToGma() {
        Network(33, 2.0, fills = true)
        val gma = load(AdFormat.INTERSTITIAL, serverParameters("1,5"))

        val wrapper = gma.loaded as GoogleAdWrapper
        assertEquals(2.0, wrapper.ad.costPerMille, 0.0)
        // Firing the ad's own impression callback must reach GMA as exactly one reported
        // impression.
        wrapper.ad.listener!!.onAdImpression(wrapper.ad)
        assertEquals(1, gma.impressions)
        // The bridge hands back the very wrapper that GMA received.
        assertSame(wrapper, loader.bridge!!.takeLoadedAd(null, 0))
    }

    @Test
    fun bannerGetsAVisibleViewAndNativeArrivesWrapped() {
        Network(33, 2.0, fills = true)
        val banner = load(AdFormat.BANNER, serverParameters("1"))
        assertEquals(View.VISIBLE, (banner.loaded as GoogleAdWrapper).view!!.visibility)

        // NativeAdOptions(2, null) means AdChoices placement 2 and no video options.
        val native = load(AdFormat.NATIVE, serverParameters("1"), NativeAdOptions(2, null))
        assertTrue(native.loaded is GoogleNativeAdWrapper)
    }

    @Test
    fun failuresReachGmaInTheSdkDomain() {
        val gma = GmaCallback()
        // A bare CASBridge loaded directly, not through the loader, is expected to fail with
        // GoogleResponseMapper.internalError.
        CASBridge().loadAd(MediationAdConfiguration(ServiceLocator.context, serverParameters("1"), Bundle()), gma)
        assertSame(GoogleResponseMapper.internalError, gma.error)

        // A floor that does not parse as a number is expected to give code 10.
        assertEquals(10, load(AdFormat.INTERSTITIAL, serverParameters("abc")).error!!.code)
        // No Network exists yet at this point, so the message names the missing id 33.
        assertEquals("No source registered for id 33", load(AdFormat.INTERSTITIAL, serverParameters("1")).error!!.message)

        Network(33, 2.0, fills = false)
        val noFill = load(AdFormat.INTERSTITIAL, serverParameters("1")).error!!
        // A no-fill reaches GMA as code 3 in the com.velvovik domain, not in Google's.
        assertEquals(3 to "com.velvovik", noFill.code to noFill.domain)
        // Loading again through the same bridge hands the earlier callback the very same error
        // object.
        loader.bridge!!.loadAd(MediationAdConfiguration(ServiceLocator.context, serverParameters("1"), Bundle()), gma)
        assertSame(noFill, gma.error)
    }

    @Test
    fun bidLoadsItsContentAndStaysWhenBelowTheFloor() {
        val network = Network(33, 2.0, fills = true)
        // With with_waterfall 0, the network's last loader is a bid, while GMA gets a non-bid ad:
        // the content ad that StandInBid.loadAdContent posts.
        val won = load(AdFormat.INTERSTITIAL, serverParameters("1", """{"with_waterfall":0}"""))
        assertTrue(network.loaders.last() is MediationAdBid)
        assertTrue((won.loaded as GoogleAdWrapper).ad !is MediationAdBid)

        // Floor 3 is above the bid's 2.0 price, so the bid loses: GMA gets internalError, and
        // nothing is loaded or left in the bridge.
        val lost = load(AdFormat.INTERSTITIAL, serverParameters("3", """{"with_waterfall":0}"""))
        assertSame(GoogleResponseMapper.internalError, lost.error)
        assertNull(lost.loaded)
        assertNull(loader.bridge!!.takeLoadedAd(null, 0))
        // The losing bid records reason 102, winner price 0.0 and winner network 33.
        assertEquals(Triple(102, 0.0, 33), (network.loaders.last() as StandInNetworkAdapter.StandInBid).loss)
    }
}
