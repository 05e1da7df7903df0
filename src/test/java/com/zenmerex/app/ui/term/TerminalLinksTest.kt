package com.zenmerex.app.ui.term

import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.ui.shell.Space
import com.zenmerex.app.core.net.ConnState
import com.zenmerex.stubs.relay.RelayStandIn
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings → «Компьютеры» → the stand-in computer → «Окно команд»: the terminal's links, its restart and a failed open. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TerminalLinksTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    /** Opens the computer's terminal from the start, [before] just ahead of the last tap. */
    private fun opened(before: () -> Unit = {}, then: () -> Unit) {
        AppRun.signedInWithChat(relay.url)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Работа")
            compose.onNode(hasContentDescription(Space.Apps.label, substring = true) and
                SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
            compose.onNodeWithContentDescription("Настройки").performClick()
            listOf("Компьютеры", "Stand-in computer").forEach { compose.tap(hasText(it)) }
            before()
            compose.tap(hasText("Окно команд"))
            then()
        }
    }

    /** Sends [line] from the terminal's command field. */
    private fun send(line: String) {
        compose.waitUntil(20_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput(line)
        compose.onNodeWithContentDescription("Отправить").performClick()
    }

    private fun typed(line: String, then: () -> Unit) = opened { send(line); then() }

    /** A link the terminal prints shows above it, and «Открыть» opens it on the phone. */
    @Test fun printedLinkOpens() = typed("echo https://example.org/x") {
        compose.tap(hasText("Открыть"), scroll = false)
        val view = AppRun.until { shadowOf(AppRun.app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        assertEquals("https://example.org/x", view.dataString)
    }

    /** A loopback sign-in address is not typed in: the computer opens it and the page says so. */
    @Test fun loopbackLinkGoesToTheComputer() = typed("${relay.url}/v1/features") {
        compose.waitForText("Компьютер открыл адрес входа — вход завершается в окне команд.")
    }

    /** `exit` ends the session; «Начать заново» opens a fresh terminal, which prints again. */
    @Test fun endedAndStartedAgain() = typed("exit") {
        compose.tap(hasText("Начать заново"), scroll = false)
        send("echo https://example.org/again")
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("https://example.org/again")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** With the relay out of reach the terminal does not open and says so; «Повторить» with the link back opens it. */
    @Test fun failedOpenRetried() = opened({ RelayStandIn.current!!.link(false) }) {
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("Повторить")).fetchSemanticsNodes().isNotEmpty() }
        RelayStandIn.current!!.link(true)
        compose.waitUntil(30_000) { AppRun.app.container.client.value!!.connection.value == ConnState.Connected }
        compose.tap(hasText("Повторить"), scroll = false)
        send("echo https://example.org/back")
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("https://example.org/back")).fetchSemanticsNodes().isNotEmpty() }
    }
}
