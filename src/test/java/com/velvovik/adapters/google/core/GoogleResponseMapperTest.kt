/*
 * Tests GoogleResponseMapper, which fills a MediationSingleAdBase from a GMA ResponseInfo: source,
 * name, price, precision, unit and creative ids. When the adapter class is CASBridge, the values
 * are copied from the ad the bridge delivered. For another adapter class, they come from its
 * credentials and the bridge's floor. With no class, the unit counts as Google's own. Loads go
 * through loadThroughGma first, so loader.bridge holds a result when the mapper runs. A last test
 * covers how native options are copied onto a UnitRequest.
 */
package com.velvovik.adapters.google.core

import android.os.Bundle
import com.google.android.gms.ads.AdapterResponseInfo
import com.google.android.gms.ads.NativeAdOptions
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.velvovik.GmaCallback
import com.velvovik.Network
import com.velvovik.internal.content.UnitRequest
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationSingleAdBase
import com.velvovik.loadThroughGma
import com.velvovik.serverParameters
import com.velvovik.setUpSdk
import com.velvovik.sdk.AdFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.network.StandInNetworkAdapter

@RunWith(RobolectricTestRunner::class)
class GoogleResponseMapperTest {
    private val request = UnitRequest(AdFormat.INTERSTITIAL, "unit-1", "Core Default")
    private val loader = CoreAdLoader()
    /**
     * A bare single ad with an empty placement id. The mapper writes its fields, and the tests
     * read them back.
     */
    private val ad = object : MediationSingleAdBase("") {}

    @Before
    fun setUp() = setUpSdk()

    private fun config(server: Bundle) = MediationAdConfiguration(ServiceLocator.context, server, Bundle())

    /**
     * Shadows the top-level loadThroughGma and fixes the request and loader. Tests then give only
     * the floor and the optional extra parameter.
     */
    private fun loadThroughGma(floor: String, parameter: String? = null) =
        loadThroughGma(request, loader, serverParameters(floor, parameter))

    /**
     * The credentials are put as string pairs into the bundle of the loaded adapter response.
     */
    private fun info(adapterClass: String?, vararg credentials: Pair<String, String>) = ResponseInfo(
        "response-1", adapterClass,
        AdapterResponseInfo(Bundle().apply { credentials.forEach { putString(it.first, it.second) } })
    )

    @Test
    fun withoutBridgeTheUnitIsGooglesOwn() {
        // With no adapter class, the expected values are source 0, precision 2, the request's unit
        // id, and the response id as creative id.
        GoogleResponseMapper.resolveAdapterResponse(ad, loader, info(null), request)
        assertEquals(listOf(0, 2, "unit-1", "response-1"), listOf(ad.sourceId, ad.revenuePrecision, ad.unitId, ad.creativeId))

        // A unit id in path form with a bidResponse set is expected to give source 30 and
        // precision 1 instead.
        val managerRequest = UnitRequest(AdFormat.INTERSTITIAL, "/123/unit").apply { bidResponse = "adm" }
        GoogleResponseMapper.resolveAdapterResponse(ad, loader, info(null), managerRequest)
        assertEquals(30 to 1, ad.sourceId to ad.revenuePrecision)
    }

    @Test
    fun deliveredAdIsCopiedFromTheBridge() {
        val network = Network(33, 2.0, fills = true)
        loadThroughGma("1")
        // The CASBridge class name makes the mapper copy from the delivered ad, and the returned
        // wrapper holds that same ad.
        val wrapper = GoogleResponseMapper.resolveAdapterResponse(ad, loader, info(CASBridge::class.java.name, "label" to "1"), request)!!
        val delivered = network.loaders.last() as MediationAd
        assertSame(delivered, wrapper.ad)
        assertEquals(
            listOf(32, "StandIn", 2.0, 2, "standin", delivered.creativeId),
            listOf(ad.sourceId, ad.sourceName, ad.costPerMille, ad.revenuePrecision, ad.unitId, ad.creativeId)
        )
        // Resolving takes the delivered ad out of the bridge and leaves loader.bridge null.
        assertNull(loader.bridge)

        val other = object : MediationSingleAdBase("") {}
        loadThroughGma("1")
        (network.loaders.last() as MediationAd).sourceId = 5
        GoogleResponseMapper.resolveAdapterResponse(other, loader, info(CASBridge::class.java.name), request)
        assertEquals(5 to null, other.sourceId to other.sourceName)
    }

    @Test
    fun withoutAnAdThePriceIsTheAdjustedFloor() {
        // A bridge that loaded with floor 1.2 but holds no ad, so the mapper must price the ad
        // from that floor.
        loader.bridge = AdLoadBridge(AdFormat.INTERSTITIAL, null).apply { loadAd(config(serverParameters("1.2")), GmaCallback()) }
        val appLovin = "com.google.ads.mediation.applovin.AppLovinMediationAdapter"
        GoogleResponseMapper.resolveAdapterResponse(ad, loader, info(appLovin, "zone_id" to "zone-7"), request)
        // For AppLovin, the expected values are source 5, precision 3, and zone_id as unit id. The
        // price 0.7 is derived from the 1.2 floor rather than taken from the response.
        assertEquals(listOf(5, 0.7, 3, "zone-7"), listOf(ad.sourceId, ad.costPerMille, ad.revenuePrecision, ad.unitId))
        assertEquals("Lost", ad.extras!!["label"])

        val unknown = object : MediationSingleAdBase("") {}
        // A fresh bridge that never loaded gives price 0.0, Google's own source and ids, and the
        // request's Core Default label.
        loader.bridge = AdLoadBridge(AdFormat.INTERSTITIAL, null)
        GoogleResponseMapper.resolveAdapterResponse(unknown, loader, info(null), request)
        assertEquals(listOf(0, 0.0, "unit-1", "response-1", "Core Default"),
            listOf(unknown.sourceId, unknown.costPerMille, unknown.unitId, unknown.creativeId, unknown.extras!!["label"]))

        loader.bridge = AdLoadBridge(AdFormat.INTERSTITIAL, null)
        // The class's package here is just a, yet the Fyber adapter is still recognised: source
        // 11, with spotId read as the unit id.
        GoogleResponseMapper.resolveAdapterResponse(unknown, loader, info("a.FyberMediationAdapter", "spotId" to "spot"), request)
        assertEquals(11 to "spot", unknown.sourceId to unknown.unitId)
    }

    @Test
    fun lostBidIsNoticedWithTheFloorAndWinner() {
        val network = Network(33, 2.0, fills = true)
        loadThroughGma("3", """{"with_waterfall":0}""")
        val facebook = "com.google.ads.mediation.facebook.FacebookMediationAdapter"
        // A lost bid gives null instead of a wrapper, while the ad still takes Facebook's source 9
        // and the pubid unit.
        assertNull(GoogleResponseMapper.resolveAdapterResponse(ad, loader, info(facebook, "pubid" to "pub"), request))
        // The loss is noticed again, now with reason 102, the 3.0 floor as winner price and the
        // winner's source 9.
        assertEquals(Triple(102, 3.0, 9), (network.loaders.last() as StandInNetworkAdapter.StandInBid).loss)
        assertEquals(9 to "pub", ad.sourceId to ad.unitId)
    }

    @Test
    fun nativeOptionsCopyMuteOnlyWithVideoOptions() {
        val native = UnitRequest(AdFormat.NATIVE)
        // Without VideoOptions the mute flag is not copied, and the request keeps isVideoMuted
        // true.
        GoogleResponseMapper.applyNativeOptions(native, MediationNativeAdConfiguration(
            ServiceLocator.context, Bundle(), Bundle(), NativeAdOptions(3, null)))
        assertEquals(3 to true, native.adChoicesPlacement to native.isVideoMuted)
        // VideoOptions(false) copies startMuted, so the flag turns false.
        GoogleResponseMapper.applyNativeOptions(native, MediationNativeAdConfiguration(
            ServiceLocator.context, Bundle(), Bundle(), NativeAdOptions(0, VideoOptions(false))))
        assertFalse(native.isVideoMuted)
    }
}
