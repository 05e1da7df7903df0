/*
 * Draws the tile for list[idx] with no menu. It is marked active when its id equals activeId; idx
 * must be a valid index.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

/** Bare ribbon chip — no context menu. */
@Composable
internal fun ThemeRibbonPlainItem(
    contentScope: LazyItemScope,
    idx: Int,
    list: List<ThemeItem>,
    dark: Boolean,
    activeId: String,
    onPick: (String) -> Unit,
) {
    contentScope.run {
        val item = list[idx]
        ThemeTile(
            item, dark, item.id == activeId, 64.dp,
            remember(onPick, item) { SelectThemeAction(onPick, item) },
            null,
        )
    }
}
