/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest, whose artifact no registry here serves: only
 * the members this library and its tests use. The built request gives back all it was given.
 */
package com.google.android.gms.ads

import android.os.Bundle

class AdRequest private constructor(builder: Builder) {
    val adString = builder.adString
    val requestAgent = builder.requestAgent
    val keywords: Set<String> = builder.keywords
    val contentUrl = builder.contentUrl
    val httpTimeoutMillis = builder.httpTimeoutMillis
    private val extras: Map<Class<*>, Bundle> = builder.extras

    fun getNetworkExtrasBundle(adapterClass: Class<*>): Bundle? = extras[adapterClass]

    class Builder {
        internal var adString: String? = null
        internal var requestAgent: String? = null
        internal val keywords = LinkedHashSet<String>()
        internal var contentUrl: String? = null
        internal var httpTimeoutMillis: Int? = null
        internal val extras = HashMap<Class<*>, Bundle>()

        fun setAdString(value: String) = apply { adString = value }
        fun setRequestAgent(value: String) = apply { requestAgent = value }
        fun addKeyword(value: String) = apply { keywords.add(value) }
        /**
         * Any value is kept here, unlike the SDK, which rejects an empty content URL or one longer
         * than 512 characters.
         */
        fun setContentUrl(value: String) = apply { contentUrl = value }
        fun addNetworkExtrasBundle(adapterClass: Class<*>, bundle: Bundle) = apply { extras[adapterClass] = bundle }
        fun setHttpTimeoutMillis(value: Int) = apply { httpTimeoutMillis = value }
        fun build() = AdRequest(this)
    }

    companion object {
        const val ERROR_CODE_INVALID_REQUEST = 1
        const val ERROR_CODE_NETWORK_ERROR = 2
        const val ERROR_CODE_NO_FILL = 3
        const val ERROR_CODE_APP_ID_MISSING = 8
        const val ERROR_CODE_MEDIATION_NO_FILL = 9
        const val ERROR_CODE_REQUEST_ID_MISMATCH = 10
        const val ERROR_CODE_INVALID_AD_STRING = 11
    }
}
