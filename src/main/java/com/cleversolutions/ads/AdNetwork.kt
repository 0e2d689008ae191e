/*
 * One table of the ad networks by id. The names are those GoogleResponseMapper.simplifyClassName
 * leaves of GMA's adapter class names, so a name maps back to its id; 32 is a custom network.
 */
package com.cleversolutions.ads

object AdNetwork {

    private val names = mapOf(
        0 to "AdMob",
        1 to "Vungle",
        3 to "Chartboost",
        4 to "Unity",
        5 to "AppLovin",
        9 to "Facebook",
        10 to "InMobi",
        11 to "DTExchange",
        14 to "IronSource",
        23 to "Mintegral",
        24 to "Pangle",
        30 to "AdManager",
        32 to "Custom",
        33 to "Core"
    )

    fun getDisplayName(id: Int): String = names[id] ?: id.toString()

    fun getAdapterId(name: String): Int =
        names.entries.firstOrNull { it.value == name }?.key ?: 32
}
