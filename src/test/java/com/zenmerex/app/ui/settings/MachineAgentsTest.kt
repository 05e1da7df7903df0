package com.zenmerex.app.ui.settings

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.term.TerminalLaunch
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Agent CLIs on a computer, against the relay and computer stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MachineAgentsTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private var client: HappierClient? = null

    @After fun stop() {
        client?.stop(false)
        RelayStandIn.stop()
    }

    /** The computer has no agent: one is installed there, its version shows, and "Войти" opens its sign-in in the terminal. */
    @Test fun detectInstallAndSignIn() {
        val base = RelayStandIn.start()
        val c = runBlocking {
            val (creds, _) = AuthService.createAccount(base, null)
            AuthService.approveLink(creds, AuthService.parseLink(RelayStandIn.computerLink())!!)
            HappierClient(creds, tmp.newFolder("cache"), tmp.newFolder("media")).also {
                it.start()
                withTimeout(15_000) { it.machines.first { m -> m.values.any { x -> x.active } } }
            }
        }
        client = c
        val machine = c.machines.value.values.first { it.active }
        var launched: TerminalLaunch? = null
        compose.setContent { MachineAgents(c, machine, onOpenTerminal = { launched = it }) }

        compose.waitUntil(20_000) { compose.onAllNodesWithText("Установить").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Установить")[0].performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("1.0.0", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Войти").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Войти")[0].performClick()
        assertEquals(machine.id, launched?.machineId)
        assertEquals(true, launched?.signInAgent != null)
    }
}
