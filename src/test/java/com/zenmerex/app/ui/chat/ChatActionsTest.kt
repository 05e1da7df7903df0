package com.zenmerex.app.ui.chat

import androidx.compose.runtime.mutableStateOf
import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ChatExport
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.ui.files.FileContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat's actions on one chat of the relay stand-in, as the chat screen's menus and sheets call them. */
@RunWith(RobolectricTestRunner::class)
class ChatActionsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val relay by lazy { ChatRelay(tmp.newFolder()) }
    private val client get() = relay.client
    private val sid get() = relay.sid

    @After fun stop() = relay.stop()

    private fun session() = client.sessions.value.getValue(sid)

    private fun items(): List<ChatItem> =
        ChatNormalizer.normalize(client.transcript(sid).value.rows.values.sortedBy { it.seq })

    /** Pin, rename, mark read and archive from the chat's menu. */
    @Test fun chatMenuActions() = runBlocking {
        pinChat(client, sid, mutableStateOf(client.pins.value))
        relay.until({ client.pins.value }) { sid in it }
        renameChat(client, sid, mutableStateOf("  Планы  "))
        relay.until(::session) { it.title == "Планы" }
        relay.seed(2)
        client.refreshSession(sid)
        markRead(client, sid, 0L)
        assertEquals(2L, session().lastViewedSessionSeq)
        archiveSession(client, sid)
        assertNotNull(session().archivedAt)
    }

    /** The session sheet's model, permission mode and plan-first choices go into the chat's metadata; "default" drops the model. */
    @Test fun sessionParameters() = runBlocking {
        applyModel(client, sid, "claude-standin")
        applyPermissionMode(client, sid, "acceptEdits")
        relay.until({ session().metadata }) { it["modelOverrideV1"]["modelId"].str == "claude-standin" && it["permissionMode"].str == "acceptEdits" }
        applyModel(client, sid, null)
        relay.until({ session().metadata }) { it["modelOverrideV1"] == null }
        Unit
    }

    /** The scheduled list once it shows what [ok] asks: a change comes from the relay's reply and again from the refresh its live event starts. */
    private suspend fun scheduledWhen(ok: (List<ScheduledItem>) -> Boolean) =
        withTimeout(10_000) { client.scheduled(sid).first(ok) }

    /** A scheduled message is edited, then sent now and answered; another is cancelled. */
    @Test fun scheduledMessages() = runBlocking {
        val later = System.currentTimeMillis() + 3_600_000
        client.openSession(sid, viewing = true)
        client.schedule(sid, "remind me", later, localId = "s1")
        client.schedule(sid, "drop me", later, localId = "s2")
        val first = scheduledWhen { l -> l.map { it.localId }.containsAll(listOf("s1", "s2")) }.first { it.localId == "s1" }
        editScheduledItem(client, sid, first, "remind me now", later)
        chatScheduledSend(client, sid, scheduledWhen { l -> l.any { it.localId == "s1" && it.text == "remind me now" } }.first { it.localId == "s1" })
        relay.until(::items) { all -> all.any { it is ChatItem.AgentText && it.text == "Получил: «remind me now» (3 слов)" } }
        chatScheduledCancel(client, sid, scheduledWhen { l -> l.none { it.localId == "s1" } }.single())
        scheduledWhen { it.isEmpty() }
        Unit
    }

    /** While the computer is away the queue holds: its messages are reordered, edited and deleted. */
    @Test fun pendingQueue() = runBlocking {
        relay.unlinkComputer()
        client.enqueue(sid, "one", Delivery.Queue, localId = "p1")
        client.enqueue(sid, "two", Delivery.Queue, localId = "p2")
        client.refreshPending(sid)
        reorderPendingList(client, sid, listOf("p2", "p1"))
        assertEquals(listOf("p2", "p1"), client.pending(sid).value.map { it.localId })
        editPendingItem(client, sid, client.pending(sid).value.first { it.localId == "p1" }, "uno")
        deletePendingItem(client, sid, client.pending(sid).value.first { it.localId == "p2" })
        assertEquals(listOf("uno"), client.pending(sid).value.map { it.text })
    }

    /** The chat's export: its messages as markdown under the chat's title. */
    @Test fun exportAsMarkdown() = runBlocking {
        relay.seed(2)
        val (rows, whole) = client.exportRows(sid)
        val md = exportChatMarkdown(rows, client, session(), AccountRef.fromCredentials(relay.creds), FileContext(null, sid, null, null),
            AgentKind.Claude, ChatExport.Options())
        assertTrue(whole)
        assertTrue(md.contains(session().title) && md.contains("row 0") && md.contains("row 1"))
    }
}

