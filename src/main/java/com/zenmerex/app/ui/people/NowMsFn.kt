package com.zenmerex.app.ui.people

/** The wall clock, handed over as a plain function. */
internal object NowMsFn : () -> Long {
    /**
     * Wall-clock time, not monotonic, so it can jump when the device clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
