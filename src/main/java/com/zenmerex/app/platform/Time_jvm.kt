/*
 * Wall-clock milliseconds and a nanosecond counter, both read directly from System.
 */
package com.zenmerex.app.platform

fun nowMs(): Long = System.currentTimeMillis()

fun nanoTime(): Long = System.nanoTime()
