/*
 * Drives the real MainActivity, signed in, to Settings → «Внешность», makes one pick per test and
 * then checks both the stored prefs and the pixels drawn. appearance() sets the path every test
 * takes. It signs in first, then launches the activity and waits for the start screen. Next it
 * taps the Apps tab, opens Settings and enters the first clickable «Внешность» row, and runs the
 * test body while the activity is still open. lowerHalf() captures the lower half of the screen,
 * and the recolouring tests compare two captures index by index, passing only when more than 1,000
 * pixels differ.
 */
package com.zenmerex.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.ThemeMode
import com.zenmerex.app.ui.common.GlassMode
import com.zenmerex.app.ui.common.GlassZone
import com.zenmerex.app.ui.settings.AppearanceSub
import com.zenmerex.app.ui.shell.Space
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The theme picked in Settings → Appearance is what MainActivity draws from then on, beyond the ribbon itself. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ThemeFromStartTest {
    /**
     * One relay serves the whole class; its url is what appearance() signs in against.
     */
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    /**
     * An empty rule sets no content of its own and finds the activity that ActivityScenario
     * launches.
     */
    private val compose = createEmptyComposeRule()

    /**
     * The compose rule reaches JUnit only through what AppRun.withStartup returns; it is not a
     * rule field itself.
     */
    @get:Rule val rules = AppRun.withStartup(compose)

    /** The screen's lower half (the ribbon with its previews is in the upper half). */
    private fun lowerHalf(): List<Color> {
        // Waiting for idle first makes the capture show the recomposition from the last click
        // rather than an earlier frame.
        compose.waitForIdle()
        val map = compose.onAllNodes(isRoot()).onFirst().captureToImage().toPixelMap()
        // Takes rows height/2 up to height-1, each read left to right, so captures of one screen
        // size line up for zip; on an 891-pixel-high image that is rows 445 to 890.
        return (map.height / 2 until map.height).flatMap { y -> (0 until map.width).map { x -> map[x, y] } }
    }

    /** Signs in, starts MainActivity and opens Apps → Settings → «Внешность». */
    private fun appearance(body: () -> Unit) {
        // Sign-in has to come before the launch so MainActivity starts signed in.
        AppRun.signedIn(relay.url)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Работа")
            // Matching Role.Tab as well as the label picks the tab-bar entry over other nodes that
            // carry the Apps text.
            compose.onNode(hasContentDescription(Space.Apps.label, substring = true) and
                SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
            compose.onNodeWithContentDescription("Настройки").performClick()
            compose.waitForText("Внешность")
            // waitForText only proves some node has the text, so the first clickable one is taken
            // and scrolled into view before the click.
            compose.onAllNodes(hasText("Внешность") and hasClickAction()).onFirst().performScrollTo().performClick()
            // The body runs inside use, so the activity is closed once it returns or throws.
            body()
        }
    }

    /** «Стекло»: the app's glass picked, then the menus turned off while the panels keep it (the zones MainActivity draws with). */
    @Test fun glassOnAndOffPerZone() = appearance {
        val prefs = AppRun.app.container.prefs
        compose.onNodeWithText(GlassMode.Frost.title).performScrollTo().performClick()
        compose.onNodeWithText(GlassZone.Menus.title).performScrollTo().performClick()
        // Both zones are resolved against prefs.glass: Menus now reports off while Panels still
        // carries Frost.
        assertFalse(prefs.glassZones.of(prefs.glass, GlassZone.Menus).on)
        assertEquals(GlassMode.Frost, prefs.glassZones.of(prefs.glass, GlassZone.Panels).mode)
    }

    @Test fun aPresetPickedInAppearanceRecoloursTheApp() = appearance {
        // Index 1, so ReadyThemes.all must hold at least two presets.
        val preset = ReadyThemes.all[1]
        val before = lowerHalf()

        compose.onNodeWithText(ReadyThemes.title(preset)).performScrollTo().performClick()
        // The stored choice is the preset's with its font replaced by the current uiFont, so a
        // preset pick leaves the chosen font in place.
        assertEquals(preset.choice.copy(font = AppRun.app.container.prefs.uiFont), AppRun.app.container.prefs.themeChoice())
        val changed = lowerHalf().zip(before).count { (a, b) -> a != b }
        assertTrue("the rest of the screen is drawn in the theme's colours: $changed pixels changed", changed > 1_000)
    }

    /** «Тема» → «Тёмная» on a light system: the app is drawn dark, and a palette picked in «Палитры» is the dark side's. */
    @Test fun darkModeChosenDarkensTheApp() = appearance {
        val prefs = AppRun.app.container.prefs
        val before = lowerHalf()
        compose.onNodeWithText("Тёмная").performScrollTo().performClick()
        assertEquals(ThemeMode.Dark, prefs.themeMode)
        assertTrue(lowerHalf().zip(before).count { (a, b) -> a != b } > 1_000)
        // This is picked after switching to dark and is expected on the dark side of themeChoice.
        val palette = CrmPalettes.dark.first()
        compose.onNodeWithText(AppearanceSub.Palettes.title).performScrollTo().performClick()
        // Palettes opens a sub-page, so the entry is awaited before it is clicked.
        compose.waitForText(ThemeCatalog.title(palette.name))
        compose.onNodeWithText(ThemeCatalog.title(palette.name)).performClick()
        assertEquals(palette.id, prefs.themeChoice().dark)
    }

    /** «Шрифт и размер»: the font, the text size and the interface scale picked are the ones MainActivity reads. */
    @Test fun fontAndSizesPicked() = appearance {
        val prefs = AppRun.app.container.prefs
        compose.onNodeWithText(AppearanceSub.Font.title).performScrollTo().performClick()
        compose.onNodeWithText("PT Sans").performClick()
        // Sliders are taken in tree order: index 0 lands in textScale and index 1 in uiScale, as
        // the asserts below check.
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(1.3f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(0.8f) }
        assertEquals("ptsans", prefs.uiFont)
        assertEquals(1.3f, prefs.textScale, 0.01f)
        assertEquals(0.8f, prefs.uiScale, 0.01f)
    }

    /** «Палитры»: a light palette picked is the theme's light side, and the screen takes its colours. */
    @Test fun aPaletteChosenRecoloursTheApp() = appearance {
        val palette = CrmPalettes.light.first()
        compose.onNodeWithText(AppearanceSub.Palettes.title).performScrollTo().performClick()
        compose.waitForText(ThemeCatalog.title(palette.name))
        // The baseline is captured after the Palettes page is open, so the difference comes only
        // from the palette pick and not from navigation.
        val before = lowerHalf()
        compose.onNodeWithText(ThemeCatalog.title(palette.name)).performClick()
        assertEquals(palette.id, AppRun.app.container.prefs.themeChoice().light)
        assertTrue(lowerHalf().zip(before).count { (a, b) -> a != b } > 1_000)
    }
}
