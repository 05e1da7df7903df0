/*
 * Composes InboxScreen directly over OnlineComputerRule's client. It passes in an InboxFailures, a
 * callback that records opened chat ids and an InboxFeed, and checks both the screen and those
 * objects after each tap. For agent requests and failed turns, the test writes to the relay's
 * session record first. refreshSession then pulls the record into the client before composition,
 * so the screen shows it on its first frame. onAllNodesWithTextCount lets the waits check that a
 * row has gone.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenmerex.app.core.inbox.InboxChannel
import com.zenmerex.app.core.inbox.InboxFailures
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.memory.OnlineComputerRule
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The inbox screen against the relay stand-in: a feed event opens its chat and is read; the channel switch hides the feed; permission answers; a failure. */
@RunWith(RobolectricTestRunner::class)
class InboxScreenTest {
    /**
     * Order 0 sets up the online client before the compose rule and tears it down after.
     */
    @get:Rule(order = 0) val online = OnlineComputerRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test fun feedReadAndChannelToggle() {
        val c = online.client
        val feed = InboxFeed(null)
        // The item names chat s1, so opening it must hand "s1" to the callback.
        feed.add(InboxFeed.Item("run:1", InboxFeed.Kind.Info, "s1", "Утренняя сводка", "Сработало в 09:00", System.currentTimeMillis()))
        val opened = mutableListOf<String>()
        compose.setContent { InboxScreen(c, InboxFailures(), { opened += it }, feed = feed) }

        compose.onNodeWithText("Утренняя сводка").performClick()
        assertEquals(listOf("s1"), opened)
        assertNotNull(feed.items.value.single().readAt)

        // The channel switch writes to the account settings. The first wait is for that write, the
        // second for the feed row to leave the screen.
        compose.onNodeWithText("Лента событий").performClick()
        compose.waitUntil(10_000) { !InboxChannel.shown(c.accountSettings.value) }
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("Утренняя сводка") == 0 }
    }

    /** Two permission requests of an agent on the computer, one allowed, one refused, and a held message let through:
     *  each leaves the inbox with the computer's answer. */
    @Test fun permissionsAndHeldMessage() {
        val c = online.client
        val sid = c.sessions.value.keys.first()
        val session = RelayStandIn.current!!.store.accounts.values.firstNotNullOf { it.sessions[sid] }
        // Two tool requests, r1 (Bash, createdAt 1) and r2 (Write, createdAt 2), plus one held
        // message from s2 under PeerHolds.STATE, all in the agent state the relay holds.
        session.agentState = jsonOf("requests" to jsonOf("r1" to jsonOf("tool" to "Bash", "createdAt" to 1), "r2" to jsonOf("tool" to "Write", "createdAt" to 2)),
            PeerHolds.STATE to jsonOf("pending" to listOf(jsonOf("key" to "h1", "from" to "s2", "text" to "Привет", "heldAt" to 3))))
        runBlocking { c.refreshSession(sid) }
        compose.setContent { InboxScreen(c, InboxFailures(), {}, feed = InboxFeed(null)) }

        // The first «Разрешить» is taken to be Bash's: the wait below and the final check that r1
        // is "approved" both depend on that.
        compose.onAllNodes(hasText("Разрешить"))[0].performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Просит: Bash") == 0 }
        compose.onNodeWithText("Отклонить").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Просит: Write") == 0 }
        compose.onNodeWithText("Пропустить").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Ждут решения") == 0 }
        // Reads the relay's own record, so the answers are checked after they reached the relay.
        // r1 and r2 must be completed as approved and denied, and the single held message must
        // carry the decision "approve".
        val state = session.agentState.jsonObject
        val done = state["completedRequests"]!!.jsonObject
        assertEquals(listOf("approved", "denied"), listOf("r1", "r2").map { done[it]!!.jsonObject["status"]!!.jsonPrimitive.content })
        assertEquals("approve", PeerHolds.pending(state).single().decision)
    }

    /** A chat whose last turn failed shows under «Не получилось»: «Открыть» opens it, «Скрыть» hides this failure. */
    @Test fun failureOpenedAndHidden() {
        val c = online.client
        val sid = c.sessions.value.keys.first()
        // Marks the chat's last turn as failed on the relay side; the refresh below brings that
        // into the client.
        RelayStandIn.current!!.store.accounts.values.firstNotNullOf { it.sessions[sid] }.latestTurnStatus = "failed"
        runBlocking { c.refreshSession(sid) }
        val failures = InboxFailures()
        val opened = mutableListOf<String>()
        compose.setContent { InboxScreen(c, failures, { opened += it }, feed = InboxFeed(null)) }

        compose.onNodeWithText("Открыть").performClick()
        assertEquals(listOf(sid), opened)
        compose.onNodeWithText("Скрыть").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Не получилось") == 0 }
        // Hiding records the failure keyed by its session id, and only that id.
        assertEquals(setOf(sid), failures.hidden.value.keys)
    }

    /**
     * Counts the nodes whose text equals text; 0 means the row is gone.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
