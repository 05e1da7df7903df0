package com.zenmerex.app.core.sync

import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.platform.writeReplacing
import java.io.File

/**
 * The device's file transfers, kept on disk in two folders, one per direction:
 *  - `up/` — each upload's sealed bytes (`<h>.sealed`) plus its record (`<h>.json`), where `h` is the hash
 *    of the upload's slot.
 *  - `down/` — partial downloads (`<h>.part`), where `h` is the hash of the session id and the blob.
 */
class PeopleTransfers(private val dir: File) {

    // First 16 bytes of the SHA-256 of [slot], as lowercase hex.
    private fun hash(slot: String): String =
        Crypto.sha256(slot.encodeToByteArray()).take(16).joinToString("") {
            (it.toInt() and 0xFF).toString(16).padStart(2, '0')
        }

    /** The persisted SEALED bytes of the upload in [slot] (`up/<h>.sealed`). */
    fun sealed(slot: String): File = File(File(dir, "up").apply { mkdirs() }, hash(slot) + ".sealed")

    /**
     * The record sits beside the sealed bytes under the same hash, so a slot alone locates both,
     * and every file name is 32 hex characters whatever the slot holds.
     */
    private fun state(slot: String): File = File(File(dir, "up").apply { mkdirs() }, hash(slot) + ".json")

    /**
     * A persisted upload record. [slot] is empty for a record saved without one; [load] fills it in.
     */
    data class Up(
        val session: String,
        val key: String,
        val sha256: String,
        val size: Long,
        val piece: Int?,
        val upload: String? = null,
        val slot: String = "",
        val plain: String? = null,
        val meta: String? = null,
    )

    /** The saved upload in [slot], with the slot filled in when the record has none; `null` when there is none. */
    fun load(slot: String): Up? = loadNamed(hash(slot))?.let { if (it.slot.isEmpty()) it.copy(slot = slot) else it }

    /** The saved uploads whose slot starts with [prefix], or whose record was last modified more than
     *  [olderThanMs] before [now]. Only the records are read, never the sealed bytes.
     */
    fun matching(prefix: String?, olderThanMs: Long? = null, now: Long = System.currentTimeMillis()): List<Up> =
        File(dir, "up").listFiles { f -> f.name.endsWith(".json") }.orEmpty().mapNotNull {
            // Records are read by hashed file name, so the slot comes from inside the record. A
            // record is kept when either test passes; with both arguments null, nothing is
            // returned.
            loadNamed(it.name.removeSuffix(".json"))
                ?.takeUnless { up ->
                    (prefix == null || !up.slot.startsWith(prefix)) &&
                        (olderThanMs == null || now - it.lastModified() <= olderThanMs)
                }
        }

    private fun loadNamed(name: String): Up? {
        // A missing or unparsable file, or a record lacking session, key, sha256 or size, yields
        // null instead of throwing.
        return runCatching {
            val o = HJson.parseToJsonElement(File(File(dir, "up"), "$name.json").readText())
            Up(
                session = o["session"]?.str!!,
                key = o["key"]?.str!!,
                sha256 = o["sha256"]?.str!!,
                size = o["size"]?.long!!,
                piece = o["piece"]?.long?.toInt(),
                upload = o["upload"]?.str,
                slot = o["slot"]?.str ?: "",
                plain = o["plain"]?.str,
                meta = o["meta"]?.str,
            )
        }.getOrNull()
    }

    /**
     * The slot argument is stored, not up.slot, so a later load sees the slot given here.
     */
    fun save(slot: String, up: Up) {
        val body = jsonOf(
            "session" to up.session,
            "key" to up.key,
            "sha256" to up.sha256,
            "size" to up.size,
            "piece" to up.piece,
            "upload" to up.upload,
            "slot" to slot,
            "plain" to up.plain,
            "meta" to up.meta,
        )
        // The record is written whole, replacing any previous one.
        state(slot).writeReplacing(body.toString().encodeToByteArray(), ".part")
    }

    /**
     * Removes an upload entirely: its sealed bytes and its record.
     */
    fun drop(slot: String) {
        // Deleting an absent file just returns false, so dropping an unknown slot does nothing.
        sealed(slot).delete()
        state(slot).delete()
    }

    /**
     * Deletes partial downloads last modified more than [olderThanMs] before [now].
     */
    fun sweepDown(olderThanMs: Long, now: Long = System.currentTimeMillis()) {
        // listFiles gives null when down/ does not exist yet, and orEmpty turns that into no work.
        // Only files strictly older than the limit are deleted.
        File(dir, "down").listFiles { f ->
            now - f.lastModified() > olderThanMs
        }.orEmpty().forEach { it.delete() }
    }

    /**
     * The partial-download file for [blob] in session [sessionId].
     */
    fun part(sessionId: String, blob: String): File =
        File(File(dir, "down").apply { mkdirs() }, hash("$sessionId/$blob") + ".part")
}
