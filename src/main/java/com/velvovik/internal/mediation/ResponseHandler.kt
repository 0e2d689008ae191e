/*
 * Receives the load results of the mediation units it manages.
 */
package com.velvovik.internal.mediation

internal interface ResponseHandler {
    val logTag: String

    fun handleResult(unit: MediationAdUnit, isSucceed: Boolean)
}
