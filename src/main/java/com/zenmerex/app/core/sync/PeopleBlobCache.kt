package com.zenmerex.app.core.sync

import com.zenmerex.app.platform.writeReplacing
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Cache of downloaded People photo blobs, stored as `<dir>/<sessionId>/<blobId>`.
 *
 * With `dir == null` blobs are kept in memory only. After each write to disk the total size is
 * trimmed by deleting the least recently used files.
 */
class PeopleBlobCache(
    private val dir: File?,
    private val maxBytes: Long = 300L * 1024 * 1024,
) {
    /**
     * This map is only written when dir is null, but every lookup and removal checks it first.
     */
    private val memory = ConcurrentHashMap<String, ByteArray>()

    /**
     * Returns the cached blob, or `null` on a miss, an invalid id or an I/O failure. A hit on
     * disk refreshes the file's modified time.
     */
    fun get(sessionId: String, blobId: String): ByteArray? {
        memory[key(sessionId, blobId)]?.let { return it }
        val file = file(sessionId, blobId) ?: return null
        return try {
            if (!file.isFile) null else {
                val payload = file.readBytes()
                // Keep LRU ordering aligned with the last successful use so a frequently used
                // avatar isn't the next item evicted by [enforceCap].
                file.setLastModified(System.currentTimeMillis())
                payload
            }
        } catch (_: Throwable) {
            null
        }
    }

    /** Atomically replaces one cache file, then applies the byte cap. Failures are contained. */
    fun put(sessionId: String, blobId: String, payload: ByteArray) {
        if (dir == null) {
            // In memory mode the ids are not checked against SAFE, and no byte cap applies.
            memory[key(sessionId, blobId)] = payload
            return
        }
        val file = file(sessionId, blobId) ?: return
        try {
            writeReplacing(file, payload, ".part")
            // The file just written has the newest modified time, so it is among the last to be
            // evicted.
            enforceCap()
        } catch (_: Throwable) {
            // A storage failure only means the blob stays uncached.
        }
    }

    /** Removes a single entry from memory and from disk. */
    fun remove(sessionId: String, blobId: String) {
        memory.remove(key(sessionId, blobId))
        val file = file(sessionId, blobId)
        if (file != null) try {
            file.delete()
        } catch (_: Throwable) {
        }
    }

    private fun file(sessionId: String, blobId: String): File? {
        val root = dir ?: return null
        // Only letters, digits, '_' and '-' are allowed, so no id can hold '/' or '.' and leave
        // its folder. An invalid id makes get miss and put do nothing.
        if (!SAFE.matches(sessionId) || !SAFE.matches(blobId)) return null
        return File(File(root, sessionId), blobId)
    }

    private fun key(sessionId: String, blobId: String) = "$sessionId/$blobId"

    /** Once the cached files exceed [maxBytes], deletes the least recently modified ones until
     *  at most three quarters of it remain. */
    private fun enforceCap() {
        val root = dir ?: return
        // The walk covers every session folder, so the cap is shared across all sessions.
        val files = root.walkTopDown()
            .filter { it.isFile }
            .toList()
        var total = files.sumOf { it.length() }
        if (total <= maxBytes) return
        for (file in files.sortedBy { it.lastModified() }) {
            // This trims down to three quarters, e.g. 225 MiB for the 300 MiB default, so the next
            // few writes don't each trigger another walk.
            if (total <= maxBytes * 3L / 4L) return
            total -= file.length()
            file.delete()
        }
    }

    private companion object {
        private val SAFE = Regex("^[A-Za-z0-9_-]{1,128}$")
    }
}
