/*
 * What the SDK shares: the test mode flag, the ad network sources by id, and the application
 * context that requests give to networks.
 */
package com.velvovik.internal.services

import android.content.Context
import com.velvovik.internal.mediation.MediationSource
import java.util.concurrent.ConcurrentHashMap

object ServiceLocator {

    val testModeFlag = Flag()

    val sources = ConcurrentHashMap<Int, MediationSource>()

    lateinit var context: Context

    class Flag {
        var isEnabled = false
    }
}
