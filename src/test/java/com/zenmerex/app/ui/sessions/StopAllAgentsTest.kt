package com.zenmerex.app.ui.sessions

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenmerex.app.core.memory.onlineComputer
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Stop all agents: asked, then every computer stops its chats and the sheet says how many. */
@RunWith(RobolectricTestRunner::class)
class StopAllAgentsTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private var client: HappierClient? = null

    @After fun stop() {
        client?.stop(false)
        RelayStandIn.stop()
    }

    @Test fun askThenStop() {
        val (c, _) = runBlocking { onlineComputer(tmp.newFolder()) }.also { client = it.first }
        compose.setContent { StopAllAgentsButton(c) }
        compose.onNodeWithContentDescription(STOP_ALL).performClick()
        compose.onNodeWithText(STOP_ALL_ACTION).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Остановлено агентов: 1")).fetchSemanticsNodes().isNotEmpty() }
    }
}
