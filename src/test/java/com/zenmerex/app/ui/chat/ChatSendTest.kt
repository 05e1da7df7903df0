package com.zenmerex.app.ui.chat

import android.content.Context
import androidx.compose.ui.text.input.TextFieldValue
import androidx.test.core.app.ApplicationProvider
import com.zenmerex.app.AndroidPrefStore
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.ForwardedMessage
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.voice.AndroidAudioRecorder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sending from a chat's controller, built on the chat's environment as the app builds it, against the relay and computer stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ChatSendTest {
    @get:Rule val tmp = TemporaryFolder()
    private val relay by lazy { ChatRelay(tmp.newFolder()) }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After fun stop() {
        scope.cancel()
        relay.stop()
    }

    private fun items(): List<ChatItem> =
        ChatNormalizer.normalize(relay.client.transcript(relay.sid).value.rows.values.sortedBy { it.seq })

    private fun chat(sid: String = relay.sid): ChatController {
        runBlocking { relay.client.openSession(sid, viewing = true) }
        val app = ApplicationProvider.getApplicationContext<Context>()
        val prefs = AppPrefs(AndroidPrefStore(app.getSharedPreferences("chat-send", Context.MODE_PRIVATE)))
        val env = ChatEnv(File(tmp.root, "spool"), { AndroidAudioRecorder(app) }, { null })
        return ChatController(env, prefs, relay.client, sid, scope)
    }

    /** The draft goes out as the user's message, shown as outgoing until the relay has it, and the agent answers; an empty draft is not sent. */
    @Test fun sendTextAndTheAgentAnswers() {
        val chat = chat()
        chat.setDraft(TextFieldValue("   "))
        assertFalse(chat.send())
        chat.setDraft(TextFieldValue("hello there"))
        assertTrue(chat.send())
        assertEquals("", chat.draft.value.text)
        relay.until(::items) { all -> all.any { it is ChatItem.AgentText && it.text == "Получил: «hello there» (2 слов)" } }
        assertEquals(listOf("hello there"), items().filterIsInstance<ChatItem.User>().map { it.text })
        relay.until({ chat.outgoing.value }) { it.isEmpty() }
    }

    /** A reply carries the quoted message, and a forward the forwarded one, into the chat's rows. */
    @Test fun replyAndForward() {
        val chat = chat()
        chat.replyTo(ReplyRef("m1", 1, null, "Агент", "earlier answer", false))
        chat.setDraft(TextFieldValue("and this"))
        chat.send()
        val reply = relay.until(::items) { all -> all.any { it is ChatItem.User && it.replyTo != null } }
            .filterIsInstance<ChatItem.User>().single()
        assertEquals("earlier answer", reply.replyTo!!.excerpt)
        assertEquals(null, chat.replying.value)

        val ref = ForwardRef(relay.sid, "Чат", listOf(ForwardedMessage("Агент", "forward me", false)))
        assertTrue(runBlocking { chat.forward(relay.sid, ref, "look", ForwardOptions()) }.ok)
        val forwarded = relay.until(::items) { all -> all.any { it is ChatItem.User && it.forward != null } }
            .filterIsInstance<ChatItem.User>().first { it.forward != null }
        assertEquals("forward me", forwarded.forward!!.items.single().text)
    }

    /** «Отправить ещё раз» sends only that text: the reply being written and its draft stay in the composer. */
    @Test fun resendLeavesTheComposerAlone() {
        val chat = chat()
        chat.replyTo(ReplyRef("m1", 1, null, "Агент", "earlier answer", false))
        chat.setDraft(TextFieldValue("half written"))
        chat.resend("once more")
        val sent = relay.until(::items) { all -> all.any { it is ChatItem.User && it.text == "once more" } }
            .filterIsInstance<ChatItem.User>().single()
        assertEquals(null, sent.replyTo)
        assertEquals("earlier answer", chat.replying.value?.excerpt)
        assertEquals("half written", chat.draft.value.text)
    }

    /** A message put on the schedule is listed as scheduled; undoing it cancels it and gives the text back to the draft. */
    @Test fun scheduledSendAndUndo() {
        val chat = chat()
        chat.setDraft(TextFieldValue("wake me"))
        chat.send(deliverAt = System.currentTimeMillis() + 3_600_000)
        val item = relay.until({ relay.client.scheduled(relay.sid).value }) { it.isNotEmpty() }.single()
        chat.undoScheduled(ChatController.ScheduledSend(item.localId, relay.sid, item.deliverAt, "wake me"))
        relay.until({ relay.client.scheduled(relay.sid).value }) { it.isEmpty() }
        relay.until({ chat.draft.value.text }) { it == "wake me" }
    }

    /** A message the relay refuses stays in the chat as failed, and can be taken back into the composer. */
    @Test fun refusedSendStaysFailedAndReturnsToTheComposer() {
        val chat = chat("ses_gone")
        chat.setDraft(TextFieldValue("lost words"))
        chat.send()
        val failed = relay.until({ chat.outgoing.value }) { it.singleOrNull()?.state == "failed" }.single()
        assertTrue(failed.error!!.isNotBlank())
        chat.restoreToComposer(failed.localId)
        assertEquals("lost words", chat.draft.value.text)
        relay.until({ chat.outgoing.value }) { it.isEmpty() }
    }
}
