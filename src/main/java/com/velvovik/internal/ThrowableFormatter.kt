/*
 * Appends an error's class and message to a log line.
 */
package com.velvovik.internal

object ThrowableFormatter {
    fun format(error: Throwable, builder: StringBuilder): StringBuilder =
        builder.append(error.javaClass.name).append(": ").append(error.message)
}
