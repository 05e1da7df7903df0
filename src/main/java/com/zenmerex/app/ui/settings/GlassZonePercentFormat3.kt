package com.zenmerex.app.ui.settings

/**
 * Same output as the other zone formatters; only percent decides it.
 */
internal object GlassZonePercentFormat3 : (Float) -> String {
    override fun invoke(p1: Float): String = percent(p1)
}
