package com.zenmerex.app.ui.term

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import com.zenmerex.app.core.memory.OnlineComputerRule
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.AgentInstall
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An agent's sign-in page on the computer stand-in. */
@RunWith(RobolectricTestRunner::class)
class AgentSignInPageTest {
    @get:Rule(order = 0) val online = OnlineComputerRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    /** With the agent's CLI on the computer, the sign-in runs there as a task and the page says it is done. */
    @Test fun signedIn() {
        val c = online.client
        runBlocking {
            AgentInstall.calls(c, online.machineId).call("capabilities.invoke", jsonOf("method" to "start", "params" to jsonOf(
                "spec" to jsonOf("kind" to "provider.cli.install.v1", "params" to jsonOf("providerId" to "codex")))), 30_000L)
        }
        compose.setContent { AgentSignInPage(c, online.machineId, "codex", "Codex", onBack = {}) }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Готово: Codex вошёл в аккаунт.")).fetchSemanticsNodes().isNotEmpty() }
    }
}
