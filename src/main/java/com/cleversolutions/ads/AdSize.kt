/*
 * The size of an ad view in dp, and whether it adapts to the width or is inline in content.
 */
package com.cleversolutions.ads

class AdSize(
    val width: Int,
    val height: Int,
    val isAdaptive: Boolean = false,
    val isInline: Boolean = false
)
