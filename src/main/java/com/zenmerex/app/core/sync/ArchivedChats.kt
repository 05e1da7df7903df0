package com.zenmerex.app.core.sync

import com.zenmerex.app.core.net.ErrorText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

/**
 * Paging state machine for the archived-chats list. The screen drives it via [loadMore]/[reset];
 * this owns the cursor, single-flight loading and error latching.
 */
class ArchivedChats(private val client: HappierClient) {
    data class State(
        val started: Boolean = false,
        val loading: Boolean = false,
        val hasMore: Boolean = true,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state
    private var cursor: String? = null
    private val lock = Mutex() // single-flight
    @Volatile private var generation = 0 // bumped by reset so an in-flight load drops its result

    /** Fetch the next page. No-ops if a load is in flight or there are no more pages. */
    suspend fun loadMore() {
        // tryLock fails while another load holds the lock, so overlapping calls return at once
        // instead of queuing.
        if (!_state.value.hasMore || !lock.tryLock()) return
        val gen = generation
        try {
            _state.update { it.copy(loading = true, error = null, started = true) }
            val page = client.loadArchivedPage(cursor, PAGE)
            if (gen != generation) return
            cursor = page.nextCursor
            // A fresh State clears loading and error. A page with no next cursor ends paging even
            // when hasNext is true.
            _state.update { State(started = true, hasMore = page.hasNext && page.nextCursor != null) }
        } catch (e: CancellationException) {
            _state.update { it.copy(loading = false) }
            throw e
        } catch (e: Exception) {
            // The cursor is left unchanged here, so the next loadMore retries the same page.
            if (gen == generation) {
                _state.update { it.copy(loading = false, error = ErrorText.of(e), started = true) }
            }
        } finally {
            lock.unlock()
        }
    }

    /** Reset so the next [loadMore] re-fetches from the top. */
    fun reset() {
        generation++
        cursor = null
        _state.value = State()
    }

    companion object {
        const val PAGE = 50
    }
}
