/*
 * The SDK's global settings: debug logs and the user's privacy choices, which requests read, and
 * the targeting that every Google request carries.
 */
package com.cleversolutions.ads.android

object CAS {

    val settings = Settings()

    val targetingOptions = TargetingOptions()

    class Settings {
        var debugMode = false
        /** The user's consent to personalised ads; null while unknown. */
        var userConsent: Boolean? = null
        /** Whether a US user opted out of the sale of personal data; null while unknown. */
        var optOutSaleUS: Boolean? = null
    }

    class TargetingOptions {
        var keywords: Set<String>? = null
        var contentUrl: String? = null
    }
}
