/*
 * Turns closeAppearance into a no-argument function value bound to the appearance sub-page state
 * and its trail.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState

/** Close the appearance sub-page. */
class CloseAppearanceCallbackAction(
    private val appearance: MutableState<AppearanceSub?>,
    private val appearanceTrail: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        closeAppearance(appearance, appearanceTrail)
    }
}
