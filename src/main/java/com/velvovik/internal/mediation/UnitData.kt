/*
 * One mediation unit: its identifier and the network source that loads it.
 */
package com.velvovik.internal.mediation

import com.velvovik.mediation.MediationInfo

class UnitData(val identifier: String, val source: MediationSource) : MediationInfo {
    override fun toString(): String = identifier
}
