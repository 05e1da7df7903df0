package com.zenmerex.app.core.people

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.search.ChatSearch
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Search within one chat: delegates to [PeopleSearch] but keeps only
 * this chat and paints on every index version, while the chat's older
 * history is deepened behind.
 */
class PeopleChatSearch(
    private val search: PeopleSearch,
    private val chat: String,
    private val scope: CoroutineScope,
) : ChatSearch {

    private val _state = MutableStateFlow(ChatSearch.State())
    override val state: StateFlow<ChatSearch.State> = _state

    /** Guards [job] and [limit] across [query]/[more]/[retry]/[close]. */
    private val lock = Any()
    private var job: Job? = null
    private var limit = PAGE

    override fun query(q: String) {
        synchronized(lock) {
            // Typing the same query again while its job is still live keeps that job and does not
            // restart the debounce.
            if (q == _state.value.query && job != null) return
            job?.cancel()
            limit = PAGE
            // Queries under two non-blank characters run no search and report done with no hits.
            if (q.trim().length < 2) {
                job = null
                _state.value = ChatSearch.State(query = q, done = true)
                return
            }
            _state.value = ChatSearch.State(query = q, running = true)
            start(q, TYPING_MS)
        }
    }

    override fun more() {
        synchronized(lock) {
            val st = _state.value
            // A full page at the limit may have more behind it.
            if (st.hits.size >= limit) {
                // Each call asks for one more page. For example, 40 hits at limit 40 raises the
                // request to 80.
                limit += PAGE
                job?.cancel()
                start(st.query, 0L)
            }
        }
    }

    override fun retry() {
        synchronized(lock) {
            job?.cancel()
            _state.update { it.copy(running = true, error = null) }
            start(_state.value.query, 0L)
        }
    }

    /** Same as [retry]. */
    override fun goOn() = retry()

    override fun close() {
        synchronized(lock) {
            job?.cancel()
            job = null
        }
    }

    private fun start(q: String, delayMs: Long) {
        // The limit is read once at launch. A later more() cancels this job and starts a new one
        // instead of resizing it.
        val want = limit
        job = scope.launch(Dispatchers.Default) {
            if (delayMs > 0) delay(delayMs)
            search.prepare()
            // Deepen this chat's older history once, then paint.
            // Iteration-local: a retry re-deepens instead of finding
            // the flag stuck.
            val deepening = MutableStateFlow(true)
            var deepenError: String? = null
            val mutex = Mutex()

            /**
             * Paints this chat's slice of the current index. Lock-serialized so
             * the version collector and the deepen completion can't interleave
             * earlier-by-luck state over a later write.
             */
            suspend fun look() = mutex.withLock {
                // Read the deepening flag before searching: if the deepen
                // completes after the snapshot, the next paint corrects it.
                val deepeningNow = deepening.value
                // A failed search yields null, which keeps the hits already shown and only
                // refreshes the running and error flags.
                val page = runCatching { search.search(q, want, chat) }.getOrNull()
                _state.update { s ->
                    if (s.query != q) s
                    else if (page == null) s.copy(running = deepeningNow, error = deepenError)
                    else s.copy(
                        hits = page.hits
                            .filter { it.chat == chat } // keep only this chat
                            .map { ChatSearch.Hit(it.id, it.seq, it.mine, it.at, it.snippet, it.id, it.localId, it.fromId, it.fromName) },
                        running = deepeningNow,
                        done = !deepeningNow && !page.more && deepenError == null,
                        error = deepenError,
                    )
                }
            }

            launch {
                // Cancellation is rethrown so a superseded job ends quietly instead of recording
                // an error. On success, any failure reported by progress is used.
                deepenError = runCatching { search.deepen(chat) }
                    .onFailure { if (it is CancellationException) throw it }
                    .exceptionOrNull()
                    ?.let { ErrorText.of(it, "не все старые сообщения прочитались") }
                    ?: search.progress.value.failed
                // Cleared before the final paint so that paint can mark the search done.
                deepening.value = false
                look()
            }
            // Paint on every index version.
            search.version.collect {
                look()
                // Paints at most once per TYPING_MS, however often the version changes.
                delay(TYPING_MS)
            }
        }
    }

    private companion object {
        /** Debounce for typing. */
        const val TYPING_MS = 250L
        const val PAGE = 40
    }
}
