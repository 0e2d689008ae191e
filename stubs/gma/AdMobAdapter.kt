/*
 * Stand-in for the Google Mobile Ads SDK's AdMob adapter class, whose artifact no registry here
 * serves: only its class is used, as the key of the AdMob extras bundle.
 */
package com.google.ads.mediation.admob

class AdMobAdapter
