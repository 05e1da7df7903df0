package com.zenmerex.app.phonenode

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.ui.shell.Space
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Installing the phone node from its page, reached as a user does (Apps → Settings → «Узел на этом телефоне»): here
 * the app's native proot is not there, so the install stops at its first step (before any download) and the page says
 * why, with the install card back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PhoneNodeInstallTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()
    @get:Rule val rules = AppRun.withStartup(compose)

    @Test fun failedInstallIsShown() {
        AppRun.signedIn(relay.url)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Работа")
            compose.onNode(hasContentDescription(Space.Apps.label, substring = true) and
                SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
            compose.onNodeWithContentDescription("Настройки").performClick()
            compose.tap(hasText("Узел на этом телефоне"))
            compose.waitForText("не установлен")
            compose.tap(hasText("Установить и включить"), scroll = false)
            val error = AppRun.until { PhoneNode.state.value.error }
            assertTrue(error, error.contains("proot"))
            compose.waitForText("Не получилось: $error")
            compose.onNodeWithText("Установить и включить").assertExists()
            assertEquals(null, PhoneNode.readConfig(PhoneNode.layout(AppRun.app)))
        }
    }
}
