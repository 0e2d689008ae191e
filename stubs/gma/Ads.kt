/*
 * Stand-in for the Google Mobile Ads SDK's value types (ad value, errors, response info, native
 * options), whose artifact no registry here serves: only the members this library uses.
 */
package com.google.android.gms.ads

import android.os.Bundle

class AdValue(val precisionType: Int, val currencyCode: String, val valueMicros: Long)

open class AdError(val code: Int, val message: String, val domain: String, val cause: AdError? = null)

class LoadAdError(code: Int, message: String, domain: String, cause: AdError?) : AdError(code, message, domain, cause)

class AdapterResponseInfo(val credentials: Bundle)

class ResponseInfo(
    val responseId: String?,
    val mediationAdapterClassName: String?,
    val loadedAdapterResponseInfo: AdapterResponseInfo?
)

class VideoOptions(val startMuted: Boolean)

class NativeAdOptions(val adChoicesPlacement: Int, val videoOptions: VideoOptions?)
