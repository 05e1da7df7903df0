package com.zenmerex.app.core.memory

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.AssistantMemoryDemo
import com.zenmerex.app.ui.memory.ConnectomeWorldDemo
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Shared memory blocks on a computer behind the relay stand-in: create, rename, readers, areas. */
@RunWith(RobolectricTestRunner::class)
class MemoryBlocksTest {
    @get:Rule val tmp = TemporaryFolder()
    private var client: HappierClient? = null

    @After fun stop() {
        client?.stop(false)
        RelayStandIn.stop()
    }

    private suspend fun computer() = onlineComputer(tmp.newFolder()).also { client = it.first }

    @Test fun blockLifecycle() = runBlocking {
        val (c, mid) = computer()
        val made = MemoryBlocks.create(c, mid, "Семья")
        assertEquals(listOf("Семья"), MemoryBlocks.list(c, mid).map { it.name })

        val renamed = MemoryBlocks.rename(c, mid, made.id, "Дом")
        assertEquals("Дом", renamed.title)
        // A reader id is the machine id, a slash and a name.
        val read = MemoryBlocks.setReaders(c, mid, made.id, listOf("$mid/luna"))
        assertTrue(read.readBy("$mid/luna"))
        val open = MemoryBlocks.setOpen(c, mid, made.id, "$mid/luna", listOf("дом"))
        // With the single word "дом" open to that reader, openWords gives "видит: дом".
        assertEquals("видит: дом", MemoryBlocks.openWords(open.openTo("$mid/luna"), open.areas))

        val parts = listOf(MemoryBlocks.Part.Ready("работа"), MemoryBlocks.Part.Query("железо"))
        val saved = MemoryBlocks.saveArea(c, mid, made.id, null, "Мастерская", parts)
        assertEquals(parts, saved.areas.single().parts)
        val deleted = MemoryBlocks.deleteArea(c, mid, made.id, saved.areas.single().id)
        assertTrue(deleted.areas.isEmpty())
    }

    /** An area name the block already has is refused as NameTaken; a computer refusal reads as Connectome.Failed. */
    @Test fun refusals() = runBlocking {
        val (c, mid) = computer()
        val b = MemoryBlocks.create(c, mid, "Работа")
        MemoryBlocks.saveArea(c, mid, b.id, null, "Проекты", listOf(MemoryBlocks.Part.Ready("работа")))
        try {
            // The name differs from "Проекты" only by letter case and is still refused as
            // NameTaken.
            MemoryBlocks.saveArea(c, mid, b.id, null, "проекты", listOf(MemoryBlocks.Part.Ready("дом")))
            fail("a taken area name is saved")
        } catch (_: MemoryBlocks.NameTaken) {}
        try {
            // "mb-missing" is an id the computer doesn't know, so its not_found code comes back as
            // Connectome.Failed carrying errorText's message.
            MemoryBlocks.rename(c, mid, "mb-missing", "X")
            fail("a missing block is renamed")
        } catch (e: Connectome.Failed) {
            assertEquals(Connectome.errorText("not_found"), e.message)
        }
        // Previewing with the query "?" gives null rather than throwing.
        assertEquals(null, MemoryBlocks.preview(c, mid, b.id, "?"))
    }

    /** In the memory preview an area saved after another was deleted gets an id no other area has. */
    @Test fun previewAreaIdsStayApart() = runBlocking {
        // A seeded demo client with the "demo-pc" machine, needing neither the relay nor
        // computer().
        val c = AssistantMemoryDemo.client().also { AssistantMemoryDemo.seed(it, world = true) }
        val b = ConnectomeWorldDemo.BLOCK
        val parts = listOf(MemoryBlocks.Part.Ready("дом"))
        val first = MemoryBlocks.saveArea(c, "demo-pc", b, null, "Сад", parts).areas.single().id
        MemoryBlocks.saveArea(c, "demo-pc", b, null, "Гараж", parts)
        MemoryBlocks.deleteArea(c, "demo-pc", b, first)
        val ids = MemoryBlocks.saveArea(c, "demo-pc", b, null, "Баня", parts).areas.map { it.id }
        // Гараж and Баня remain, so a set size of 2 proves that Баня did not take Гараж's id.
        assertEquals(2, ids.toSet().size)
    }
}
