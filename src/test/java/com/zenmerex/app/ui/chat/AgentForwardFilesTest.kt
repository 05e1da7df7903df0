package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.ForwardedMessage
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.outbox.OutboxItem
import com.zenmerex.app.core.sync.Delivery
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Forwarding files to an agent's chat: the outbox item is staged, then its files go to the chat's computer before it is sent. */
@RunWith(RobolectricTestRunner::class)
class AgentForwardFilesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val relay by lazy { ChatRelay(tmp.newFolder()) }

    @After fun stop() = relay.stop()

    private fun item() = OutboxItem("l1", relay.sid, "look", "look", emptyMap(), Delivery.Send, System.currentTimeMillis())

    private fun ref(a: AttachmentRef) = ForwardRef(null, "", listOf(ForwardedMessage("", "", true, attachments = listOf(a))))

    /** A local file is uploaded to the computer; the message then names it for the agent and carries its attachment meta. */
    @Test fun forwardedFileReachesTheComputer() = runBlocking {
        val file = tmp.newFile("note.txt").apply { writeText("hello file") }
        val forwards = AgentForwardFiles(relay.client)
        val staged = forwards.stage(item(), ref(AttachmentRef("note.txt", null, "text/plain", file.length(), file.path)), ForwardOptions())
        assertNotNull(staged.preparation)
        val saved = mutableListOf<OutboxItem>()
        val ready = forwards.prepare(staged) { saved += it }
        assertNull(ready.preparation)
        assertTrue(ready.text.contains("note.txt"))
        assertTrue("happierAttachments" in ready.extraMeta)
        assertTrue(saved.any { it.preparation?.get("done")?.get("0") != null })
    }

    /** A file that is gone fails for good: the failure is written on the item, and a retry fails at once without fetching. */
    @Test fun missingFileFailsForGood() = runBlocking {
        val forwards = AgentForwardFiles(relay.client)
        val staged = forwards.stage(item(), ref(AttachmentRef("gone.txt", null, "text/plain", 4L, "/nowhere/gone.txt")), ForwardOptions())
        val failed = forwards.prepare(staged) {}
        val why = failed.preparation!!["failed"].str
        assertNotNull(why)
        assertEquals(why, forwards.prepare(failed) {}.preparation!!["failed"].str)
    }
}
