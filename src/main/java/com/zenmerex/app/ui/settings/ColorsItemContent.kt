/*
 * Lists the palettes for the side now shown, light or dark, and draws each one as a card. A click
 * saves that palette id into the theme choice for that side only. PalettesPage reads the prefs and
 * the catalog and turns each palette into a triple of id, title and tokens built for the current
 * brand. It then passes the id selected for that side to colorItems, which marks the matching card
 * active.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ui.theme.AppTokens
import com.zenmerex.app.ui.theme.ThemeCatalog
import com.zenmerex.app.ui.theme.ThemeChoice

/** «Палитры» of the appearance page: the palettes of the side shown now, light or dark, as [colorItems]. */
@Composable
internal fun PalettesPage(prefs: AppPrefs) {
    // The value is unused; reading it ties this composable to the local, so a change to it
    // recomposes the page and rereads the prefs.
    LocalPrefsVersion.current
    val dark = shownDark()
    val choice = prefs.themeChoice()
    val brand = ThemeCatalog.brand(choice.brand)
    // Both branches build the same triple of id, title and brand-based tokens; only the source
    // list differs.
    val palettes = if (dark) ThemeCatalog.darks(brand).map { Triple(it.id, ThemeCatalog.title(it.name), ThemeCatalog.tokens(it, brand)) }
    else ThemeCatalog.lights(brand).map { Triple(it.id, ThemeCatalog.title(it.name), ThemeCatalog.tokens(it, brand)) }
    // The selected id follows the shown side, so dark mode highlights choice.dark and light mode
    // highlights choice.light.
    LazyColumn(Modifier.heightIn(max = 4000.dp)) { colorItems(palettes, if (dark) choice.dark else choice.light, choice, prefs, dark) }
}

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
        // This is the same for every card: false whenever the choice is dynamic.
        val editable = !choice.dynamic
        // The lambda is keyed on prefs, side and id, so it is rebuilt only when one of these
        // changes. With dark true and id X, editChoice sets dark to X and leaves light untouched.
        val onClick = remember(prefs, dark, id) {
            {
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
