package com.zenmerex.app.ui.term

import com.zenmerex.app.core.memory.onlineComputer
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.term.MachineTerminal
import com.zenmerex.app.core.term.TermLinks
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A terminal on the computer, driven the way TerminalPage drives it: typed input comes back on the screen, `exit` ends it. */
@RunWith(RobolectricTestRunner::class)
class TerminalTest {
    @get:Rule val tmp = TemporaryFolder()
    private var client: HappierClient? = null

    @After fun stop() {
        client?.stop(false)
        RelayStandIn.stop()
    }

    @Test fun typeAndExit() = runBlocking {
        val (c, mid) = onlineComputer(tmp.newFolder()).also { client = it.first }
        val term = MachineTerminal({ method, params -> c.machineRpc(mid, method, params, 30_000L) }, "t1", "echo hello")
        val run = launch(Dispatchers.Default) { term.run() }
        withTimeout(15_000) { term.screen.first { s -> s != null && s.lines.any { line -> line.joinToString("") { it.text }.contains("echo hello") } } }
        term.send("exit\r")
        assertEquals(MachineTerminal.State.Ended(0), withTimeout(15_000) { term.state.first { it is MachineTerminal.State.Ended } })
        run.join()
    }

    /** A login link on the computer's own loopback goes to the computer; an outside link does not. */
    @Test fun loopbackLinks() {
        assertEquals("http://localhost:1455/auth/callback?code=x", TermLinks.loopback("http://localhost:1455/auth/callback?code=x"))
        assertNull(TermLinks.loopback("https://example.org/callback?code=x"))
    }
}
