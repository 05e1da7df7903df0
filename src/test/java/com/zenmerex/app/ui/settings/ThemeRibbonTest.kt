/*
 * Checks ThemeRibbon selection. Items from themeItems, built with no custom themes and no active
 * id, show "Стандартная" as selected. Tapping the preset at index 1 of ReadyThemes.all sends its
 * id through onPick into Compose state. The ribbon then recomposes with that preset selected and
 * the standard entry not.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenmerex.app.ui.theme.ReadyThemes
import com.zenmerex.app.ui.theme.ThemeStyle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeRibbonTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun tappingAThemeMakesItTheActiveOne() {
        // Kept in Compose state so the write in onPick recomposes the ribbon; a plain variable
        // would leave the selection unchanged on screen.
        val active = mutableStateOf<String?>(null)
        // Index 1 needs ReadyThemes.all to hold at least two presets; otherwise this throws.
        val preset = ReadyThemes.all[1]
        compose.setContent { ThemeRibbon(themeItems(emptyList(), active.value, ThemeStyle()), dark = false, onPick = { active.value = it }) }
        compose.onNodeWithText("Стандартная").assertIsSelected()
        compose.onNodeWithText(ReadyThemes.title(preset)).performClick()
        assertEquals(preset.id, active.value)
        compose.onNodeWithText(ReadyThemes.title(preset)).assertIsSelected()
        compose.onNodeWithText("Стандартная").assertIsNotSelected()
    }
}
