package com.zenmerex.app.core.sync

import com.zenmerex.app.platform.nowMs
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps cached chat transcripts within budget.
 *
 * Unheld chats are dropped once they have been idle for [Tuning.graceMs]; the [Tuning.keepRecent]
 * most recently seen of them are only bounded to the tail budget. Held chats the bridge does not
 * reconcile ([Chats.whole] false) are bounded to the tail, hidden or shown budget depending on
 * whether they are windowed, the app has been hidden for the grace, or they are on screen. Held
 * whole chats are left alone.
 *
 * Idle is measured from [seen] stamps. The policy only acts through [Chats] and reads time through
 * [now], so it can run under a fake clock.
 */
class TranscriptRetention(
    private val scope: CoroutineScope,
    private val chats: Chats,
    @Volatile
    internal var tuning: Tuning = Tuning(),
    /** Clock in milliseconds; injectable so idle bookkeeping runs under a test clock. */
    @Volatile
    internal var now: () -> Long = ::nowMs,
) {
    /** Instant the pending sweep is due, or `null` when none is pending. */
    @Volatile
    private var due: Long? = null

    private var timer: Job? = null

    /** When each cached chat was last seen, or first met by a sweep. */
    private val seen = ConcurrentHashMap<String, Long>()

    /** When a sweep first found the app off screen; `null` while it is shown. */
    @Volatile
    private var hiddenSince: Long? = null

    data class Row(val seq: Long, val bytes: Int)

    /** Everything the rule needs from the world. */
    interface Chats {
        /** Ids with a cached deque. */
        fun inMemory(): Collection<String>

        /** The chat's current cached rows. */
        fun rows(id: String): List<Row>

        /** True when this device currently holds the chat. */
        fun held(id: String): Boolean

        /** Whether the bridge reconciles the chat itself. */
        fun whole(id: String): Boolean

        /** Cut rows at or below [top]. */
        fun cut(id: String, top: Long)

        /** Drop an unheld cache whole; false if it could not be dropped. */
        fun drop(id: String): Boolean

        /** The chat is currently open on screen. */
        fun shown(id: String): Boolean

        /** The chat is currently being browsed in its windowed (scrolled-back) state. */
        fun windowed(id: String): Boolean = false

        /** The user is scrolled back in this chat's live deque. */
        fun readingOlder(id: String): Boolean = false

        /** The app is in the foreground. */
        fun appVisible(): Boolean
    }

    data class Tuning(
        val keepRecent: Int = 3,
        /** Idle time after which an unheld chat may be dropped. */
        val graceMs: Long = 180_000L,
        /** Coalescing window for re-arming sweeps. */
        val debounceMs: Long = 1_000L,
        /** Budgets for recent and windowed chats (tail) and for held chats while the app is hidden. */
        val tailRows: Int = 300,
        val tailBytes: Long = 6 * 1024 * 1024L,
        val hiddenRows: Int = 1_500,
        val hiddenBytes: Long = 24 * 1024 * 1024L,
        /** Budget for held chats while the app is shown. */
        val shownRows: Int = 2_000,
        val shownBytes: Long = 32 * 1024 * 1024L,
        /** Rows over budget tolerated before a cut. */
        val slackRows: Int = 150,
        /** Rows a cut always keeps. */
        val minRows: Int = 20,
    )

    /** A `transcript` tick returned [id]. Stamps the chat's idle start. */
    fun seen(id: String) {
        /**
         * Overwrites any earlier stamp, restarting the chat's idle span.
         */
        seen[id] = now()
        schedule()
    }

    fun grew(id: String) {
        // A held chat the bridge reconciles is never trimmed by a sweep, so its growth needs no re-check.
        if (chats.held(id) && chats.whole(id)) return
        // schedule() keeps an earlier pending sweep rather than pushing it back, so steady growth
        // cannot starve trimming.
        schedule()
    }

    /** @param delayMs how long to wait before sweeping. Defaults to the normal debounce. */
    fun schedule(delayMs: Long = tuning.debounceMs) {
        val dueAt = now() + delayMs
        // Keep an armed sweep that is due no later than this one; otherwise re-arm for the earlier
        // deadline.
        synchronized(lock) {
            val armed = timer
            // An active timer due no later than dueAt already covers this request.
            if (due != null && due!! <= dueAt && armed != null && armed.isActive) return
            timer?.cancel()
            due = dueAt
            // delay() is a cancellation point, so a cancelled or re-armed timer never sweeps.
            timer =
                scope.launch {
                    delay(delayMs)
                    // Clear the deadline first, so any schedule() from here on arms a fresh timer.
                    synchronized(lock) { due = null }
                    // Re-check when the earliest pending wait runs out, never sooner than the debounce.
                    val wait = sweep()
                    // This call cancels the running job itself before arming the next one. Nothing
                    // after it may suspend, or the coroutine would stop there.
                    if (wait != null) schedule(maxOf(wait, tuning.debounceMs))
                }
        }
    }

    /** Guards [due] and [timer] so [schedule] sees them change together. */
    private val lock = Any()

    /**
     * Runs one pass: drops or bounds unheld chats by idle time, and bounds held chats the bridge
     * does not reconcile.
     *
     * Returns how long until the next re-check should run, or `null` when nothing is waiting.
     */
    internal fun sweep(): Long? {
        // One instant for the whole pass keeps every idle and hidden span measured against the
        // same time.
        val t = now()
        // Start the hidden span the first time the app is found off screen; clear it once visible.
        hiddenSince = if (chats.appVisible()) null else hiddenSince ?: t
        var wait: Long? = null
        fun later(ms: Long) {
            // Only the earliest pending deadline is kept.
            wait = wait?.let { minOf(it, ms) } ?: ms
        }

        val cached = chats.inMemory().toSet()
        // Forget stamps for chats no longer cached.
        seen.keys.retainAll(cached)
        // An unheld chat first met here gets a full grace from now.
        val unheld = cached.filterNot(chats::held)
        for (id in unheld) seen.putIfAbsent(id, t)

        // Index order is most recently seen first. Chats still within grace take keepRecent slots
        // too, so an idle chat is kept only if it ranks among the newest stamps overall.
        for ((idx, id) in
            unheld
                .sortedByDescending { seen[it] ?: t }
                .withIndex()
        ) {
            val idle = t - (seen[id] ?: t)
            // Within grace, a re-check is scheduled for when the grace runs out. Past it, a recent
            // chat is bounded to the tail and any other is dropped. A failed drop is retried after
            // the debounce.
            if (idle < tuning.graceMs) later(tuning.graceMs - idle) else if (idx < tuning.keepRecent) bound(id, tuning.tailRows, tuning.tailBytes) else if (!chats.drop(id)) later(tuning.debounceMs)
        }
        // Re-check once the app has been hidden for the full grace.
        val hiddenFor = hiddenSince?.let { t - it }
        // Example: hidden for 60 s with the default 180 s grace schedules a re-check in 120 s,
        // when the hidden budget starts to apply.
        if (hiddenFor != null && hiddenFor < tuning.graceMs) later(tuning.graceMs - hiddenFor)
        for (id in cached.filter(chats::held).filterNot(chats::whole)) {
            // A windowed chat is bounded to the tail whatever the hidden/grace state.
            if (chats.windowed(id)) {
                bound(id, tuning.tailRows, tuning.tailBytes)
            } else if (hiddenFor != null && hiddenFor >= tuning.graceMs && !chats.shown(id)) {
                // Hidden for the grace and not on screen: the hidden budget applies.
                bound(id, tuning.hiddenRows, tuning.hiddenBytes)
            } else if (!chats.readingOlder(id)) {
                // Never trim a deque out from under live scrollback.
                bound(id, tuning.shownRows, tuning.shownBytes)
            }
        }
        return wait
    }

    /**
     * Manual pass: drops every unheld cache and cuts held, unreconciled chats to the tail budget.
     * Returns the number of chats dropped and cut.
     */
    fun trim(): Pair<Int, Int> {
        val cached = chats.inMemory().toSet()
        // count() both performs each drop and tallies only the drops that succeeded.
        val dropped = cached.filterNot(chats::held).count(chats::drop)
        // Held chats the user isn't scrolled back in, or that are windowed, are cut to the tail.
        val cut =
            cached.filter {
                // Scrolled-back chats are spared unless windowed, since windowed chats are bounded
                // to the tail regardless.
                chats.held(it) && !chats.whole(it) && (!chats.readingOlder(it) || chats.windowed(it))
            }.count { id ->
                val rows = chats.rows(id)
                // Unlike bound(), no slack applies, so any excess over the tail budget is cut.
                cutPoint(rows, tuning.tailRows, tuning.tailBytes, tuning.minRows)?.also {
                    chats.cut(id, it)
                } != null
            }
        // Re-plan with the caches changed.
        schedule()
        return dropped to cut
    }

    /**
     * Cuts [id] back to [maxRows]/[maxBytes] once it exceeds the row budget by more than
     * [Tuning.slackRows] or the byte budget by more than half.
     */
    private fun bound(
        id: String,
        maxRows: Int,
        maxBytes: Long,
    ) {
        val rows = chats.rows(id)
        val bytes = rows.sumOf { it.bytes.toLong() }
        // Slack avoids a cut on every appended row: with the shown budget a chat is cut only above
        // 2,150 rows or 48 MiB, then brought back to 2,000 rows or 32 MiB.
        if (rows.size <= tuning.slackRows + maxRows && bytes <= maxBytes / 2 + maxBytes) return
        cutPoint(rows, maxRows, maxBytes, tuning.minRows)?.let { chats.cut(id, it) }
    }

    /**
     * Pure function of its arguments, so it can be checked without a Chats.
     */
    companion object {
        /**
         * The seq of the last row that fits within [maxRows]/[maxBytes], counting at least
         * [minRows] rows (and at least one), or null when every row fits.
         */
        fun cutPoint(
            rows: List<Row>,
            maxRows: Int,
            maxBytes: Long,
            minRows: Int,
        ): Long? {
            val floor = minRows.coerceAtLeast(1)
            var kept = 0
            var keptBytes = 0L
            for (row in rows) {
                // The floor is checked first, so the first minRows rows are always counted, even
                // when they alone exceed maxRows or maxBytes.
                if (kept >= floor && (kept >= maxRows || keptBytes + row.bytes > maxBytes)) break
                kept++
                keptBytes += row.bytes
            }
            // Empty input returns null. Otherwise kept is at least 1 here, so the index never goes
            // below zero. Example: five 100-byte rows, maxRows 3, minRows 1 gives the seq of the
            // third row.
            return if (kept >= rows.size) null else rows[kept - 1].seq
        }
    }

}
