/*
 * Polls automation runs on a timer and turns finished runs into inbox feed items. start launches a
 * loop in the given scope that calls look every everyMs, and stop cancels it. look waits until
 * sessions are loaded, then filters each automation's past runs by age and state. item builds the
 * entry text and links the entry to a known session.
 */
package com.zenmerex.app.core.inbox

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.nowMs
import com.zenmerex.app.ui.assistants.SchedulePanel
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ScheduleWatch(
    private val client: HappierClient,
    private val scope: CoroutineScope,
    private val feed: InboxFeed,
    private val everyMs: Long = 120_000L,
    private val clock: () -> Long = ::nowMs,
) {
    /**
     * Fixed at construction, so look measures run age against this time and not against when start
     * was called.
     */
    private val startedAt = clock()
    private var job: Job? = null

    fun start() {
        // A second start while the loop is active does nothing, so only one loop polls.
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                // A failing look is dropped so polling continues, and the delay comes afterwards,
                // so the first look runs at once.
                runCatching { look() }
                delay(everyMs)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    internal suspend fun look() {
        if (!client.sessionsLoaded.value) return
        for (automation in client.listAutomations()) {
            val runs = client.automationRuns(automation.id)
            for (run in SchedulePanel.past(runs, clock())) {
                val at = run.finishedAt ?: run.startedAt ?: run.scheduledAt
                // Only runs from shortly before this watch started, and only ones no longer pending
                if (at < startedAt - 300_000L) continue
                if (run.state in setOf("queued", "claimed", "running")) continue
                feed.add(item(automation, run, at))
            }
        }
    }

    private fun item(automation: HappierClient.Automation, run: HappierClient.AutomationRun, at: Long): InboxFeed.Item {
        val late = SchedulePanel.lateText(run.scheduledAt, run.startedAt)
        val failed = run.state == "failed" || run.errorCode != null
        val p1 = if (failed) "Не сработало" + (run.errorMessage?.let { ": $it" } ?: "") else "Сработало в ${SimpleDateFormat("HH:mm").format(Date(run.scheduledAt))}"
        val p2 = listOfNotNull(p1, late).joinToString(" · ")
        // The session id is kept only if the client already holds that session. Otherwise the item
        // gets an empty session id and a per-automation group key, so runs of one automation are
        // grouped together.
        val sessionId = client.automationRunSession(run, automation)?.takeIf { it in client.sessions.value }
        return InboxFeed.Item("run:${run.id}", InboxFeed.Kind.Info, sessionId ?: "", automation.name, p2, at,
            "Расписание", groupKey = if (sessionId == null) "schedule:${automation.id}" else null)
    }
}
