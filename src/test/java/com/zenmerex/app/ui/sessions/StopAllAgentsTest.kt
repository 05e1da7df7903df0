/*
 * Composes only StopAllAgentsButton over OnlineComputerRule's client. The test taps the button,
 * then the confirming action, and waits for the sheet to report exactly one stopped agent.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenmerex.app.core.memory.OnlineComputerRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Stop all agents: asked, then every computer stops its chats and the sheet says how many. */
@RunWith(RobolectricTestRunner::class)
class StopAllAgentsTest {
    @get:Rule(order = 0) val online = OnlineComputerRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test fun askThenStop() {
        compose.setContent { StopAllAgentsButton(online.client) }
        compose.onNodeWithContentDescription(STOP_ALL).performClick()
        compose.onNodeWithText(STOP_ALL_ACTION).performClick()
        // Stopping takes a round trip to the computer, hence the 15 second wait.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Остановлено агентов: 1")).fetchSemanticsNodes().isNotEmpty() }
    }
}
