/*
 * Adapts a WholeScreen into a no-argument function that calls its stop.
 */
package com.zenmerex.app.ui.chat

/** Referência a [WholeScreen.stop]. */
class WholeScreenStopRef(private val receiver: WholeScreen) : () -> Unit {
    override fun invoke() = receiver.stop()
}
