/*
 * Loads older transcript history from the paired computer over a paged RPC and turns it into rows
 * placed ahead of the loaded transcript. `older` decides whether such a read applies, either from
 * a saved machine cursor or from the import metadata. `read` either starts at a known cursor or
 * first scans backwards for the page holding the earliest imported message, then prepends older
 * pages until it has enough items. `page` validates each response, `importLocalId` links machine
 * item ids to local rows, and `rows` assigns new items sequence numbers below the transcript's
 * smallest one.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.security.MessageDigest
import java.util.concurrent.CancellationException

object MachineHistory {
    /**
     * Limits for a normal read: at most 40 items over 4 page requests, each capped at 300000
     * bytes.
     */
    const val ITEMS = 40
    const val PAGES = 4
    const val PAGE_BYTES = 300_000
    /**
     * Larger limits used only while scanning for the first imported message.
     */
    const val SCAN_ITEMS = 200
    const val SCAN_PAGES = 20
    const val SCAN_BYTES = 1_000_000
    const val METHOD = "daemon.directSessions.transcript.page"
    private const val IMPORT_PREFIX = "direct-import:v1:"
    private const val ID_PREFIX = "machine:"

    data class Page(val items: List<JsonObject>, val next: String?)
    data class Read(val items: List<JsonObject>, val next: MachineOlder?, val failure: String? = null)

    sealed interface Older {
        data class From(val cursor: String) : Older
        data object FindImported : Older
    }

    /**
     * Returns null while the transcript still has older rows of its own to load, or when a machine
     * cursor already exists but is exhausted.
     */
    fun older(metadata: JsonObject?, t: Transcript): Older? {
        if (!t.loaded || t.hasMoreOlder) return null
        t.machineOlder?.let { machine -> return machine.cursor?.let { Older.From(it) } }
        val archive = metadata["externalHistoryImportV1"]
        if (archive?.get("olderLeft")?.bool != true) return null
        // A missing olderCursor means the position must be found by scanning for the earliest
        // imported row.
        return archive["olderCursor"]?.str?.let { Older.From(it) } ?: Older.FindImported
    }

    suspend fun read(
        start: Older,
        metadata: JsonObject,
        machineId: String?,
        firstImported: String?,
        fetch: suspend (JsonObject) -> JsonElement,
    ): Read {
        val items = mutableListOf<JsonObject>()
        var next: String? = null
        val archive = metadata["externalHistoryImportV1"].obj
        val providerId = archive?.get("providerId")?.str
        val remoteSessionId = archive?.get("remoteSessionId")?.str
        val source = archive?.get("source")?.obj
        // Without all three archive fields no request can be built, so the read ends with an empty
        // cursor and a failure message.
        if (providerId == null || remoteSessionId == null || source == null) {
            return Read(emptyList(), MachineOlder(null), "не знаю, из какого чата агента этот чат")
        }
        try {
            when (start) {
                is Older.From -> next = start.cursor
                Older.FindImported -> {
                    if (firstImported == null) return Read(emptyList(), MachineOlder(null), "не нашёл на компьютере, где начинаются перенесённые сообщения")
                    var cursor: String? = null
                    var index = -1
                    var page: Page? = null
                    // Scan older pages for the first imported message
                    for (attempt in 0 until SCAN_PAGES) {
                        val current = fetchPage(fetch, machineId, providerId, remoteSessionId, source, cursor, SCAN_ITEMS, SCAN_BYTES)
                        // Each item id is hashed the same way import ids are built, so the match
                        // is found by comparing hashes.
                        index = current.items.indexOfFirst { item ->
                            item["id"]?.str?.let { importLocalId(providerId, remoteSessionId, it) == firstImported } == true
                        }
                        if (index >= 0) {
                            page = current
                            break
                        }
                        cursor = current.next ?: break
                    }
                    val found = page ?: return Read(emptyList(), MachineOlder(null), "не нашёл на компьютере, где начинаются перенесённые сообщения")
                    // Only items before the match are kept, since the match and everything after
                    // it are already in the transcript.
                    items += found.items.take(index)
                    next = found.next
                }
            }
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown so it is not reported as a fetch failure.
            if (e is CancellationException) throw e
            val rpc = e as? RpcException
            // On a truncated history the result carries an empty cursor; any other error returns
            // no cursor at all.
            return Read(emptyList(), if (rpc?.code == "truncated") MachineOlder(null) else null, e.message ?: "компьютер не ответил")
        }
        try {
            repeat(PAGES) {
                if (items.size >= ITEMS || next == null) {
                    // The request size shrinks as items accumulate: with 15 items found by the
                    // scan, the next request asks for 25.
                    return Read(items, MachineOlder(next))
                }
                val page = fetchPage(fetch, machineId, providerId, remoteSessionId, source, next, ITEMS - items.size, PAGE_BYTES)
                // Older pages go to the front so the list stays in page order with the oldest
                // items first.
                items.addAll(0, page.items)
                next = page.next
            }
            return Read(items, MachineOlder(next))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            val rpc = e as? RpcException
            // Items already fetched are kept; the cursor is kept for a retry unless the history
            // was truncated.
            return Read(items, MachineOlder(if (rpc?.code == "truncated") null else next), e.message ?: "компьютер не ответил")
        }
    }

    private suspend fun fetchPage(
        send: suspend (JsonObject) -> JsonElement,
        machineId: String?,
        providerId: String,
        remoteSessionId: String,
        source: JsonObject,
        cursor: String?,
        maxItems: Int,
        maxBytes: Int,
    ): Page = page(
        send(jsonOf(
            "machineId" to machineId,
            "providerId" to providerId,
            "remoteSessionId" to remoteSessionId,
            "source" to source,
            "direction" to "older",
            "cursor" to cursor,
            "maxItems" to maxItems,
            "maxBytes" to maxBytes,
        ).let { if (cursor == null) JsonObject(it - "cursor") else it })
    )

    fun importLocalId(providerId: String, remoteSessionId: String, itemId: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest("$providerId:$remoteSessionId:$itemId".encodeToByteArray())
        // The local id is the prefix plus the provider id plus the first 24 hex characters (96
        // bits) of the SHA-256 hash.
        return IMPORT_PREFIX + providerId + ":" + digest.joinToString("") { "%02x".format(it) }.take(24)
    }

    fun firstImported(t: Transcript): String? =
        t.rows.values.filter { it.localId?.startsWith(IMPORT_PREFIX) == true }.minByOrNull(RawMessage::seq)?.localId

    fun page(response: JsonElement?): Page {
        val value = response.obj ?: throw RpcException("компьютер не ответил", null)
        if (value["ok"]?.bool != true) throw RpcException(value["error"]?.str ?: "компьютер не ответил", value["errorCode"]?.str)
        // A truncated page is turned into an error with code "truncated", which `read` checks to
        // clear the cursor.
        if (value["truncated"]?.bool == true) throw RpcException("история этого чата на компьютере изменилась", "truncated")
        return Page(
            items = value["items"]?.arr.orEmpty().mapNotNull { it.obj },
            next = if (value["hasMore"]?.bool == true) value["nextCursor"]?.str else null,
        )
    }

    fun rows(items: List<JsonObject>, t: Transcript): List<RawMessage> {
        // Items without an id, and those already stored under their machine key, are skipped.
        val unknown = items.filter { item -> item["id"]?.str?.let { "machine:$it" !in t.rows } == true }
        return unknown.mapIndexed { index, item ->
            val createdAt = item["createdAtMs"]?.long ?: 0L
            RawMessage(
                "machine:${item["id"].str}", t.minSeq - unknown.size + index,
                null, item["messageRole"]?.str, createdAt, createdAt,
                item["raw"].obj,
            )
        }
    }
}
