/*
 * Adapts closeAppearance to a no-argument callback that acts on the shared appearance and trail
 * states.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState

/** Close the appearance sub-page. */
class CloseAppearanceAction(
    private val appearance: MutableState<AppearanceSub?>,
    private val appearanceTrail: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        closeAppearance(appearance, appearanceTrail)
    }
}
