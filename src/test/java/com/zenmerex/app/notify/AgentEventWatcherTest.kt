/*
 * One test feeds AgentEventWatcher a chain of previous and current session snapshots and collects
 * every event it reports. The snapshots differ only in turn status and agentState, so each event
 * can be tied to one change: a request appearing, the same request seen again, the request gone,
 * and the turn failing. The count at the end checks that nothing else was reported.
 */
package com.zenmerex.app.notify

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zenmerex.app.AndroidPrefStore
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the notifier is told about a session: a permission request once, its answer, and the end of a turn. */
@RunWith(RobolectricTestRunner::class)
class AgentEventWatcherTest {
    /**
     * Only turn and agentState vary between snapshots; the last observed turn status is stamped
     * with the current time.
     */
    private fun chat(turn: String? = null, agentState: JsonObject? = null) = SessionInfo(
        "s1", 7, true, 0, 0, 100, null, false, null, 0, agentState, 0, null, "plain", 0, null, null, turn, 0, null,
        latestTurnStatusObservedAt = System.currentTimeMillis(),
    )

    @Test fun requestOnceResolvedAndDone() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefs = AppPrefs(AndroidPrefStore(context.getSharedPreferences("t", Context.MODE_PRIVATE)))
        val client = HappierClient(Credentials("https://relay.invalid", "tok", ByteArray(32), "secret"))
        val events = mutableListOf<AgentEvent>()
        // latestRows returns no rows, so events come only from the session snapshots.
        val watcher = AgentEventWatcher(prefs, client, latestRows = { _, _ -> emptyList() }, onEvent = { events += it })

        // agentState holds one pending request r1 for a Bash tool with the command "ls".
        val asks = chat("in_progress", jsonOf("requests" to jsonOf("r1" to jsonOf("tool" to "Bash", "arguments" to jsonOf("command" to "ls"), "createdAt" to 5))))
        watcher.onSession(null, asks, false)
        // The same snapshot seen again must add nothing, which events.single checks.
        watcher.onSession(asks, asks, false)
        val request = events.single() as AgentEvent.Request
        assertEquals("r1" to "Bash", request.requestId to request.tool)

        // The request is gone from agentState while the turn is still in progress, so r1 counts as
        // resolved.
        val answered = chat("in_progress")
        watcher.onSession(asks, answered, false)
        assertEquals(AgentEvent.Resolved(answered, "r1"), events[1])

        // A failed turn status ends the turn with failed set.
        val failed = chat("failed")
        watcher.onSession(answered, failed, false)
        assertEquals(AgentEvent.Done(failed, failed = true), events[2])
        assertEquals(3, events.size)
    }
}
