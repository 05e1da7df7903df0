package com.zenmerex.app.ui.files

import androidx.compose.runtime.compositionLocalOf
import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.contracts.MessageRef
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.model.FileNames
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.moveReplacing
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Disk cache of files fetched through a HappierClient, keyed by a hash of the
// account scope, session, machine, path and cache version.
class RemoteFiles(private val dir: File, private val client: () -> HappierClient?) {
    private val locks = ConcurrentHashMap<String, Mutex>()
    init { dir.mkdirs() }

    // True if the current client's account matches the one of `expected`; without a
    // current client, only a preview client is accepted.
    internal fun accepts(expected: HappierClient): Boolean = client()?.let {
        AccountRef.fromCredentials(it.creds) == AccountRef.fromCredentials(expected.creds)
    } ?: expected.isPreview

    private fun key(t: FileTarget) = run {
        val accountScope = client()?.creds?.let(AccountRef::fromCredentials)
            ?.let { "${it.id}|${it.server}" }
        // An explicit cacheScope wins over the account. Null parts are joined as "null", e.g.
        // "null|s1|m1|/a.txt|null".
        val scope = t.cacheScope ?: accountScope
        B64.encUrl(Crypto.sha256(
            listOf(scope, t.sessionId, t.machineId, t.path, t.cacheVersion).joinToString("|")
                .encodeToByteArray()
        )).take(32)
    }
    // Cache file named by the key plus a sanitized tail of the display name.
    fun cacheFile(t: FileTarget) =
        File(dir, key(t) + "-" + FileNames.safe(t.name, "._-", Int.MAX_VALUE).takeLast(80))
    // A non-empty cached copy (or the existing original local file), else null.
    fun cached(t: FileTarget): File? {
        // Media-backed targets are never served from this cache.
        if (t.media != null) return null
        t.localPath?.let { File(it).takeIf(File::exists)?.let { f -> return f } }
        val f = cacheFile(t)
        // A zero-length file counts as missing.
        if (!f.exists() || f.length() <= 0L) return null
        return f
    }
    // The ready index is keyed without the cache version.
    private fun readyIndex(t: FileTarget) = File(dir, key(t.copy(cacheVersion = null)) + ".ready")
    private fun rememberReady(t: FileTarget, file: File) {
        val index = readyIndex(t)
        // A unique temp name keeps concurrent writers apart, and the index is only ever replaced
        // by a fully written file.
        val partial = File("${index.path}.${UUID.randomUUID()}.part")
        // Without a cache version, the token is made from size and mime, e.g. "1024:<mime>:seed".
        val token = t.cacheVersion
            ?: "${t.sizeBytes ?: file.length()}:${t.mimeType ?: MediaRefs.mime(t.name)}:seed"
        try {
            partial.writeText("${file.name}\n$token")
            moveReplacing(partial, index, false)
        } finally { partial.delete() }
    }
    // Never downloads: the file named by the ready index when its version starts with
    // `revisionPrefix`, else the version-less cache file (size-checked when known).
    internal fun cachedReady(t: FileTarget, revisionPrefix: String): File? {
        val accountScope = client()?.creds?.let(AccountRef::fromCredentials)
        // A target is refused only when both scopes are known and differ.
        if (t.cacheScope != null && accountScope != null &&
            t.cacheScope != "${accountScope.id}|${accountScope.server}"
        ) return null
        runCatching { readyIndex(t).readLines() }.getOrNull()
            ?.takeIf { it.size >= 2
                && File(it[0]).name == it[0]
                && it[1].startsWith(revisionPrefix) }
            ?.let { File(dir, it[0]).takeIf { f ->
                f.isFile && f.length() > 0L } }?.let { return it }
        val file = cacheFile(t.copy(cacheVersion = null))
        if (!file.isFile || file.length() <= 0L) return null
        // With no known size, any non-empty file is accepted.
        val size = t.sizeBytes ?: return file
        if (file.length() != size) return null
        return file
    }
    // The version line of the ready index, if any.
    internal fun readyVersion(t: FileTarget): String? =
        runCatching { readyIndex(t).readLines().getOrNull(1) }.getOrNull()

    // Per-message receipt file holding a copy of the ready index.
    private fun receipt(t: FileTarget, message: MessageRef): File =
        File(dir, key(t.copy(cacheVersion = null)) + ".source-" +
            B64.encUrl(Crypto.sha256("${message.idKind.name}:${message.id}".encodeToByteArray())).take(32))
    internal fun wasReadBy(t: FileTarget, message: MessageRef): Boolean {
        val expected = runCatching { readyIndex(t).readLines().take(2) }.getOrNull()
            ?: return false
        if (expected.size != 2) return false
        // The receipt matches only if this message recorded the same file and version that is
        // ready now.
        return runCatching { receipt(t, message).readLines() == expected }.getOrDefault(false)
    }
    internal fun rememberReader(t: FileTarget, message: MessageRef) {
        val lines = runCatching { readyIndex(t).readLines().take(2) }.getOrNull()
            ?: return
        if (lines.size != 2) return
        val index = receipt(t, message)
        val partial = File("${index.path}.${UUID.randomUUID()}.part")
        try {
            partial.writeText(lines.joinToString("\n"))
            moveReplacing(partial, index, false)
        } finally { partial.delete() }
    }
    // Copies a local file into the cache and marks it ready; best effort.
    fun seed(t: FileTarget, local: File, message: MessageRef? = null) {
        // Failures are ignored; a partial seed just leaves no ready index.
        runCatching {
            local.copyTo(cacheFile(t), overwrite = true)
            rememberReady(t, cacheFile(t))
            if (message != null) rememberReader(t, message)
        }
    }
    // Removes the ready index and every cached copy of a remote target. A path-backed
    // local file is not a cache and is never deleted.
    internal fun discard(t: FileTarget) {
        if (t.localPath != null) return
        runCatching {
            val revision = readyIndex(t).readLines().firstOrNull()
            if (revision != null && File(revision).name == revision) {
                File(dir, revision).delete()
            }
        }
        readyIndex(t).delete()
        cacheFile(t).delete()
        // Both the versioned and the version-less copies are removed.
        cacheFile(t.copy(cacheVersion = null)).delete()
    }
    suspend fun get(
        t: FileTarget,
        refresh: Boolean = false,
        onProgress: (Float) -> Unit = {},
    ): File {
        // The lock key includes the cache version, so requests for different versions of one path
        // don't wait on each other, while duplicate requests for the same version download only
        // once.
        return locks.getOrPut(key(t)) { Mutex() }.withLock {
            // A target scoped to another account or server is refused.
            val accountScope = client()?.creds?.let(AccountRef::fromCredentials)
            if (t.cacheScope != null && accountScope != null && t.cacheScope !=
                "${accountScope.id}|${accountScope.server}") {
                error("Файл другого аккаунта или сервера")
            }
            // Unless a remote file is refreshed, a cached copy or the local file is reused.
            if (!refresh || t.localPath != null) cached(t)?.let { rememberReady(t, it); return it }
            val remote = client() ?: error("Нет подключения к серверу")
            val out = cacheFile(t)
            val tmp = File(out.path + ".part")
            withContext(Dispatchers.IO) {
                try {
                    tmp.outputStream().buffered().use { o ->
                        // Streams into the temp file while reporting byte progress.
                        remote.downloadFile(t.sessionId, t.machineId, t.path, o) { done, total ->
                            if (total > 0) onProgress(done.toFloat() / total)
                        }
                    }
                    // If rename fails, the file is copied over and the temp file removed, so `out`
                    // ends up complete either way.
                    if (!tmp.renameTo(out)) { tmp.copyTo(out, overwrite = true); tmp.delete() }
                } catch (e: Exception) { tmp.delete(); throw e }
            }
            rememberReady(t, out)
            out
        }
    }
}

/** The `files` client, for the open screens. Null unless provided. */
val LocalRemoteFiles = compositionLocalOf<RemoteFiles?> { null }

/** The file context for the composition; empty unless provided. */
val LocalFileContext = compositionLocalOf { FileContext(null, null, null, null) }

/** Opens one attachment. Does nothing unless provided. */
val LocalOpenFile = compositionLocalOf<(FileTarget) -> Unit> { {} }

/** Opens a set of files as a gallery, starting at the given index. Null unless provided. */
val LocalOpenGallery = compositionLocalOf<((List<FileTarget>, Int) -> Unit)?> { null }

/** Saves one file to the phone. Null unless provided. */
val LocalSaveFile = compositionLocalOf<((FileTarget) -> Unit)?> { null }

/** Forwards one attachment into another chat. Null unless provided. */
val LocalForwardFile = compositionLocalOf<((FileTarget) -> Unit)?> { null }
