/*
 * The loader of a Google request of a Core unit: it carries the bridge from buildAdRequest to
 * GoogleResponseMapper.resolveAdapterResponse.
 */
package com.velvovik.adapters.google.core

import com.velvovik.mediation.core.MediationAdLoader

class CoreAdLoader : MediationAdLoader {
    var bridge: AdLoadBridge? = null
}
