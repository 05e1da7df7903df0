package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.memory.onlineComputer
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An assistant's jobs through the client against the relay stand-in and the computer behind it. */
@RunWith(RobolectricTestRunner::class)
class AssistantsJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var client: HappierClient

    @After fun stop() {
        if (::client.isInitialized) client.stop(false)
        RelayStandIn.stop()
    }

    /** Signs in and lets the stand-in computer join; its machine id. */
    private suspend fun computer(): String {
        val (c, machine) = onlineComputer(tmp.newFolder())
        client = c
        return machine
    }

    /** Creates the assistant [name] on the stand-in computer. */
    private suspend fun assistant(name: String): Assistants.Assistant {
        val mid = computer()
        val sid = client.createAssistant(mid, name, "помогает с домом", "claude", "fox", null, null,
            Assistants.MemoryMode.Own) {}
        return Assistants.list(client.sessions.value.values, client.accountSettings.value).single { it.session.id == sid }
    }

    /** Create: the new chat is listed as an assistant under its name, with the chosen avatar and memory mode. */
    @Test fun createdAssistantIsListed() = runBlocking {
        val a = assistant("Тоша")
        val settings = client.accountSettings.value
        assertEquals("Тоша", a.name)
        assertEquals("fox", Assistants.avatarOf(settings, a.session))
        assertEquals(Assistants.MemoryMode.Own, Assistants.memoryModeOf(settings, a.session))
    }

    /** Memory page: «Уснуть сейчас» under the classic memory is refused as the computer says. */
    @Test fun sleepNowNeedsMemory2() = runBlocking {
        val a = assistant("Тоша")
        assertEquals("Не получилось: так умеет только «Память 2.0» — эта память разберётся ночью", NightLog.sleepNow(client, a.session.machineId!!, a))
    }

    /** Memory page: an edit over a fact the assistant changed meanwhile is refused, not written over. */
    @Test fun staleFactEditIsRefused() = runBlocking {
        val a = assistant("Тоша")
        val mid = a.session.machineId!!
        val dir = a.session.path!!
        val path = AssistantMemory.memoryDir(dir) + "/user.md"
        client.fsWrite(mid, path, "# Любит чай".encodeToByteArray(), create = true)
        val fact = AssistantMemory.list(client, mid, dir).single()
        client.fsWrite(mid, path, "# Любит кофе".encodeToByteArray())
        val refused = runCatching { AssistantMemory.save(client, mid, fact, "# Любит какао") }.exceptionOrNull()
        assertTrue(refused is HappierClient.FileChangedException)
        assertEquals("# Любит кофе", client.fsRead(mid, path).decodeToString())
    }
}
