/*
 * Stand-in for the Google Mobile Ads SDK's mediation API, whose artifact no registry here serves:
 * the configuration and callbacks that GMA hands to an adapter, only the members this library uses.
 */
package com.google.android.gms.ads.mediation

import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.NativeAdOptions

open class MediationAdConfiguration(
    val context: Context,
    val serverParameters: Bundle,
    val mediationExtras: Bundle
)

class MediationNativeAdConfiguration(
    context: Context,
    serverParameters: Bundle,
    mediationExtras: Bundle,
    val nativeAdOptions: NativeAdOptions
) : MediationAdConfiguration(context, serverParameters, mediationExtras)

interface MediationAdLoadCallback<A, C> {
    fun onSuccess(ad: A): C?
    fun onFailure(error: AdError)
}

interface MediationAdCallback {
    fun reportAdImpression()
}
