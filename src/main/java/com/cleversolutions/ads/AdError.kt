/*
 * A mediation error: a code that the penalty rules read, and a message for the logs.
 */
package com.cleversolutions.ads

open class AdError(val code: Int, val message: String) {

    override fun toString(): String = "Error $code: $message"

    companion object {
        @JvmField
        val NO_FILL = AdError(3, "No Fill")

        @JvmField
        val NO_CONNECTION = AdError(9, "No internet connection")
    }
}
