/*
 * An ad network as the SDK registers it: its id and name, its adapter, and its configuration.
 */
package com.velvovik.internal.mediation

import com.velvovik.mediation.api.MediationAdapter

class MediationSource(
    val sourceId: Int,
    val name: String,
    private val adapter: MediationAdapter,
    private val config: SourceConfig = SourceConfig(emptyMap())
) {
    /** The adapter is made with the source, so there is none left to [create]. */
    fun getAdapter(create: Boolean): MediationAdapter = adapter

    fun getConfig(): SourceConfig = config
}

class SourceConfig(private val parameters: Map<String, String>) {
    /** The parameter as a number, or [default] when it is missing or no number. */
    fun getIntParameter(name: String, default: Int): Int = parameters[name]?.toIntOrNull() ?: default
}
