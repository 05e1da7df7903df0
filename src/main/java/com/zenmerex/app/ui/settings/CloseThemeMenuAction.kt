package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState

/** Named dismiss handler — closes the per-theme context menu. */
internal class CloseThemeMenuAction(
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        // Calling again while the menu is closed leaves it closed.
        open.value = false
    }
}
