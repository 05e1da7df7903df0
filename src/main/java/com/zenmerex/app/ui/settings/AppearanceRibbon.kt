/*
 * themeItems turns the user's own themes and the ready-made list into one ThemeItems, and
 * ThemeRibbon lays those items out in a horizontal lazy row. Each item uses its own choice's style
 * when it has one, and the style passed in otherwise. A null active id falls back to
 * ReadyThemes.STANDARD. In the row, an item gets the long-press variant only when a menu is
 * supplied and the item is an own theme; every other item gets the plain variant.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.theme.CustomTheme
import com.zenmerex.app.ui.theme.ReadyThemes
import com.zenmerex.app.ui.theme.ThemeStyle

/** The own themes, then the ready ones; [activeId] null is the standard theme. */
fun themeItems(own: List<CustomTheme>, activeId: String?, style: ThemeStyle): ThemeItems = ThemeItems(
    own = own.map { ThemeItem(it.id, "", it.name, it.choice, it.choice.style ?: style, own = true) },
    ready = ReadyThemes.all.map { ThemeItem(it.id, it.emoji, it.name, it.choice, it.choice.style ?: style, own = false) },
    activeId = activeId ?: ReadyThemes.STANDARD,
)

/** The appearance page's theme ribbon; own themes get [menu] (rename, delete) on a long press. */
@Composable
fun ThemeRibbon(
    items: ThemeItems,
    dark: Boolean,
    onPick: (String) -> Unit,
    menu: (@Composable (ThemeItem, Boolean, () -> Unit) -> Unit)? = null,
) {
    val list = items.all
    val active = items.active.id
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Items are keyed by theme id, so ids must be unique across own and ready themes, because
        // LazyRow rejects duplicate keys. The key also keeps an item's state with its theme when
        // the list changes.
        items(list.size, key = { list[it].id }) { idx ->
            if (menu != null && list[idx].own) ThemeRibbonItem(this, idx, list, dark, active, onPick, menu)
            else ThemeRibbonPlainItem(this, idx, list, dark, active, onPick)
        }
    }
}
