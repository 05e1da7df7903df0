/*
 * Float-to-String function object that formats a fraction by delegating to percent.
 */
package com.zenmerex.app.ui.settings

internal object GlassPagePercentFormat1 : (Float) -> String {
    override fun invoke(fraction: Float): String = percent(fraction)
}
