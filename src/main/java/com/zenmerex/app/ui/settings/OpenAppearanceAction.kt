/*
 * Adapts openAppearance to a one-argument function taking the sub-page, bound to the shared trail
 * and appearance states.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState

/** Open an appearance sub-page. */
class OpenAppearanceAction(
    private val appearanceTrail: MutableState<String>,
    private val appearance: MutableState<AppearanceSub?>,
) : (AppearanceSub) -> Unit {
    override fun invoke(sub: AppearanceSub) {
        openAppearance(appearanceTrail, appearance, sub)
    }
}
