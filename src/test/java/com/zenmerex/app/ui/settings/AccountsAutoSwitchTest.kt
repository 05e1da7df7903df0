/*
 * Signs two Codex accounts into the client's accounts store before the activity starts, so the
 * settings page already lists both. The test then opens a phone-sized MainActivity, goes Apps →
 * Настройки → «Аккаунты ИИ», and taps the auto-switch row. The outcome is read from the store's
 * state rather than from the screen. The relay here is a per-test rule, so each test gets a fresh
 * one.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.ui.shell.Space
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** «Аккаунты ИИ» with two ChatGPT subscriptions signed in: their auto-switch. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountsAutoSwitchTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules = AppRun.withStartup(compose)
    @get:Rule val relay = AppRun.Relay()

    /** Turned on, the two accounts take turns: the agent's default is their group. */
    @Test fun autoSwitchTurnedOn() {
        AppRun.signedIn(relay.url)
        val store = AppRun.app.container.client.value!!.accounts
        runBlocking {
            for (name in listOf("Первый", "Второй")) {
                // Each pass opens a device sign-in, fetches its verificationUrl as a visit from
                // the user, then finishes it under the given name.
                val device = store.startCodex()
                URL(device.verificationUrl).readText()
                store.finishCodex(device, name, false)
            }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Работа")
            // Both conditions are needed: the label must be in the content description and the
            // node must have the Tab role, so no other node with the same label matches.
            compose.onNode(hasContentDescription(Space.Apps.label, substring = true) and
                SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
            compose.onNodeWithContentDescription("Настройки").performClick()
            compose.tap(hasText("Аккаунты ИИ"))
            compose.tap(hasText("Автопереключение аккаунтов"))
            // Waits until the state the screen wrote reports auto-switch on for "codex".
            compose.waitUntil(20_000) { store.state.value.autoSwitch("codex") }
        }
    }
}
