package com.zenmerex.app.core.sync

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.peers.decidePeerHold
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the app asks of the user's computer through the client: the doctor, node modules, connectors, an agent's sign-in, a node update. */
@RunWith(RobolectricTestRunner::class)
class MachineJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var client: HappierClient
    private lateinit var machine: String

    @Before fun up() = runBlocking {
        val base = RelayStandIn.start()
        val (creds, _) = AuthService.createAccount(base, null)
        AuthService.approveLink(creds, AuthService.parseLink(RelayStandIn.computerLink())!!)
        client = HappierClient(creds, tmp.newFolder("cache"), tmp.newFolder("media"))
        client.start()
        machine = withTimeout(15_000) { client.machines.first { it.isNotEmpty() } }.keys.single()
    }

    @After fun down() {
        client.stop(false)
        RelayStandIn.stop()
    }

    @Test fun doctorReportsTheComputer() = runBlocking {
        val out = MachineDoctor.run(AgentInstall.calls(client, machine)) as MachineDoctor.Outcome.Done
        assertEquals("linux", out.platform)
        assertTrue(out.findings.isNotEmpty())
    }

    @Test fun moduleInstallThenRemove() = runBlocking {
        val installed = NodeModules.install(client, machine, "stt") as NodeModules.Status.Ok
        assertEquals(listOf("stt"), installed.modules.map { it.id })
        assertTrue(NodeModules.remove(client, machine, "stt") > 0)
        assertEquals(emptyList<NodeModules.Module>(), (NodeModules.status(client, machine) as NodeModules.Status.Ok).modules)
    }

    /** Signing in an agent the computer does not have fails with the computer's reason, not a hang. */
    @Test fun agentSignInOfAMissingCliFails() = runBlocking {
        val session = AgentSignIn.Session(AgentInstall.calls(client, machine), "claude", "Claude")
        withTimeout(20_000) { session.run() }
        assertEquals(AgentSignIn.Phase.Failed, session.state.value.phase)
        assertEquals("not-installed", session.state.value.errorCode)
    }

    @Test fun connectorInstalledIsListedAndWorks() = runBlocking {
        MachineConnectors.install(client, machine, "fetch", emptyList(), emptyMap())
        val listed = MachineConnectors.list(client, machine).servers.single()
        assertEquals("fetch", listed.name)
        assertEquals(MachineConnectors.Status.State.Works, MachineConnectors.check(client, machine, listed.key).state)
    }

    /** "Update now" goes to the computer through the account's KV; the computer takes it. */
    @Test fun nodeUpdateIsTaken() = runBlocking {
        assertEquals(null, client.askNodeUpdate(machine, "phone", busy = false))
    }

    /** An agent's CLI installed on the computer, then signed in from the phone. */
    @Test fun agentCliInstallThenSignIn() = runBlocking {
        val claude = AgentTools.all.first { it.id == "claude" }
        assertTrue(AgentTools.install(client, machine, claude).ok)
        val session = AgentSignIn.Session(AgentInstall.calls(client, machine), "claude", "Claude")
        withTimeout(20_000) { session.run() }
        assertEquals(AgentSignIn.Phase.Done, session.state.value.phase)
    }

    /** The owner's decision on a message held for a peer goes to the chat's computer: approved, it is let through. */
    @Test fun peerHoldDecision() = runBlocking {
        val chat = withTimeout(15_000) { client.sessions.first { it.isNotEmpty() } }.keys.first()
        assertEquals(PeerHolds.Answer.Ok(false), client.decidePeerHold(chat, "hold-1", approve = true))
        assertTrue(client.decidePeerHold(chat, "hold-1", approve = false) is PeerHolds.Answer.Failed)
    }
}
