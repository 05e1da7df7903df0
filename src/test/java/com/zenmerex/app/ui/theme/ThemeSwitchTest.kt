/*
 * Hosts ZenmeRexTheme directly and changes its mode, theme choice, dynamic flag and scale through
 * snapshot state, one input at a time. The composition copies what the kit resolves into plain
 * locals, and the test reads those locals. Every change is followed by waitForIdle so the
 * recomposition has written them before the asserts. Baselines come from the first light pass, and
 * later steps build on earlier ones: the custom theme is applied while mode is still Light, and
 * scale changes last.
 */
package com.zenmerex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.junit4.v2.createComposeRule
import com.zenmerex.app.ThemeMode
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.cardColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeSwitchTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun modePresetCustomThemeAndScaleReachTheKit() {
        // Assigning any of these state delegates recomposes the content with the new value.
        var mode by mutableStateOf(ThemeMode.Light)
        var choice by mutableStateOf(ThemeChoice())
        var scale by mutableFloatStateOf(1f)
        var dynamic by mutableStateOf(false)
        // Plain vars, written from inside the composition and read by the test; they stay
        // Unspecified, empty or 0 until the first composition.
        var card = Color.Unspecified
        var primary = Color.Unspecified
        var outgoing = emptyList<Long>()
        var textWidth = 0
        compose.setContent {
            // The interface and text scale are applied as MainActivity applies them.
            CompositionLocalProvider(LocalDensity provides InterfaceScale.density(LocalDensity.current, scale, scale)) {
                ZenmeRexTheme(mode, dynamic, choice) {
                    card = cardColor()
                    primary = MaterialTheme.colorScheme.primary
                    outgoing = LocalChatStyle.current.look.outColors
                    // The width is in pixels, so it changes when the density from InterfaceScale
                    // changes.
                    AppText("Проверка темы", onTextLayout = { textWidth = it.size.width })
                }
            }
        }
        compose.waitForIdle()
        val lightCard = card
        val fullWidth = textWidth

        mode = ThemeMode.Dark
        compose.waitForIdle()
        assertNotEquals(lightCard, card)

        mode = ThemeMode.Light
        // The !! fails the test if no preset has this id.
        choice = ReadyThemes.find("tg-classic")!!.choice
        compose.waitForIdle()
        assertEquals(Color(0xFF229AF0), primary)
        assertEquals(listOf(0xFFE6F2FCL), outgoing)

        // Saves one custom theme that overrides Accent with a light/dark pair and parses it back,
        // so the colour checked has passed through the JSON form; single() requires exactly one
        // theme.
        val saved = CustomThemes.toJson(listOf(CustomTheme("mine", "Моя", ThemeChoice(overrides = mapOf(TokenKey.Accent to (0xFF118833L to 0xFF55CC77L))))))
        choice = CustomThemes.fromJson(saved).single().choice
        compose.waitForIdle()
        assertEquals(Color(0xFF118833), primary)

        // System mode follows the device (light here); dynamic colour takes the system scheme over the theme.
        mode = ThemeMode.System
        dynamic = true
        compose.waitForIdle()
        // Only checks that the override no longer wins; the exact system colour is not asserted.
        assertNotEquals(Color(0xFF118833), primary)
        dynamic = false

        // The same value goes in as both the interface and text scale, and dynamic was reset just
        // above, so this pass also applies it.
        scale = 0.7f
        compose.waitForIdle()
        assertTrue("text drawn at 70 % is narrower: $textWidth vs $fullWidth", textWidth < fullWidth)
    }
}
