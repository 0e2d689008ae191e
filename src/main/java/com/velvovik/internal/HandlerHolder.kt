/*
 * Holds a weak reference that can be replaced or cleared.
 */
package com.velvovik.internal

import java.lang.ref.WeakReference

class HandlerHolder<T>(var ref: WeakReference<T>?)
