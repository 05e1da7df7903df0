/*
 * Builds inbox models from hand-made sessions and feed items. It checks which chat lands in
 * decisions and which in failures, how a hidden failure is counted, and that the channel toggle
 * empties the feed. InboxFailures hands each new hidden set to its save callback, and a store
 * built from the last saved value restores that set.
 */
package com.zenmerex.app.core.inbox

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.jsonOf
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The inbox's sections: a permission request to decide, a failure hidden until the chat fails again, the channel toggle. */
class InboxModelTest {
    /**
     * Fills SessionInfo by position with fixed values, so only the id, agent state, latest turn
     * status and the time it was observed differ between chats.
     */
    private fun chat(id: String, turn: String? = null, turnAt: Long? = null, agentState: JsonObject? = null) = SessionInfo(
        id, 1, true, 0, 0, 100, null, false, null, 0, agentState, 0, null, "plain", 0, null, null, turn, 0, null,
        latestTurnStatusObservedAt = turnAt,
    )

    @Test fun decisionsFailuresAndHiding() {
        // A pending permission request sits under agentState.requests, keyed by request id, and it
        // puts chat b among the decisions.
        val asks = chat("b", agentState = jsonOf("requests" to jsonOf("r1" to jsonOf("tool" to "Bash", "createdAt" to 5))))
        val failed = chat("a", "failed", 1_000)
        val saved = mutableListOf<String>()
        // Starts with nothing saved, and every save appends to saved.
        val store = InboxFailures(null) { saved += it }
        var model = InboxModel.build(mapOf("a" to failed, "b" to asks), emptyList(), 10_000, store.hidden.value)
        assertEquals(listOf("b"), model.decisions.map { it.id })
        assertEquals(listOf("a"), model.failures.map { it.session.id })

        store.hide(model.failures.single())
        // A store rebuilt from saved.last() still hides the failure seen at 1_000, so it is
        // counted in hiddenFailures instead of being listed.
        model = InboxModel.build(mapOf("a" to failed), emptyList(), 10_000, InboxFailures(saved.last()).hidden.value)
        assertTrue(model.failures.isEmpty())
        assertEquals(1, model.hiddenFailures)

        // The chat fails again later: that is another failure, shown in spite of the hidden one.
        val again = chat("a", "failed", 2_000)
        // Uses the first store's hidden set, which still holds the failure from 1_000.
        assertEquals(listOf("a"), InboxModel.build(mapOf("a" to again), emptyList(), 10_000, store.hidden.value).failures.map { it.session.id })
    }

    @Test fun channelToggleHidesTheFeed() {
        val item = InboxFeed.Item("i1", InboxFeed.Kind.Info, "", "Расписание", "Сработало", 5_000)
        // Writes the toggle into an empty settings object, while shown(null), with no settings at
        // all, shows the feed.
        val off = InboxChannel.into(JsonObject(emptyMap()), false)
        assertEquals(false, InboxChannel.shown(off))
        assertTrue(InboxModel.build(emptyMap(), listOf(item), 10_000, shown = InboxChannel.shown(off)).feed.isEmpty())
        assertEquals(listOf("i1"), InboxModel.build(emptyMap(), listOf(item), 10_000, shown = InboxChannel.shown(null)).feed.map { it.id })
    }
}
