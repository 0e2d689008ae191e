/*
 * A loaded ad of the SDK as GMA receives it. As the ad's listener, it passes each impression to the
 * callback that GMA gave back for the ad.
 */
package com.velvovik.adapters.google.wrapper

import android.view.View
import com.google.android.gms.ads.mediation.MediationAdCallback
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat

class GoogleAdWrapper(private val format: AdFormat, val ad: MediationAd) : MediationAdListener {
    var view: View? = null
    var adCallback: MediationAdCallback? = null

    override val logTag: String
        get() = format.label + " > Wrapper"

    override fun onAdImpression(ad: MediationAd) {
        adCallback?.reportAdImpression()
    }
}
