/*
 * Runs tasks of the SDK: main() on the main thread, post() on one worker thread, either at once
 * or after a delay in milliseconds. cancel() removes a posted task that has not run yet.
 */
package com.velvovik.sdk.base

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

object CASHandler {

    internal val worker = HandlerThread("CASHandler").apply { start() }

    private val mainHandler = Handler(Looper.getMainLooper())

    private val workerHandler = Handler(worker.looper)

    fun main(task: Runnable) {
        mainHandler.post(task)
    }

    fun main(delayMillis: Int, task: Runnable) {
        mainHandler.postDelayed(task, delayMillis.toLong())
    }

    fun post(task: Runnable) {
        workerHandler.post(task)
    }

    fun post(delayMillis: Int, task: Runnable) {
        workerHandler.postDelayed(task, delayMillis.toLong())
    }

    fun cancel(task: Runnable) {
        workerHandler.removeCallbacks(task)
    }
}
