package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.RowRevisions
import com.zenmerex.app.core.text.SafeLinks
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The rows of one session that carry a photo, file or link, read page by page from the snapshot rather than from
 * what has been loaded. The scan position and the carrying rows are cached, so the next open starts from there.
 */
class ChatMediaIndex(
  val sessionId: String,
  /** One page of the snapshot around [before] or [after] when given, otherwise the newest; at most [limit] rows. */
  private val fetch: suspend (before: Long?, after: Long?, limit: Int) -> Page,
  /** Opens one row, or null when it is no message. */
  private val open: (JsonObject) -> RawMessage?,
  /** The ids, out of these messages, that carry something to show here. */
  private val carries: (List<RawMessage>) -> Set<String>,
  /** The floor of the live window; rows at or below it are not kept here. */
  private val floor: () -> Long,
  /** The cached scan for this session, if one was written by an earlier open. */
  private val read: () -> JsonElement? = { null },
  /** Stores the result so the next open can show it at once. */
  private val write: (JsonElement) -> Unit = {},
  /** True when the row with this id or local id is gone for good; such rows are forgotten. */
  private val confirmedGone: (id: String?, localId: String?) -> Boolean = { _, _ -> false },
) {
  /** One page of the snapshot, and whether more lies beyond it. */
  data class Page(val rows: List<JsonObject>, val hasMore: Boolean)

  data class State(
    val rows: Map<String, RawMessage> = emptyMap(),
    /** Newest seq read from the snapshot. */
    val top: Long = 0,
    /** Oldest seq the walk has reached; moves down as the backlog is read. */
    val bottom: Long = 0,
    val complete: Boolean = false,
    val scanning: Boolean = false,
    val error: String? = null,
  )

  private val _state = MutableStateFlow(State())
  val state: StateFlow<State> = _state

  // Carrying rows by id, as last seen; this is what the cache holds.
  private val raw = LinkedHashMap<String, JsonObject>()
  // Last known revision of rows that stopped carrying, so an older copy of them cannot put them back.
  private val left = HashMap<String, Long>()

  @Volatile
  private var closed = false

  // Whether the cache has been read; it is read once per instance.
  private var loaded = false

  private val lock = Mutex()

  /** Forgets everything held; a scan still running stops at its next page. */
  fun close() {
    synchronized(raw) {
      closed = true
      raw.clear()
      left.clear()
    }
    // The state is reset outside the monitor. A scan still running fails its next closed check and
    // saves nothing after close.
    _state.update { State() }
  }

  /**
   * Reads the snapshot: first the newest pages above what is held, then down towards the floor. Progress is saved
   * after every page.
   */
  suspend fun scan() = lock.withLock {
    // The cache is read first, so rows restored from it are also pruned by the floor below.
    load()
    // Rows at or below the floor are not kept here.
    val cutoff = floor()
    // A floor of 0 or less means nothing is cut.
    if (cutoff > 0L) {
      val dropped = synchronized(raw) { raw.values.removeAll { (it["seq"].getLong() ?: 0L) <= cutoff } }
      if (dropped) {
        reopen(); save()
      }
    }

    pruneConfirmed()

    _state.update { it.copy(error = null, scanning = true) }
    // Rows held from the cache are opened again once, after the first page has answered.
    var reopened = false

    suspend fun pageOf(before: Long?, after: Long?): Page {
      // Closing is checked on both sides of the fetch. The CancellationException passes the catch
      // below without setting an error.
      if (closed) throw CancellationException("the chat is gone")
      val page = fetch(before, after, PAGE)
      if (closed) throw CancellationException("the chat is gone")
      if (!reopened) {
        reopened = true
        reopen()
      }
      return page
    }

    try {
      // Nothing held yet: the newest page sets both ends at once.
      if (_state.value.top == 0L) {
        val page = pageOf(null, null)
        take(page.rows)
        val seqs = page.rows.mapNotNull { it["seq"].getLong() }
        _state.update {
          it.copy(
            top = seqs.maxOrNull() ?: 0L,
            bottom = seqs.minOrNull() ?: 0L,
            complete = !page.hasMore || seqs.isEmpty(),
          )
        }
        save()
      } else do {
        // Up from the newest seq held, until nothing newer comes back.
        val bottom = _state.value.top
        val page = pageOf(null, bottom)
        // The page fetched after the newest held seq may still contain that boundary row. Keeping
        // only seqs above it means a page that repeats it ends the upward loop.
        val seen = page.rows.filter { (it["seq"].getLong() ?: 0L) > bottom }
        take(seen)
        // Top only ever rises here.
        seen.maxOfOrNull { it["seq"].getLong() ?: 0L }?.let { seq -> _state.update { it.copy(top = maxOf(it.top, seq)) } }
        save()
      } while (seen.isNotEmpty() && page.hasMore)

      // Then down through the history below, until it runs out or reaches the floor.
      while (!(_state.value.complete)) {
        val bottom = _state.value.bottom
        // With floor 100 and bottom 101 nothing above the floor is left below bottom, so the walk
        // ends without another fetch.
        if (bottom <= floor() + 1L) {
          _state.update { it.copy(complete = true) }
          save()
          break
        }
        val page = pageOf(bottom, null)
        // Only seqs above the floor, from 1 up to just below bottom, count. A row with no seq reads
        // as 0 and is dropped, and the boundary row is skipped, so bottom moves strictly down or the
        // walk stops.
        val cut = maxOf(floor(), 0L)
        val older = page.rows.filter { (it["seq"].getLong() ?: 0L).let { s -> cut < s && s < bottom } }
        take(older)
        // When nothing older came back, bottom stays put and complete becomes true below, so the
        // loop cannot spin on the same page.
        val next = older.minOfOrNull { it["seq"].getLong() ?: bottom } ?: bottom
        _state.update { state ->
          state.copy(bottom = next, complete = older.isEmpty() || !page.hasMore)
        }
        save()
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      _state.update { it.copy(error = ErrorText.of(e, "Не удалось прочитать историю чата")) }
    } finally {
      // This runs on success, failure and cancellation alike.
      _state.update { it.copy(scanning = false) }
    }
  }

  /** Folds in one row the store says just changed, so the rail follows the chat without waiting for a scan. */
  fun replace(o: JsonObject) {
    load()
    val id = o["id"].getStr() ?: return
    val seq = o["seq"].getLong() ?: return
    // A message without a body is left alone; a row that opens to nothing is treated as not carrying.
    val found = open(o)
    // A row without a body is neither added nor removed; only take and reopen clear it from the
    // screen.
    if (found != null && found.body == null) return
    val carry = found != null && id in carries(listOf(found))
    val changed = synchronized(raw) {
      val state = _state.value
      when {
        // an older copy than the one held changes nothing
        stale(id, o) -> false

        carry && raw.containsKey(id) -> {
          raw[id] = RowRevisions.withKnownRevision(o, raw[id])
          left.remove(id)
          true
        }
        // not held yet, but inside the range the scan has already walked, so the walk will not come back for it
        carry && state.top > 0L &&
          state.bottom <= seq && seq <= state.top ->
          {
            raw[id] = RowRevisions.withKnownRevision(o, raw[id])
            left.remove(id)
            true
          }

        !carry -> {
          // it left the carrying rows; keep its revision so an older copy cannot bring it back (see `left`)
          RowRevisions.of(o)?.let { left[id] = it }
          // This is true only when the row was held, so a row that never carried writes nothing to
          // the cache.
          raw.remove(id) != null
        }
        else -> false
      }
    }
    if (changed) {
      reopen(); save()
    }
  }

  /** Returns the held rows [hit] matches; of those, the ones confirmed gone are forgotten. */
  fun drop(hit: (id: String?, localId: String?) -> Boolean): List<JsonObject> {
    load()
    var changed = false
    val matched = synchronized(raw) {
      val matched = raw.values.filter { hit(it["id"].getStr(), it["localId"].getStr()) }
      // nothing is forgotten until it can no longer come back — see confirmedGone
      for (row in matched.filter { confirmedGone(it["id"].getStr(), it["localId"].getStr()) }) {
        val id = row["id"].getStr() ?: continue
        raw.remove(id)
        changed = true
      }
      matched
    }
    // the screen is rebuilt either way; only a change is written
    reopen()
    if (changed) save()
    return matched
  }

  private fun pruneConfirmed() {
    val removed = synchronized(raw) {
      raw.values.removeAll { confirmedGone(it["id"].getStr(), it["localId"].getStr()) }
    }
    if (removed) {
      reopen(); save()
    }
  }

  /** True when [o] is not fresher than the revision already known for [id], held or left behind. */
  private fun stale(id: String, o: JsonObject): Boolean {
    val it = RowRevisions.of(o)
    // A held row's revision wins; a row that left the carrying set is judged against the revision
    // it left behind.
    val known = raw[id]?.let { row -> RowRevisions.of(row) } ?: left[id]
    return !RowRevisions.fresher(it, known)
  }

  /**
   * Takes one page in: carrying rows are kept, the rest leave their revision behind, and rows that open without a
   * body leave the screen.
   */
  private fun take(rows: List<JsonObject>) {
    if (rows.isEmpty()) return
    val paired = rows.mapNotNull { row -> open(row)?.let { it to row } }
    // Only messages with a body are offered to the carrying rule.
    val willCarry = carries(paired.mapNotNull { it.first.takeIf { m -> m.body != null } })
    val freshRows =
      synchronized(raw) {
        // Stale copies are neither kept nor removed, so a late page cannot undo a newer change
        // from replace.
        val seen = paired.filter { it.first.body != null && !stale(it.first.id, it.second) }
        for ((p, newRaw) in seen) {
          if (p.id in willCarry) {
            raw[p.id] = RowRevisions.withKnownRevision(newRaw, raw[p.id])
            left.remove(p.id)
          } else {
            raw.remove(p.id)
            // a row that stopped carrying leaves its revision behind, so an older copy cannot put it back
            val rev = RowRevisions.of(newRaw)?.takeIf { it > 0L }
            if (rev != null) left[p.id] = rev
          }
        }
        seen
      }

    val removedIds = paired.filter { it.first.body == null }.map { it.first.id }.toSet()
    val freshIds = freshRows.map { it.first.id }.toSet()
    val freshBodies = freshRows.filter { it.first.id in willCarry }.associate { it.first.id to it.first }
    // Fresh rows replace their old entries, rows without a body leave, and rows that stopped
    // carrying are gone. With {a, b} shown and a page holding b, no longer carrying, and c,
    // carrying, the result is {a, c}.
    _state.update { st ->
      st.copy(rows = st.rows - removedIds - freshIds + freshBodies)
    }
  }

  /** Reads the cached scan once per instance; a cache of any other version is ignored. */
  private fun load() {
    val cached = synchronized(raw) {
      // The flag is set before reading, so a missing or unreadable cache is not read again by this
      // instance.
      if (loaded) return
      loaded = true
      // A cache with any version but 1 leaves rows empty and the ends at 0, so the next scan
      // starts from the newest page.
      val cached = read()?.takeIf { it["v"].getLong() == 1L } ?: return
      cached["rows"].getArr().orEmpty().mapNotNull { it.getObj() }
        .forEach { o -> o["id"].getStr()?.let { id -> raw[id] = o } }
      cached
    }
    _state.update {
      it.copy(
        top = cached["top"].getLong() ?: 0L,
        bottom = cached["bottom"].getLong() ?: 0L,
        complete = cached["complete"].getBool() == true,
      )
    }
    reopen()
  }

  private fun save() {
    // under the lock, so a close comes either before the write or after it
    synchronized(raw) {
      if (closed) return
      val s = _state.value
      // A failed write is swallowed; the scan and the held rows carry on.
      runCatching {
        write(
          jsonOf(
            "v" to 1,
            "top" to s.top,
            "bottom" to s.bottom,
            "complete" to s.complete,
            "rows" to JsonArray(raw.values.toList()),
          ),
        )
      }
    }
  }

  /** Rebuilds the shown rows from the held ones. */
  fun reopen() {
    val held = synchronized(raw) { raw.values.toList() }
    // Rows that open to nothing or lack a body stay held and cached but are not shown.
    val opened = held.mapNotNull(open).filter { m -> m.body != null }
    _state.update {
      it.copy(rows = opened.associateBy { m -> m.id })
    }
  }

  private inline fun <T> synchronizedRaw(block: () -> T): T = synchronized(raw) { block() }

  companion object {
    /**
     * This is the most rows asked for in one fetch.
     */
    const val PAGE = 500
    const val CONVERSATION_ROLES = "user,agent"

    /** The ids out of one page whose messages carry files or web links, as [People.messages] reads them. */
    fun carrying(
      rows: List<RawMessage>,
      myId: String?,
    ): Set<String> =
      People.messages(rows, myId).filter { it.files.isNotEmpty() || SafeLinks.webLinks(it.text).isNotEmpty() }
        .map { it.id }.toSet()

    /** A row with no role, or a user or agent row. */
    fun conversation(row: RawMessage) =
      row.role == null || row.role == "user" || row.role == "agent"

    /**
     * The ids of user and agent bubbles on a page that carry attachments, media or web links; an agent bubble
     * counts under its row id when it has one, otherwise under its key.
     */
    fun carryingAgent(rows: List<RawMessage>): Set<String> =
      buildSet {
        // Only rows with no role, or with a user or agent role, reach the normalizer.
        for (i in ChatNormalizer.normalize(rows.filter { conversation(it) }))
          when {
            i is ChatItem.User && (i.attachments.isNotEmpty() || SafeLinks.webLinks(i.text).isNotEmpty()) -> add(i.key)
            i is ChatItem.AgentText && (i.media.isNotEmpty() || SafeLinks.webLinks(i.text).isNotEmpty()) ->
              add(i.rowId ?: i.key)

            else -> Unit
          }
      }
  }
}
