/*
 * The error of a content request: the content of a winning bid failed to load.
 */
package com.velvovik.internal.content

import com.cleversolutions.ads.AdError

class ContentAdError(error: AdError) : AdError(error.code, error.message)
