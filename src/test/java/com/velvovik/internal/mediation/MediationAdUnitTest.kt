package com.velvovik.internal.mediation

import android.os.Looper
import com.cleversolutions.ads.AdError
import com.velvovik.Impressions
import com.velvovik.Network
import com.velvovik.internal.content.ContentAdError
import com.velvovik.internal.content.UnitRequest
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.core.MediationAd
import com.velvovik.runPosted
import com.velvovik.setUpSdk
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MediationAdUnitTest {
    /**
     * Every handleResult outcome in call order. Tests compare the whole list, so an extra or
     * missing call fails them.
     */
    private val results = ArrayList<Boolean>()
    private val handler = object : ResponseHandler {
        override val logTag = "Manager"
        override fun handleResult(unit: MediationAdUnit, isSucceed: Boolean) {
            results.add(isSucceed)
        }
    }
    /**
     * Every unit in a test uses this one request, so penalties applied through any unit land on
     * its penaltyUntil.
     */
    private val request = UnitRequest(AdFormat.INTERSTITIAL, "unit-1", "Default", "manager-1").apply { setSourceId(5) }

    @Before
    fun setUp() = setUpSdk()

    /** A unit of the source registered for id 5, loading through its request as the SDK starts it. */
    private fun load(fills: Boolean?, config: Map<String, String> = emptyMap()): MediationAdUnit {
        val unit = MediationAdUnit(UnitData("unit-1", Network(5, 1.5, fills, config).source), request)
        unit.setHandler(handler)
        unit.status = 10
        request.initAndLoadAd(unit)
        runPosted()
        return unit
    }

    private fun penaltySec(): Long =
        if (request.penaltyUntil == 0L) 0 else (request.penaltyUntil - System.currentTimeMillis() + 500) / 1000

    private fun penaltySec(unit: MediationAdUnit, error: AdError, finalResult: Boolean = false): Long {
        unit.applyErrorPenalty(error, finalResult)
        return penaltySec()
    }

    @Test
    fun loadReachesTheHandlerAndCachesTheAd() {
        val unit = load(fills = true)
        assertEquals(listOf(true), results)
        assertTrue(unit.isAdCached)
        assertEquals(1.5, unit.ad!!.costPerMille, 0.0)
    }

    @Test
    fun singleAdIsHeldWhileInUseAndOtherAdsAreHandedOff() {
        val unit = load(fills = true)
        val single = unit.takeAd()!!
        // Taking the single ad sets status 11 and keeps the ad as unit.ad.
        assertEquals(11 to single, unit.status to unit.ad)
        single.setListener(Impressions())
        // While the taken ad has a listener, the unit skips loading. Clearing the listener ends
        // the skip and drops unit.ad.
        assertTrue(unit.shouldSkipLoad())
        single.setListener(null)
        assertFalse(unit.shouldSkipLoad())
        assertNull(unit.ad)

        // A delegating object gives a different MediationAd. takeAd returns and clears it, setting
        // status 2.
        val other = object : MediationAd by single {}
        unit.onAdLoadSuccess(request, other)
        assertSame(other, unit.takeAd())
        assertEquals(2, unit.status)
        assertNull(unit.ad)
    }

    @Test
    fun errorsSetTheirPenalty() {
        val unit = load(fills = false)
        assertEquals(listOf(false), results)
        // A failed first load leaves a 40 s penalty.
        assertEquals(40L, penaltySec())
        // Each further no-fill grows the penalty, first to 53 s and then to 70 s.
        assertEquals(listOf(53L, 70L), listOf(penaltySec(unit, AdError.NO_FILL), penaltySec(unit, AdError.NO_FILL)))
        // Codes 1, 2, 8 and 9 map to 0, 600, 10 and 10 seconds.
        assertEquals(listOf(0L, 600L, 10L, 10L), listOf(1, 2, 8, 9).map { penaltySec(unit, AdError(it, "")) })
        // With test mode on, code 8, a final no-fill and a ContentAdError wrapping no-fill each
        // give 600 s.
        ServiceLocator.testModeFlag.isEnabled = true
        assertEquals(600L, penaltySec(unit, AdError(8, "")))
        assertEquals(600L, penaltySec(unit, AdError.NO_FILL, finalResult = true))
        assertEquals(600L, penaltySec(unit, ContentAdError(AdError.NO_FILL)))
        // A running penalty makes the unit skip loads.
        assertTrue(unit.shouldSkipLoad())

        ShadowLog.clear()
        assertEquals(600L, penaltySec(unit, AdError(10, "config")))
        // The log line is written on the worker looper, so it must be idled before ShadowLog is
        // read. The line names the manager id, the source id and the unit id.
        shadowOf(CASHandler.worker.looper).idle()
        assertTrue(ShadowLog.getLogsForTag("CAS.AI").any { it.msg.contains("manager-1 source 5 unit-1") })

        // floor_penalty_sec 0 in the source config turns the no-fill penalty off.
        val noPenalty = MediationAdUnit(UnitData("unit-2", Network(6, 1.0, false, mapOf("floor_penalty_sec" to "0")).source), request)
        assertEquals(0L, penaltySec(noPenalty, AdError.NO_FILL))
    }

    @Test
    fun failureKeepsTheAdOnlyForCode8AndIgnoreModeSurvivesErrors() {
        val unit = load(fills = true)
        // Code 8 keeps the cached ad, while a no-fill drops it. Both failures report false to the
        // handler.
        unit.onAdLoadFailure(request, AdError(8, "not ready"))
        assertTrue(unit.ad != null)
        unit.onAdLoadFailure(request, AdError.NO_FILL)
        assertNull(unit.ad)
        assertEquals(listOf(true, false, false), results)

        // Ignore mode turns a penalty into status 16 and skipped loads. Leaving it yields status 2
        // and clears penaltyUntil.
        unit.toggleIgnoreMode()
        unit.applyErrorPenalty(AdError.NO_FILL, false)
        assertEquals(16, unit.status)
        assertTrue(unit.shouldSkipLoad())
        unit.toggleIgnoreMode()
        assertEquals(2 to 0L, unit.status to request.penaltyUntil)
        assertFalse(unit.shouldSkipLoad())
    }

    @Test
    fun loadThatNeverAnswersFailsByTheTimeoutJob() {
        val unit = load(fills = null)
        val mainLooper = shadowOf(Looper.getMainLooper())
        // One millisecond short of LOAD_TIMEOUT_MS, nothing is reported even after the worker
        // runs.
        mainLooper.idleFor(Duration.ofMillis(UnitRequest.LOAD_TIMEOUT_MS - 1L))
        shadowOf(CASHandler.worker.looper).idle()
        assertTrue(results.isEmpty())
        // Reaching the timeout fails the load with code 4, delivered once the worker runs.
        mainLooper.idleFor(Duration.ofMillis(1))
        shadowOf(CASHandler.worker.looper).idle()
        assertEquals(listOf(false), results)
        assertEquals(4, unit.error!!.code)
    }
}
