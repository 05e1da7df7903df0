/*
 * Draws the tile for list[idx] and ties it to a menu through one remembered flag. The tile's
 * second handler sets the flag, and the menu slot reads it along with a close action that clears
 * it.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

/**
 * ThemeRibbonItem — ribbon tile with a per-theme context menu that the tile
 * can open.
 */
@Composable
internal fun ThemeRibbonItem(
    contentScope: LazyItemScope,
    idx: Int,
    list: List<ThemeItem>,
    dark: Boolean,
    activeId: String,
    onPick: (String) -> Unit,
    menu: @Composable (ThemeItem, Boolean, () -> Unit) -> Unit,
) {
    contentScope.run {
        val item = list[idx]
        // Remembered per item slot, so the flag survives recomposition. The open and close actions
        // share this one state.
        val open = remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            ThemeTile(
                item, dark, item.id == activeId, 64.dp,
                remember(onPick, item) { SelectThemeAction(onPick, item) },
                remember { OpenThemeMenuAction(open) },
            )
            // Reading open.value here makes this recompose when the flag flips, passing the new
            // value to menu.
            menu(item, open.value, remember { CloseThemeMenuAction(open) })
        }
    }
}
