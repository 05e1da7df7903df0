package com.zenmerex.app.ui.apps

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.memory.OnlineComputerRule
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.net.ConnState
import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Connectors on the computer stand-in: a server the computer holds is listed, its page checks it, and removal takes it off the computer; a store that failed to load is asked again. */
@RunWith(RobolectricTestRunner::class)
class ConnectorsScreenTest {
    @get:Rule(order = 0) val online = OnlineComputerRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    private fun waitForText(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun listCheckRemove() {
        val c = online.client
        val mid = online.machineId
        runBlocking { MachineConnectors.install(c, mid, "github", emptyList(), emptyMap()) }
        compose.setContent { ConnectorsScreen(c, onBack = {}) }
        waitForText("github")
        compose.onNodeWithText("github").performClick()
        compose.onNodeWithText("Проверить сейчас").performClick()
        waitForText("работает")
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Удалить с компьютера") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Удалить с компьютера").performScrollTo().performClick()
        compose.onNodeWithText("Удалить").performClick()
        compose.waitUntil(10_000) { runBlocking { MachineConnectors.list(c, mid) }.servers.isEmpty() }
        waitForText("Серверов пока нет")
    }

    /** A server not yet wired into the computer's Codex shell: «Добавить» on its page wires it in. */
    @Test fun shellAdded() {
        val c = online.client
        val mid = online.machineId
        runBlocking {
            AgentInstall.calls(c, mid).call("capabilities.invoke", jsonOf("method" to "start", "params" to jsonOf(
                "spec" to jsonOf("kind" to "provider.cli.install.v1", "params" to jsonOf("providerId" to "codex")))), 30_000L)
            MachineConnectors.install(c, mid, "github", emptyList(), emptyMap())
        }
        compose.setContent { ConnectorsScreen(c, onBack = {}) }
        waitForText("github")
        compose.onNodeWithText("github").performClick()
        compose.onNodeWithText("Добавить").performScrollTo().performClick()
        compose.waitUntil(10_000) { runBlocking { MachineConnectors.list(c, mid) }.servers.single().inShell("codex") }
        waitForText("подключён")
    }

    /** A server that needs signing in shows «Вход»: its page is opened, the code from it pasted, and the server works. */
    @Test fun signedInWithAPastedCode() {
        val c = online.client
        val relay = RelayStandIn.current!!
        relay.computer.offer(relay.store.accounts.values.first { online.machineId in it.machines }, "notion", login = true)
        runBlocking { MachineConnectors.install(c, online.machineId, "notion", emptyList(), emptyMap()) }
        compose.setContent { ConnectorsScreen(c, onBack = {}) }
        waitForText("notion")
        compose.onNodeWithText("notion").performClick()
        compose.onNodeWithText("Открыть страницу входа").performScrollTo().performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("код-42")
        compose.onNodeWithText("Готово").performScrollTo().performClick()
        compose.waitUntil(10_000) { runBlocking { MachineConnectors.list(c, online.machineId) }.servers.single().status?.state == MachineConnectors.Status.State.Works }
    }

    /** The store asked while the relay is out of reach says so with «Повторить»; once it is back, that shows the catalog's match. */
    @Test fun storeFailsThenRetries() {
        val relay = RelayStandIn.current!!
        relay.computer.offer(relay.store.accounts.values.first { online.machineId in it.machines }, "github")
        compose.setContent { ConnectorsScreen(online.client, onBack = {}) }
        compose.onNodeWithText("Магазин").performClick()
        relay.link(false)
        compose.onNode(hasSetTextAction()).performTextInput("git")
        waitForText("Повторить")
        relay.link(true)
        compose.waitUntil(30_000) { online.client.connection.value == ConnState.Connected }
        compose.onNodeWithText("Повторить").performClick()
        waitForText("github")
    }
}
