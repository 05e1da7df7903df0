package com.zenmerex.app.ui.settings

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.zenmerex.app.core.memory.OnlineComputerRule
import com.zenmerex.app.core.term.TerminalLaunch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Agent CLIs on a computer, against the relay and computer stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MachineAgentsTest {
    @get:Rule(order = 0) val online = OnlineComputerRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    /** The computer has no agent: one is installed there, its version shows, and "Войти" opens its sign-in in the terminal. */
    @Test fun detectInstallAndSignIn() {
        val c = online.client
        val machine = runBlocking { withTimeout(15_000) { c.machines.first { it[online.machineId]?.active == true } } }.getValue(online.machineId)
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
