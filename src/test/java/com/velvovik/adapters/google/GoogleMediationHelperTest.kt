/*
 * Checks under Robolectric how the Google helpers map SDK state into a GMA request and GMA's
 * answers back into SDK values. buildAdRequest is checked for the Core bridge, sizes, bid markup,
 * privacy and content URL; applyRevenue and reportImpression for revenue and impressions; and
 * toAdError for load errors. JUnit makes a new instance per test, so ad and its impressions
 * counter start fresh each time, after setUpSdk.
 */
package com.velvovik.adapters.google

import android.os.Bundle
import android.os.Looper
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.velvovik.Impressions
import com.velvovik.adapters.google.core.CASBridge
import com.velvovik.adapters.google.core.CoreAdLoader
import com.velvovik.adapters.google.core.GoogleResponseMapper
import com.velvovik.adapters.google.wrapper.GoogleAdWrapper
import com.velvovik.internal.content.UnitRequest
import com.velvovik.mediation.core.MediationSingleAdBase
import com.velvovik.setUpSdk
import com.velvovik.sdk.AdFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GoogleMediationHelperTest {
    private val impressions = Impressions()
    private val ad = object : MediationSingleAdBase("unit") {}.apply { setListener(impressions) }

    @Before
    fun setUp() = setUpSdk()

    private fun admobExtras(request: UnitRequest, loader: CoreAdLoader? = null): Bundle? =
        buildAdRequest(request, loader).getNetworkExtrasBundle(AdMobAdapter::class.java)

    @Test
    fun coreUnitsWithALoaderGetTheBridgeAndOthersATimeout() {
        // The two requests differ only in their label. Core puts the loader's own bridge under
        // cas_core in the CASBridge extras and sets no HTTP timeout, while Default gets 15000 ms
        // and no such extras.
        val loader = CoreAdLoader()
        val core = buildAdRequest(UnitRequest(AdFormat.INTERSTITIAL, "unit", "Core"), loader)
        @Suppress("DEPRECATION")
        assertSame(loader.bridge, core.getNetworkExtrasBundle(CASBridge::class.java)!!.getSerializable("cas_core"))
        assertNull(core.httpTimeoutMillis)

        val other = buildAdRequest(UnitRequest(AdFormat.INTERSTITIAL, "unit", "Default"), CoreAdLoader())
        assertEquals(15000, other.httpTimeoutMillis)
        assertNull(other.getNetworkExtrasBundle(CASBridge::class.java))
    }

    @Test
    fun requestCarriesSizesAdStringPrivacyAndContentUrl() {
        // Adaptive wins over inline; without isAdaptive the width goes under the inlined key.
        val banner = UnitRequest(AdFormat.BANNER).apply { setAdSize(AdSize(360, 60, isAdaptive = true, isInline = true)) }
        assertEquals(setOf("adaptive_banner_w", "adaptive_banner_h"), admobExtras(banner)!!.keySet())
        banner.setAdSize(AdSize(360, 60, isInline = true))
        assertEquals(360, admobExtras(banner)!!.getInt("inlined_adaptive_banner_w"))

        // An empty bid response gives no ad string, and other values pass through unchanged.
        val request = UnitRequest(AdFormat.INTERSTITIAL).apply { bidResponse = "" }
        assertNull(buildAdRequest(request, null).adString)
        request.bidResponse = "adm"
        assertEquals("adm", buildAdRequest(request, null).adString)

        // An interstitial carries no size extras, so the AdMob bundle exists only for privacy.
        // Only refused consent together with a US opt-out adds npa "1" and rdp 1.
        assertNull(admobExtras(request))
        CAS.settings.userConsent = true
        CAS.settings.optOutSaleUS = false
        assertNull(admobExtras(request))
        CAS.settings.userConsent = false
        CAS.settings.optOutSaleUS = true
        assertEquals("1" to 1, admobExtras(request)!!.let { it.getString("npa") to it.getInt("rdp") })

        // The URL is kept only when it is non-empty and at most 511 characters long.
        CAS.targetingOptions.contentUrl = ""
        assertNull(buildAdRequest(request, null).contentUrl)
        CAS.targetingOptions.contentUrl = "u".repeat(511)
        assertEquals(511, buildAdRequest(request, null).contentUrl!!.length)
        CAS.targetingOptions.contentUrl = "u".repeat(512)
        assertNull(buildAdRequest(request, null).contentUrl)
    }

    @Test
    fun revenueMapsGooglePrecisionAndKeepsRejectedValues() {
        // 2,500,000 micros per impression is 2.5 USD, so 2500.0 per thousand. Google precision 1
        // is expected as 3, and 3 as 1.
        applyRevenue(ad, AdValue(1, "USD", 2_500_000), null)
        assertEquals(3 to 2500.0, ad.revenuePrecision to ad.costPerMille)
        applyRevenue(ad, AdValue(3, "USD", 1_000_000), null)
        assertEquals(1 to 1000.0, ad.revenuePrecision to ad.costPerMille)
        // Precision 2 and a EUR value both leave the earlier values in place.
        applyRevenue(ad, AdValue(2, "USD", 5_000_000), null)
        applyRevenue(ad, AdValue(3, "EUR", 5_000_000), null)
        assertEquals(1 to 1000.0, ad.revenuePrecision to ad.costPerMille)

        val wrapped = object : MediationSingleAdBase("unit") {}.apply { costPerMille = 7.0; revenuePrecision = 2 }
        // The wrapped ad's price and precision win over the AdValue.
        applyRevenue(ad, AdValue(3, "USD", 1_000_000), GoogleAdWrapper(AdFormat.BANNER, wrapped))
        assertEquals(2 to 7.0, ad.revenuePrecision to ad.costPerMille)
        // All five calls reached the listener, the rejected ones included.
        assertEquals(5, impressions.count)
    }

    @Test
    fun impressionWithUnknownRevenueWaitsForTheRequestTimeout() {
        ad.revenuePrecision = 1
        reportImpression(ad, null)
        assertEquals(1, impressions.count)

        ad.revenuePrecision = 2
        reportImpression(ad, null)
        // Precision 2 delays the impression on the main looper by exactly requestTimeout ms.
        val mainLooper = shadowOf(Looper.getMainLooper())
        mainLooper.idleFor(Duration.ofMillis(GoogleResponseMapper.requestTimeout - 1L))
        assertEquals(1, impressions.count)
        mainLooper.idleFor(Duration.ofMillis(1))
        assertEquals(2, impressions.count)

        // No listener at report time means no impression, even after the listener is set back.
        ad.setListener(null)
        reportImpression(ad, null)
        ad.setListener(impressions)
        mainLooper.idleFor(Duration.ofMillis(GoogleResponseMapper.requestTimeout.toLong()))
        assertEquals(2, impressions.count)
    }

    @Test
    fun loadErrorsMapSdkCausesThenGoogleCodes() {
        fun map(code: Int, cause: com.google.android.gms.ads.AdError? = null) =
            LoadAdError(code, "message", "com.google.android.gms.ads", cause).toAdError()
        fun cause(code: Int, domain: String = "com.velvovik") = com.google.android.gms.ads.AdError(code, "cause", domain)

        // SDK-domain causes 3 and 9 give the shared NO_FILL and NO_CONNECTION, while cause 2 falls
        // through to Google's code 7.
        assertSame(AdError.NO_FILL, map(0, cause(3)))
        assertSame(AdError.NO_CONNECTION, map(0, cause(9)))
        assertEquals(7, map(7, cause(2)).code)
        // A cause from another domain is ignored.
        assertSame(AdError.NO_FILL, map(9, cause(2, "other")))
        // Without a cause, 3 is NO_FILL and 2 is NO_CONNECTION; 1, 8, 10 and 11 become 10, and 5
        // becomes 0.
        assertSame(AdError.NO_FILL, map(3))
        assertSame(AdError.NO_CONNECTION, map(2))
        assertEquals(listOf(10, 10, 10, 10, 0), listOf(1, 8, 10, 11, 5).map { map(it).code })
    }
}
