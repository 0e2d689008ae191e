/*
 * A native ad of the SDK as GMA receives it.
 */
package com.velvovik.adapters.google.wrapper

import android.content.Context

class GoogleNativeAdWrapper(val context: Context, val adWrapper: GoogleAdWrapper)
