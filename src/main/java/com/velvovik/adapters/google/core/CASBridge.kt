/*
 * The adapter class that GMA creates for a Core unit. Its load hands GMA's configuration and
 * callback to the AdLoadBridge that buildAdRequest put into the mediation extras.
 */
package com.velvovik.adapters.google.core

import com.google.android.gms.ads.mediation.MediationAdCallback
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback

class CASBridge {
    fun loadAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<Any, MediationAdCallback>
    ) {
        @Suppress("DEPRECATION")
        val bridge = configuration.mediationExtras.getSerializable("cas_core") as? AdLoadBridge
        if (bridge == null) callback.onFailure(GoogleResponseMapper.internalError)
        else bridge.loadAd(configuration, callback)
    }
}
