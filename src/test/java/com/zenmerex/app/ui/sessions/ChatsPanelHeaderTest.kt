/*
 * Starts MainActivity on a 1280×800 dp screen, signed in against one relay that serves every test
 * in the class, and drives the chats panel header through Compose. State is read straight from
 * AppRun.app.container. After the switcher tap, the test checks that prefs keep a machine filter
 * for the active server, equal to the machine picked. The closing wait expects exactly one stopped
 * agent.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The chats panel's header in the shell from the start: the server switcher picks a computer to show chats of; stop all agents stops the computer's agent. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class ChatsPanelHeaderTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    /**
     * An empty compose rule hosts no content itself: the activity started by ActivityScenario
     * supplies it, and AppRun.withStartup wraps the rule.
     */
    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    private fun waitFor(matcher: androidx.compose.ui.test.SemanticsMatcher) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test fun switcherPicksAComputerAndStopAllStopsItsAgent() {
        AppRun.signedInWithChat(relay.url)
        ActivityScenario.launch(MainActivity::class.java).use {
            val client = AppRun.app.container.client.value!!
            // Blocks until the client knows at least one machine, then takes the first.
            val machine = AppRun.until { client.machines.value.values.firstOrNull() }
            // Waits for the switcher to name this machine: its content description must contain
            // both "Сервер " and the host.
            waitFor(hasContentDescription("Сервер ", substring = true) and hasContentDescription(machine.host, substring = true))
            compose.onNode(hasContentDescription("Сервер ", substring = true)).performClick()
            compose.onNodeWithText("Все компьютеры").assertExists()
            // The host text can match more than one node, so the last match is the one clicked.
            compose.onAllNodes(hasText(machine.host)).onLast().performClick()
            val prefs = AppRun.app.container.prefs
            // An absent active server id becomes an empty string. The filter is polled until it is
            // non-null, so the assertion below does not race the write.
            AppRun.until { prefs.machineFilter(AppRun.app.container.servers.activeId.value.orEmpty()) }
            assertEquals(machine.id, prefs.machineFilter(AppRun.app.container.servers.activeId.value.orEmpty()))

            compose.onNodeWithContentDescription(STOP_ALL).performClick()
            compose.onNodeWithText(STOP_ALL_ACTION).performClick()
            waitFor(hasText("Остановлено агентов: 1"))
        }
    }
}
