package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.search.ChatSearch
import com.zenmerex.app.core.search.SearchWords
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Search through one chat's whole history: pages of messages come newest first from [source]
 * ([ChatFindSource] for a session), and each message whose words answer every query term is a hit;
 * for the empty query (NavigatorSheet's) each of one's own messages is.
 * The search stops when enough hits are shown ([more] asks for more), pauses after [PAUSE_PAGES]
 * pages in a row ([goOn] continues) and is done when the history is read to its start.
 */
class ChatFind(private val source: Source, private val scope: CoroutineScope) : ChatSearch {
    /** Newest-first pages of the chat's messages, older than [beforeSeq] when it is set. */
    interface Source {
        suspend fun page(beforeSeq: Long?, limit: Int): Page
    }

    /** One page of rows; [hasMore] tells whether older rows remain. */
    data class Page(val rows: List<RawMessage>, val hasMore: Boolean)

    private val _state = MutableStateFlow(ChatSearch.State())
    override val state: StateFlow<ChatSearch.State> = _state

    private val lock = Any()
    private var job: Job? = null
    /** The next page's beforeSeq; null before the first page. */
    private var cursor: Long? = null
    private var left = true
    private var want = HITS

    override fun query(q: String) {
        synchronized(lock) {
            if (q == _state.value.query && job != null) return
            job?.cancel()
            cursor = null
            left = true
            want = HITS
            if (q.isNotEmpty() && q.trim().length < ChatSearch.MIN_QUERY) {
                job = null
                _state.value = ChatSearch.State(query = q, done = true)
                return
            }
            _state.value = ChatSearch.State(query = q, running = true)
            job = scope.launch { delayedRun(TYPING_MS, q) }
        }
    }

    override fun more() {
        synchronized(lock) {
            val st = _state.value
            if (st.running || st.done || st.paused || st.error != null || st.hits.size < want) return
            want += HITS
            restart(st.query)
        }
    }

    override fun goOn() {
        synchronized(lock) {
            if (!_state.value.paused) return
            restart(_state.value.query)
        }
    }

    override fun retry() {
        synchronized(lock) {
            if (_state.value.error == null) return
            restart(_state.value.query)
        }
    }

    override fun close() {
        synchronized(lock) {
            job?.cancel()
            job = null
        }
    }

    private fun restart(q: String) {
        job?.cancel()
        _state.update { it.copy(running = true, paused = false, error = null) }
        job = scope.launch { run(q) }
    }

    /** Reads pages from where the last run stopped until enough hits are found, a pause, or the start. */
    suspend fun run(q: String) {
        val terms = SearchWords.terms(q)
        var pages = 0
        while (left && _state.value.hits.size < want) {
            if (_state.value.query != q) return
            if (pages == PAUSE_PAGES) {
                _state.update { it.copy(running = false, paused = true) }
                return
            }
            val page = try {
                source.page(cursor, PAGE)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(running = false, error = ErrorText.of(e, "не удалось прочитать историю чата")) }
                return
            }
            pages++
            left = page.hasMore && page.rows.isNotEmpty()
            page.rows.minOfOrNull { it.seq }?.let { cursor = it }
            val found = page.rows.mapNotNull { hit(it, terms) }
            _state.update { s ->
                if (s.query != q) s
                else s.copy(
                    hits = (s.hits + found).distinctBy { it.key }.sortedWith(ChatFindHitsComparator()),
                    reachedAt = page.rows.minOfOrNull { it.createdAt } ?: s.reachedAt,
                )
            }
        }
        _state.update { if (it.query != q) it else it.copy(running = false, done = !left) }
    }

    /** A hit when every term answers some word of the row's shown text. */
    private fun hit(row: RawMessage, terms: List<SearchWords.Term>): ChatSearch.Hit? {
        val text = row.body?.get("meta")?.get("displayText").str
            ?: ChatNormalizer.stripAttachmentsBlock(row.body?.get("content")?.get("text").str ?: "")
        val words = SearchWords.wordSet(text)
        // The empty query (the navigator's) lists one's own messages.
        if (if (terms.isEmpty()) row.role != "user" || text.isBlank() else !terms.all { t -> words.any(t::matches) }) return null
        val snippet = SearchWords.snippet(text, SearchWords.marks(text, terms))
        return ChatSearch.Hit(row.id, row.seq, row.role == "user", row.createdAt, snippet, localId = row.localId)
    }

    private companion object {
        const val TYPING_MS = 250L
        const val PAGE = 100
        const val HITS = 40
        const val PAUSE_PAGES = 20
    }
}
