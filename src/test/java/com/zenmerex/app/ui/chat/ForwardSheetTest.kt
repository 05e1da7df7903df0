/*
 * Forwards one message to two chats through ForwardSheet. A second chat on the same machine is
 * made by a machine RPC. The sheet gets LocalForwarder, which routes each target to
 * ChatController.forward. The test ticks two rows, types a comment and sends, then waits for
 * onDismiss and checks the result from onResult. Finally it opens each chat and reads the
 * forwarded user item from its normalized transcript.
 */
package com.zenmerex.app.ui.chat

import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.zenmerex.app.AndroidPrefStore
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.ForwardedMessage
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.voice.AndroidAudioRecorder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Forwarding a message to several chats from the forward sheet, through the chat's controller, on the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class ForwardSheetTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Lazy, so the relay is built inside the test, after the TemporaryFolder rule has made its
     * root.
     */
    private val relay by lazy { ChatRelay(tmp.newFolder()) }
    /**
     * With SupervisorJob, one failing child does not cancel the other jobs of the sheet and the
     * controller.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * The scope is cancelled before the relay and client stop.
     */
    @After fun stop() {
        scope.cancel()
        relay.stop()
    }

    /**
     * Returns only the user items that carry a forward, oldest first by seq.
     */
    private fun forwarded(sid: String) = ChatNormalizer.normalize(relay.client.transcript(sid).value.rows.values.sortedBy { it.seq })
        .filterIsInstance<ChatItem.User>().filter { it.forward != null }

    /** Two chats ticked, a comment typed: each chat gets the forwarded message with the comment, and the sheet closes. */
    @Test fun forwardToTwoChats() {
        val client = relay.client
        // refreshMachines fills the machines flow first; single() needs exactly one linked
        // machine.
        val machine = runBlocking { client.refreshMachines(); client.machines.value.keys.single() }
        // The adopt call returns the new session's id, and refreshSession fetches that session so
        // it can appear in the client's sessions.
        val second = runBlocking { client.machineRpc(machine, "daemon.directSessions.adopt", jsonOf("remoteSessionId" to "two", "path" to "/home/standin/two"))["sessionId"].str!!.also { client.refreshSession(it) } }
        relay.until({ client.sessions.value.keys }) { second in it }
        val app = ApplicationProvider.getApplicationContext<Context>()
        val prefs = AppPrefs(AndroidPrefStore(app.getSharedPreferences("forward", Context.MODE_PRIVATE)))
        val chat = ChatController(ChatEnv(File(tmp.root, "spool"), { AndroidAudioRecorder(app) }, { null }), prefs, client, relay.sid, scope)
        val ref = ForwardRef(relay.sid, "Чат", listOf(ForwardedMessage("Агент", "forward me", false)))
        var closed = false
        var result: ForwardMany.Result? = null
        compose.setContent {
            // The sheet calls this function once per ticked target; a null comment is passed on as
            // an empty string.
            CompositionLocalProvider(LocalForwarder provides { target, what, comment, options -> chat.forward(target, what, comment.orEmpty(), options) }) {
                ForwardSheet(client, onDismiss = { closed = true }, scope = scope, onResult = { result = it }, source = ref, closeOnSuccess = true)
            }
        }
        // These are the toggleable rows under the forward list tag; the first two are clicked, and
        // the test expects them to be the two chats checked below.
        val rows = compose.onAllNodes(isToggleable() and hasAnyAncestor(hasTestTag(FORWARD_LIST_TAG)))
        repeat(2) { rows[it].performClick() }
        compose.onNodeWithTag(FORWARD_COMMENT_TAG).performTextInput("see this")
        compose.onNodeWithTag(FORWARD_SEND_TAG).performClick()
        // The test treats the onDismiss call as the end of the send; it gives it up to 15 seconds.
        compose.waitUntil(15_000) { closed }
        assertTrue(result!!.failed.isEmpty())
        assertEquals(2, result!!.outcomes.size)
        for (sid in listOf(relay.sid, second)) {
            // The session is opened for viewing, so its transcript is loaded before the forwarded
            // item is read from it.
            runBlocking { client.openSession(sid, viewing = true) }
            val got = relay.until({ forwarded(sid) }) { it.isNotEmpty() }.single()
            assertEquals("forward me", got.forward!!.items.single().text)
            // The comment only has to appear somewhere in the item's text; the text does not have
            // to equal it.
            assertTrue(got.text.contains("see this"))
        }
    }
}
