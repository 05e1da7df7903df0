package com.zenmerex.app.ui.theme

/** Значения вида по умолчанию. */
object LookDefaults {
    /**
     * These const values are inlined into callers at compile time.
     */
    const val AGENT_BUBBLES = true
    const val FONT = "inter"
}
