package com.zenmerex.app.ui.settings

/**
 * SelectThemeAction — named click handler for a ribbon theme tile.
 */
internal class SelectThemeAction(
    private val onPick: (String) -> Unit,
    private val item: ThemeItem,
) : () -> Unit {
    override operator fun invoke() {
        // Passes only the id of the item captured at construction.
        onPick(item.id)
    }
}
