/*
 * Runs the chat's forget flow against a ChatRelay kept in a temporary folder. The test seeds user
 * rows, builds the forget question from the normalized items, and carries it out through
 * ForgetMemory. It then reads the trash through ChatTrashLoad and restores or purges a batch. Each
 * step waits with relay.until for the transcript to reflect the previous one, because changes
 * arrive asynchronously. The second test checks only PurgeTrashedLambda's answer for a deletion
 * whose count is unknown.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.mutableStateOf
import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Forgetting messages of a chat into its trash on the relay stand-in, and putting them back or purging them. */
@RunWith(RobolectricTestRunner::class)
class ChatForgetTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The relay is created lazily so the TemporaryFolder rule has made its root before newFolder
     * is called; creating it at construction would run before the rule.
     */
    private val relay by lazy { ChatRelay(tmp.newFolder()) }
    private val client get() = relay.client
    private val sid get() = relay.sid

    @After fun stop() = relay.stop()

    private fun items(): List<ChatItem> =
        ChatNormalizer.normalize(client.transcript(sid).value.rows.values.sortedBy { it.seq })

    /**
     * Only user items are kept, so agent items never match these texts.
     */
    private fun texts() = items().filterIsInstance<ChatItem.User>().map { it.text }

    /** Forgets «row 1» as the message menu asks; the trash lists it; «restore» brings it back, a second forget is purged. */
    @Test fun forgetRestoreAndPurge() = runBlocking {
        relay.seed(3)
        client.openSession(sid, viewing = true)
        relay.until(::texts) { it.containsAll(listOf("row 0", "row 1", "row 2")) }
        val forgetting = mutableStateOf<ChatForget.Ask?>(null)
        val target = items().filterIsInstance<ChatItem.User>().single { it.text == "row 1" }
        // askForget puts the question into forgetting rather than returning it; the !! below fails
        // the test if nothing was asked.
        askForget(items(), "Агент", mutableStateOf(sid), client, client.sessions.value[sid], forgetting, target)
        val ask = forgetting.value!!
        assertEquals("Удалить сообщение?", ChatForget.title(ask))
        // getOrThrow rethrows a failed Result, so a failed forget fails the test here.
        ForgetMemory.forget(client, ChatForget.selected(sid, ask), ask.refs, emptyList()).getOrThrow()
        relay.until(::texts) { "row 1" !in it }

        // load is called again after each change, and the assertions expect each call to show the
        // trash as it is at that moment.
        val load = ChatTrashLoad(client, sid, null, "")
        val trashed = load()!!.items.single()
        assertEquals(1, trashed.messages)
        assertEquals(listOf("row 1"), ChatTrashedMessages(client, sid, "Агент")(trashed)!!.map { it.text })
        // The restore call is passed in as a lambda that returns its error; a null result from
        // wholeBackWords is what this test expects after a restore that went through.
        assertNull(ChatForget.wholeBackWords(ForgetMemory.restoreWhole(trashed, { client.restoreChatTrash(sid, trashed.batch).error }, null), 0L))
        // Message changes are synced first so the restored row reaches the transcript before the
        // wait.
        client.messageChanges.sync()
        relay.until(::texts) { "row 1" in it }
        assertEquals(emptyList<ForgetMemory.Trashed>(), load()!!.items)

        // forgetting is cleared so that the !! below reads the new question, not the one left over
        // from the first forget.
        forgetting.value = null
        askForgetAfter(items(), "Агент", client.sessions.value[sid], forgetting, items().filterIsInstance<ChatItem.User>().single { it.text == "row 1" })
        val after = forgetting.value!!
        ForgetMemory.forget(client, ChatForget.selected(sid, after), after.refs, emptyList()).getOrThrow()
        relay.until(::texts) { "row 2" !in it }
        // Purging the trash's single batch is expected to return null, after which the trash is
        // empty.
        assertNull(PurgeTrashedLambda(client, sid, null, null)(load()!!.items.single()))
        assertEquals(emptyList<ForgetMemory.Trashed>(), load()!!.items)
    }

    /** A deletion whose memories cannot be counted now is not purged. */
    @Test fun unknownCountIsNotPurged() = runBlocking {
        // countKnown = false is the case under test; the other arguments only fill the
        // constructor.
        val unknown = ForgetMemory.Trashed("b1", 0L, 1L, 2, inTrash = null, countKnown = false)
        assertEquals(ChatForget.PURGE_NOT_KNOWN, PurgeTrashedLambda(client, sid, "m1", null)(unknown))
    }
}
