package com.zenmerex.app.ui.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ui.theme.AppTokens
import com.zenmerex.app.ui.theme.ThemeChoice

/** Карточки палитр; нажатие выбирает палитру для тёмной или светлой темы. */
internal fun LazyListScope.colorItems(
    palettes: List<Triple<String, String, AppTokens>>,
    selected: String,
    choice: ThemeChoice,
    prefs: AppPrefs,
    dark: Boolean,
) {
    items(palettes) { (id, name, colors) ->
        val active = id == selected
        val editable = !choice.dynamic
        // Keyed on prefs, dark and id so the click lambda survives recomposition but is rebuilt
        // when it would write to another side or palette.
        val onClick = remember(prefs, dark, id) {
            {
                // Only the id for the current side changes; copy keeps the other side's palette.
                prefs.editChoice { c ->
                    if (dark) c.copy(dark = id) else c.copy(light = id)
                }
            }
        }
        PaletteCard(
            name,
            colors,
            active,
            editable,
            onClick,
        )
    }
}
