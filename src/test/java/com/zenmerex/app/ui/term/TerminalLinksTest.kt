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
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings → «Компьютеры» → the stand-in computer → «Окно команд»: the terminal's links and its restart. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TerminalLinksTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    /** Opens the computer's terminal from the start and sends [line] from its command field. */
    private fun typed(line: String, then: () -> Unit) {
        AppRun.signedInWithChat(relay.url)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Работа")
            compose.onNode(hasContentDescription(Space.Apps.label, substring = true) and
                SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
            compose.onNodeWithContentDescription("Настройки").performClick()
            listOf("Компьютеры", "Stand-in computer", "Окно команд").forEach { compose.tap(hasText(it)) }
            compose.waitUntil(20_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasSetTextAction()).performTextInput(line)
            compose.onNodeWithContentDescription("Отправить").performClick()
            then()
        }
    }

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
        compose.onNode(hasSetTextAction()).performTextInput("echo https://example.org/again")
        compose.onNodeWithContentDescription("Отправить").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("https://example.org/again")).fetchSemanticsNodes().isNotEmpty() }
    }
}
