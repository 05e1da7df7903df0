package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.sync.Transcript
import com.zenmerex.app.platform.nowMs
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

/**
 * Derives each session's preview and answer lines from its in-memory transcript where
 * that is loaded and current, and from a relay fetch where it is not.
 */
class AssistantPreviews(
    private val transcriptOf: (String) -> StateFlow<Transcript>,
    private val fetch: suspend (sessionId: String, limit: Int) -> List<RawMessage>,
    private val work: CoroutineContext,
    private val now: () -> Long = ::nowMs,
    private val older: (suspend (sessionId: String, beforeSeq: Long, limit: Int) -> Pair<List<RawMessage>, Boolean>?)? = null,
) {
    /** The list preview line and the latest turn's settled answer, derived from one source. */
    data class Lines(val preview: AssistantPreview?, val answer: AssistantPreview?)

    /** Cached preview as last seen in memory, no fetch. */
    fun cached(sessionId: String): AssistantPreview? = entries[sessionId]?.lines?.preview

    /** The settled answer of the latest turn, as last seen in memory, no fetch. */
    fun cachedAnswer(sessionId: String): AssistantPreview? = entries[sessionId]?.lines?.answer

    /** Current preview, re-emitted as the session's live transcript changes. */
    fun follow(sessionId: String, seq: Long, version: Long): Flow<AssistantPreview?> =
        lines(sessionId, seq, version).map { it.preview }.distinctUntilChanged()

    /** Current answer, re-emitted as the session's live transcript changes. */
    fun followAnswer(sessionId: String, seq: Long, version: Long): Flow<AssistantPreview?> =
        lines(sessionId, seq, version).map { it.answer }.distinctUntilChanged()

    /** Both lines of the session, re-emitted as the session's live transcript changes. */
    private fun lines(sessionId: String, seq: Long, version: Long): Flow<Lines> =
        transcriptOf(sessionId).transformLatest { t ->
            val prior = entries[sessionId]
            val live =
                if (t.loaded) {
                    // Identity, not equality: the cached lines are reused only while the
                    // transcript still holds the very same rows map.
                    if (prior != null && prior.source === t.rows) prior.lines else ofTail(t.rows.values)
                } else {
                    null
                }
            // The loaded tail is used directly only once it has reached the requested seq and version.
            if (live != null && (t.rows.values.maxOfOrNull { it.seq } ?: 0L) >= seq &&
                (t.rows.values.maxOfOrNull { it.updatedAt } ?: 0L) >= version
            ) {
                // Cached under this exact rows map so an unchanged transcript reuses it.
                entries[sessionId] = Entry(t.rows, live)
                emit(live)
                return@transformLatest
            }
            // Otherwise answer from the relay, unless this seq/version pair was already fetched.
            val token = Relay(seq, version)
            // Relay is a data class, so an equal seq/version pair matches the stored token and its
            // lines are emitted without another fetch.
            if (prior?.source == token) return@transformLatest emit(prior.lines)
            // Emits interim lines before the throttle delay and fetch; transformLatest cancels
            // that wait if the transcript changes first.
            if (live != null) emit(live) else prior?.let { emit(it.lines) }
            // At most one relay call per session every GAP_MS.
            val elapsed = now() - (fetchedAt[sessionId] ?: Long.MIN_VALUE / 2)
            if (GAP_MS - elapsed > 0) delay(GAP_MS - elapsed)
            // Stamped before the fetch, so a failed fetch still counts toward the GAP_MS spacing.
            fetchedAt[sessionId] = now()
            // On failure nothing is cached or emitted, and the next transcript change retries.
            val rows = runCatching { fetch(sessionId, 30) }.getOrNull() ?: return@transformLatest
            val preview = AssistantPreview.answerOf(rows)
            // When the fetched rows hold no answer, page backwards for one.
            val deep = if (preview == null) answerBefore(sessionId, rows) else null
            // A failed page-back keeps the prior answer, while None clears it to null.
            val answer = preview
                ?: if (deep == Back.Failed) prior?.lines?.answer else (deep as? Back.Found)?.answer
            val fresh = Lines(AssistantPreview.of(rows), answer)
            // A failed page-back stores a source no token equals, so the next derivation fetches again.
            entries[sessionId] = Entry(
                if (deep == Back.Failed) Any() else token,
                fresh,
            )
            emit(fresh)
        }.distinctUntilChanged()
            // Derivation runs on the work context.
            .flowOn(work)

    /**
     * source is a rows map compared by identity, a Relay token, or a fresh Any that matches
     * nothing.
     */
    private class Entry(val source: Any, val lines: Lines)

    private sealed interface Back {
        data class Found(val answer: AssistantPreview) : Back

        data object None : Back

        data object Failed : Back
    }

    /**
     * Pages backwards from the lowest seq in [rows] looking for an answer. Failed when a page
     * request fails, None when no answer turns up.
     */
    private suspend fun answerBefore(sessionId: String, rows: List<RawMessage>): Back {
        val page = older ?: return Back.None
        var cursor = rows.minOfOrNull { it.seq } ?: return Back.None
        repeat(ANSWER_PAGES) {
            // A null result and a thrown error both count as a failed page.
            val slice = runCatching { page(sessionId, cursor, ANSWER_ROWS) }.getOrNull() ?: return Back.Failed
            val (batch, hasMore) = slice
            AssistantPreview.answerOf(batch)?.let { return Back.Found(it) }
            // Stop when the server reports no more rows or the batch is empty.
            if (!hasMore || batch.isEmpty()) return Back.None
            // Up to ANSWER_PAGES × ANSWER_ROWS, so 20 × 150 = 3000 older rows are searched.
            cursor = batch.minOf { it.seq }
        }
        return Back.None
    }

    private data class Relay(val seq: Long, val version: Long)

    companion object {
        const val GAP_MS = 2_000L
        const val ANSWER_PAGES = 20
        const val ANSWER_ROWS = 150
        /** Seq span of the tail that [ofTail] looks at first. */
        const val TAIL = 200

        /**
         * Lines from the rows within [TAIL] seqs of the latest one, falling back to all rows
         * when the tail yields none and some rows were left out of it.
         */
        internal fun ofTail(rows: Collection<RawMessage>): Lines {
            val latest = rows.maxOfOrNull { it.seq } ?: return Lines(null, null)
            // With latest seq 500 and TAIL 200, the window holds seqs 301 to 500.
            val window = rows.filter { it.seq > latest - TAIL }
            // True only when the window dropped some rows, so the full-row fallback runs only if
            // it can add something.
            val trusted = window.size < rows.size
            return Lines(
                AssistantPreview.of(window)
                    ?: if (trusted) AssistantPreview.of(rows) else null,
                AssistantPreview.answerOf(window)
                    ?: if (trusted) AssistantPreview.answerOf(rows) else null,
            )
        }
    }

    private val entries = ConcurrentHashMap<String, Entry>()
    private val fetchedAt = ConcurrentHashMap<String, Long>()
}
