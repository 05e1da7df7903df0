package com.zenmerex.app.ui.shell

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.ui.apps.MiniApps
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shell on a phone after sign-in: each space of the bar, each mini-app from Apps and the Settings layer open. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShellSpacesTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    private fun tab(space: Space) = compose.onNode(
        hasContentDescription(space.label, substring = true) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab),
    )

    private fun goTo(space: Space) {
        tab(space).performClick()
        compose.waitForIdle()
        tab(space).assertIsSelected()
    }

    @Test fun spacesMiniAppsAndSettingsOpen() {
        AppRun.signedIn(relay.url)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Работа")
            goTo(Space.Assistants)
            compose.waitForText("Новый ассистент")
            goTo(Space.People)
            goTo(Space.Work)
            for (app in MiniApps) {
                goTo(Space.Apps)
                compose.onNodeWithContentDescription(app.title).performClick()
                compose.waitForIdle()
                // The grid gave way to the mini-app's own screen; the bar still shows Apps.
                compose.onNodeWithContentDescription("Финансы: скоро").assertDoesNotExist()
                tab(Space.Apps).assertIsSelected()
            }
            goTo(Space.Apps)
            compose.onNodeWithContentDescription("Настройки").performClick()
            compose.waitForIdle()
            compose.onNodeWithContentDescription("Финансы: скоро").assertDoesNotExist()
        }
    }
}
