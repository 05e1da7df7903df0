package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Кэш последних сообщений чата по сессиям: держит хвост в памяти и с задержкой
 * сохраняет его в `tails/<sessionId>.json`.
 */
class ChatTails(
    private val scope: CoroutineScope,
    private val read: (String) -> JsonElement?,
    private val write: (String, JsonElement) -> Boolean,
    /** Raw-строка кэша → сообщение для экрана; null — строку открыть не удалось. */
    private val open: (sessionId: String, row: JsonObject) -> RawMessage?,
    /** true — сообщение удалено и в выдачу не попадает. */
    private val gone: (sessionId: String, id: String?, localId: String?) -> Boolean,
) {
    data class At(val seq: Long, val version: Long)

    /** Открытые сообщения хвоста; годны, пока хвост тот же. */
    private class Opened(val tail: Tail, val rows: List<RawMessage>)

    private class Tail(val at: At, val raw: List<JsonObject>, val deletes: Long)

    private val tails = ConcurrentHashMap<String, Tail>()
    private val looked = ConcurrentHashMap<String, Boolean>()
    private val opened = ConcurrentHashMap<String, Opened>()
    private val saves = ConcurrentHashMap<String, Job>()
    private val lock = Any()

    /** Сообщения хвоста для показа; null — хвоста нет или все его сообщения удалены. */
    fun rows(sessionId: String): List<RawMessage>? {
        val tail = tail(sessionId) ?: return null

        /**
         * The cache counts only for the same Tail instance; keep installs a new one, which drops
         * it.
         */
        val rows = opened[sessionId]?.takeIf { it.tail === tail }?.rows
            ?: tail.raw.mapNotNull { open(sessionId, it) }.also {
                // A list in which no row has a body is not cached and is reopened on the next
                // call.
                if (it.any { m -> m.body != null }) opened[sessionId] = Opened(tail, it)
            }
        val alive = rows.filter { !gone(sessionId, it.id, it.localId) }
        /**
         * If every row is deleted, this returns null, as if there were no tail.
         */
        return alive.ifEmpty { null }
    }

    /** Хвост не отстаёт от курсора `seq`/`version` и числа удалений `deletes` — к нему без сети. */
    fun fresh(sessionId: String, seq: Long, version: Long, deletes: Long): Boolean {
        val tail = tail(sessionId) ?: return false
        // Deletes must match exactly. A tail loaded from disk carries 0, so it passes only when
        // the count is 0.
        return tail.at.seq >= seq && tail.at.version >= version && tail.deletes == deletes
    }

    fun keep(sessionId: String, at: At, raw: List<JsonObject>, deletes: Long) {
        // An empty batch leaves the tail, cursor and delete count untouched.
        if (raw.isEmpty()) return

        synchronized(lock) {
            val tail = tail(sessionId)
            val byId = linkedMapOf<String, JsonObject>()
            // Старый хвост сливается с новыми строками; на каждый id остаётся более свежая ревизия.
            for (message in (tail?.raw ?: emptyList()) + raw) {
                // Rows without an id are dropped.
                val id = message["id"].str ?: continue

                val seen = byId[id]
                // Old rows come first, so a new row replaces one only if fresher says so.
                if (seen != null && !RowRevisions.fresher(RowRevisions.of(message), RowRevisions.of(seen))) continue

                byId[id] = message
            }
            // Rows without seq count as 0 and sort last.
            val fresh = byId.values.sortedByDescending { it["seq"].long ?: 0L }
            // Не больше ROWS строк и BYTES символов текста; хотя бы одна строка остаётся всегда.
            var bytes = 0
            // With 40000 and 30000 chars, the running total reaches 70000 > 65536, so one row
            // remains. Shorter rows after the cut are lost too.
            val chunk = fresh.take(ROWS)
                .takeWhile { bytes += it["content"].get("c").str.orEmpty().length; bytes <= BYTES }
                .ifEmpty { fresh.take(1) }
            val newest = chunk.maxOfOrNull { it["seq"].long ?: 0L } ?: 0L
            // Neither seq nor version moves back.
            this.tails[sessionId] = Tail(
                At(maxOf(at.seq, newest, tail?.at?.seq ?: 0L), maxOf(at.version, tail?.at?.version ?: 0L)),
                chunk, deletes,
            )
        }
        save(sessionId)
    }

    private fun tail(sessionId: String): Tail? {
        tails[sessionId]?.let { return it }

        // The disk read is tried once per session; later calls only see what memory holds.
        if (looked.put(sessionId, true) != null) return tails[sessionId]

        val file = read(name(sessionId)) as? JsonObject ?: return null

        val raw = (file["rows"].arr ?: emptyList()).mapNotNull { it.obj }
        if (raw.isEmpty()) return null  // хвост без сообщений — считаем, что файла нет

        val tail = Tail(At(file["seq"].long ?: 0L, file["version"].long ?: 0L), raw, 0L)
        // Если keep уже положил хвост, прочитанный с диска его не перетирает.
        return synchronized(lock) { tails[sessionId] ?: tail.also { tails[sessionId] = it } }
    }

    private fun save(sessionId: String) {
        // Each keep cancels the pending save, so only the last tail is written, 1s later. Deletes
        // are not saved.
        saves.remove(sessionId)?.cancel()
        saves[sessionId] = scope.launch {
            delay(SAVE_DELAY_MS)

            val tail = tails[sessionId] ?: return@launch
            write(name(sessionId), jsonOf(
                "seq" to tail.at.seq,
                "version" to tail.at.version,
                "rows" to JsonArray(tail.raw),
            ))
        }
    }

    private fun name(sessionId: String) = "tails/$sessionId.json"

    companion object {
        const val ROWS = 30
        /** Предел суммарной длины текста строк хвоста. */
        const val BYTES = 64 * 1024
        const val SAVE_DELAY_MS = 1000L
    }
}
