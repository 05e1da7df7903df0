package com.zenmerex.app.ui.settings

/**
 * Zone formatter; identical to the page formatters, all call percent.
 */
internal object GlassZonePercentFormat1 : (Float) -> String {
    override fun invoke(p1: Float): String = percent(p1)
}
