package com.zenmerex.app.ui.people

import com.zenmerex.app.core.outbox.SendBackoff

/** The [SendBackoff] adapted to the outbox's delay function. */
internal class SendBackoffDelayFn(private val backoff: SendBackoff) : (Int) -> Long {
    /**
     * The attempt number passes through unchanged, and no clamping happens here.
     */
    override fun invoke(attempt: Int): Long = backoff.delayMs(attempt)
}
