package com.zenmerex.app.ui.apps

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenmerex.app.ThemeMode
import com.zenmerex.app.ui.shell.Space
import com.zenmerex.app.ui.shell.SpaceMark
import com.zenmerex.app.ui.theme.ZenmeRexTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1200dp")
class AppsScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun tilesShowBadgesOpenSpacesAndSoonTilesOpenTheirSheet() {
        val marks = mapOf(Space.Plans to SpaceMark(2), Space.Notes to SpaceMark(dot = true), Space.People to SpaceMark(7))
        var opened: Space? = null
        compose.setContent {
            ZenmeRexTheme(ThemeMode.Light, false) { AppsScreen(marks, onOpen = { opened = it }, onSettings = {}, settingsMark = SpaceMark(3)) }
        }
        // Badges: a count, a dot, none; the settings button reads its own count.
        compose.onNodeWithContentDescription("Планы: 2").assertExists()
        compose.onNodeWithContentDescription("Заметки: есть новое").assertExists()
        compose.onNodeWithContentDescription("Настройки: 3").assertExists()
        compose.onNodeWithContentDescription("Память").performClick()
        assertEquals(Space.Memory, opened)
        // The Apps tab's mark sums only the mini-apps' marks (People is not one), and the shell reads them as its tab.
        assertEquals(SpaceMark(2, true), appsMark(marks))
        assertEquals(Space.Apps, Space.Games.tab)
        assertEquals(Space.People, Space.People.tab)

        // A "soon" tile opens its sheet with the description; the close button takes it away.
        compose.onNodeWithContentDescription("Финансы: скоро").performClick()
        compose.onNodeWithText("Будет скоро").assertExists()
        compose.onNodeWithText(SoonApps.first().text).assertExists()
        compose.onNodeWithText("Закрыть").performClick()
        compose.waitForIdle()
        compose.onAllNodesWithText("Будет скоро").assertCountEquals(0)
        assertEquals(Space.Memory, opened)
    }
}
