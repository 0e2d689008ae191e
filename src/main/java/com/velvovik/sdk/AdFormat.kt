/*
 * The ad formats; an ad view format is shown in a view that the caller places.
 */
package com.velvovik.sdk

enum class AdFormat(val label: String, val isAdView: Boolean) {
    BANNER("Banner", true),
    INTERSTITIAL("Interstitial", false),
    NATIVE("Native", false)
}
