package com.zenmerex.app.ui.apps

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.memory.OnlineComputerRule
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Connectors on the computer stand-in: a server the computer holds is listed, its page checks it, and removal takes it off the computer. */
@RunWith(RobolectricTestRunner::class)
class ConnectorsScreenTest {
    @get:Rule(order = 0) val online = OnlineComputerRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun listCheckRemove() {
        val c = online.client
        val mid = online.machineId
        runBlocking { MachineConnectors.install(c, mid, "github", emptyList(), emptyMap()) }
        compose.setContent { ConnectorsScreen(c, onBack = {}) }
        waitForText("github")
        compose.onNodeWithText("github").performClick()
        compose.onNodeWithText("Проверить сейчас").performClick()
        waitForText("работает")
        compose.onNodeWithText("Удалить с компьютера").performScrollTo().performClick()
        compose.onNodeWithText("Удалить").performClick()
        compose.waitUntil(10_000) { runBlocking { MachineConnectors.list(c, mid) }.servers.isEmpty() }
        waitForText("Серверов пока нет")
    }
}
