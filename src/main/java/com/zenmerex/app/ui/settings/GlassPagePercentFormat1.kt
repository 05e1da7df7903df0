package com.zenmerex.app.ui.settings

/**
 * Delegates to percent, like the other page and zone formatters.
 */
internal object GlassPagePercentFormat1 : (Float) -> String {
    override fun invoke(p1: Float): String = percent(p1)
}
