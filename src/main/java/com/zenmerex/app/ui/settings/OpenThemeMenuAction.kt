/*
 * Sets the shared flag to true; whoever reads that same state shows the menu.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState

/** Opens the per-theme context menu. */
internal class OpenThemeMenuAction(
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        open.value = true
    }
}
