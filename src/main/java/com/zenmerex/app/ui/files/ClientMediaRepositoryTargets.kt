/*
 * Builds file targets for chat attachments and registers each one with the media store, which
 * later calls back to validate, version, open and discard the file. Sealed attachments are
 * downloaded by the client into a scratch temp file. Remote attachments are served from an
 * existing local file, from a ready cached copy in the transport, or from a fresh fetch that is
 * checked against the parent directory listing before and after. Message-version changes and the
 * removed and restored hooks keep a revoked set, updated under the changing lock, that makes
 * bindings report unavailable and invalidates store entries. After close, every validation fails.
 */
package com.zenmerex.app.ui.files

import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.contracts.ActionFailure
import com.zenmerex.app.core.contracts.ActionFailureKind
import com.zenmerex.app.core.contracts.ActionOutcome
import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.contracts.MessageAddress
import com.zenmerex.app.core.contracts.MessageRef
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.media.MediaCleanup
import com.zenmerex.app.core.media.MediaRepositoryStore
import com.zenmerex.app.core.media.MediaSourceChangedException
import com.zenmerex.app.core.media.MediaWorkingDirectory
import com.zenmerex.app.core.model.MessageMediaOrigin
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.outbox.SendErrors
import com.zenmerex.app.core.outbox.SendFailure
import com.zenmerex.app.core.people.MessageChanges
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.RpcException
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Resolves chat attachments into file targets bound to the signed-in account's scope.
 */
class ClientMediaRepository(
    internal val client: HappierClient,
    private val dir: File,
    scope: CoroutineScope,
    private val otherRoots: () -> List<File> = { emptyList() }
) {
    private val account = AccountRef.fromCredentials(client.creds)
    private val workspace = MediaWorkingDirectory(dir)
    internal val opened = workspace.directory
    // Lazy, so the "remote" directory is set up only when a target is built without a usable
    // caller-supplied transport.
    private val remote by lazy { RemoteFiles(File(dir, "remote")) { client } }
    // One mutex per "machineId|parent" key, so concurrent stats of sibling files wait for a single
    // listing call.
    private val statLocks = ConcurrentHashMap<String, Mutex>()
    // Holds the listing time in milliseconds with the listing; stat refetches once an entry is
    // 1000 ms old.
    private val stats = ConcurrentHashMap<String, Pair<Long, List<HappierClient.FsEntry>>>()
    // Handles whose cached copy was discarded: remoteRead skips the cache and transport.get
    // reloads, until an open succeeds and removes the handle.
    internal val reloading = ConcurrentHashMap.newKeySet<AttachmentHandle>()
    // Last known address per message, filled by target(), so removed() can match deleted relay or
    // local ids.
    private val addresses = ConcurrentHashMap<MessageRef, MessageAddress>()
    // Messages whose media must not be served; each binding checks this set.
    internal val revoked = ConcurrentHashMap.newKeySet<MessageRef>()
    internal val changing = Any()
    val store = MediaRepositoryStore(account, opened) { source, file, kind ->
        prepareMediaThumbnail(source, file, kind)
    }
    // Volatile, so a close() on one thread is seen by validate() on others.
    @Volatile private var closed = false

    init {
        scope.launch(Dispatchers.IO) {
            workspace.cleanOrphans()
            // Also cleans other roots, except this repository's own dir and anything that is not a
            // directory.
            otherRoots().filter { it != dir && it.isDirectory }.forEach { MediaWorkingDirectory.cleanOrphans(it) }
        }
        // Snapshot taken before collecting, so the first emission is compared with the state at
        // startup.
        var knownVersions = client.messageChanges.versions.value
        scope.launch {
            client.messageChanges.versions.collect { changedVersions ->
                val changedChats = changedVersions.keys.filter { chat -> changedVersions[chat] != knownVersions[chat] }.toSet()
                knownVersions = changedVersions
                synchronized(changing) {
                    store.messages()
                        .filter { it.chat.id in changedChats && store.unavailable(it) }
                        .forEach { source ->
                            revoked += source
                            store.invalidateNow(source)
                        }
                }
                // Notifies once per emission, after the lock is released.
                if (changedChats.isNotEmpty()) store.notifyChanges()
            }
        }
    }

    // Returns the entry for target.path from its parent's listing, or null when the path has no
    // parent or is not listed.
    internal suspend fun stat(target: FileTarget, refresh: Boolean = false): HappierClient.FsEntry? {
        val parent = RemotePath.parent(target.path) ?: return null
        val key = "${target.machineId}|$parent"
        val lock = statLocks.getOrPut(key) { Mutex() }
        lock.withLock {
            val cached = stats[key]
            // Listing fetched at t=1000 is reused at t=1999 and refetched at t=2000; refresh
            // always refetches.
            val listing = if (cached == null || refresh || System.currentTimeMillis() - cached.first >= 1_000L) {
                client.fsList(target.machineId, parent).also { stats[key] = System.currentTimeMillis() to it }
            } else cached.second
            // Paths are normalized and compared case-insensitively only for Windows paths.
            return listing.firstOrNull { RemotePath.norm(it.path).equals(RemotePath.norm(target.path), ignoreCase = RemotePath.isWindows(target.path)) }
        }
    }

    // Revokes messages in the removed session whose relay id or local id was deleted.
    internal fun removed(removed: MessageChanges.Removed) = synchronized(changing) {
        addresses.filter { (source, address) ->
            source.chat.id == removed.sessionId && (address.relayId in removed.ids || address.localId in removed.localIds)
        }
            .forEach { (source, _) -> revoked += source; store.invalidateNow(source) }
    }

    // Clears revocation for every message of the chat and invalidates it, so the store resolves it
    // again; notification happens outside the lock.
    internal fun restored(chat: String) {
        synchronized(changing) {
            revoked.filter { it.chat.id == chat }.forEach { source -> store.invalidateNow(source); revoked.remove(source) }
        }
        store.notifyChanges()
    }

    // Returns null when the handle has no source, the message content does not resolve right now,
    // or the attachment is not in it.
    fun target(
        contents: SessionMessageContents,
        handle: AttachmentHandle,
        files: RemoteFiles? = null,
        note: String? = null
    ): FileTarget? {
        val source = handle.source ?: return null
        // Recorded before the early returns below, so removal can be matched even if resolution
        // fails here.
        contents.mediaAddress(handle)?.let { addresses[source] = it }
        val content = (contents.resolveNow(source) as? ActionOutcome.Completed)?.value ?: return null
        val attachment = content.attachments.firstOrNull { it.handle == handle } ?: return null
        val origin = (contents.mediaOrigin(handle) as? ActionOutcome.Completed)?.value
        val sizeHint = attachment.sizeBytes
        val mimeHint = attachment.mimeType
        // With size 2048, mime "image/png" and no sealed origin this is "2048:image/png:", with an
        // empty hash.
        val version = "$sizeHint:$mimeHint:${(origin as? MessageMediaOrigin.Sealed)?.file?.sha256.orEmpty()}"
        val sourceValidation = contents.mediaValidation(handle)
        // A remote origin with machine id and path targets that machine; with only a local path it
        // targets "local"; otherwise the "media" placeholder below is used.
        val machine = if (origin is MessageMediaOrigin.Remote) {
            val relay = origin.attachment
            val machineId = handle.scope.machineId
            val relayPath = relay.path
            val relayLocal = relay.localPath
            if (machineId != null && relayPath != null) {
                FileTarget(machineId, relayPath, source.chat.id, attachment.name, attachment.sizeBytes, mimeType = attachment.mimeType)
            } else if (relayLocal != null) {
                FileTarget("local", relayLocal, localPath = relayLocal, name = attachment.name, sizeBytes = attachment.sizeBytes, mimeType = attachment.mimeType)
            } else null
        } else null
        val base = machine ?: FileTarget("media", "media:${handle.id}", source.chat.id, attachment.name, attachment.sizeBytes, note = note, mimeType = attachment.mimeType)
        // Each remote part is length-prefixed, e.g. path "a/b" and no local path give
        // "remote:3:a/b4:null"; a sealed key enters only as its SHA-256 digest.
        val key = when (origin) {
            is MessageMediaOrigin.Remote -> "remote:" + listOf(origin.attachment.path, origin.attachment.localPath)
                .joinToString("") { part -> "$part".let { "${it.length}:$it" } }
            is MessageMediaOrigin.Sealed ->
                "sealed:${origin.file.blob}:${B64.encUrl(Crypto.sha256(origin.file.key.encodeToByteArray()))}"
            null -> "missing:${handle.id}"
        }
        // The caller's transport is used only if it accepts this client.
        val transport = files?.takeIf { it.accepts(client) } ?: remote
        // Cached copies are scoped by account id and server.
        val scopedBase = base.copy(cacheScope = "${account.id}|${account.server}")
        // Set by the version callback, so the open block can reuse that remoteRead result instead
        // of checking again.
        var read: Read? = null
        store.register(
            attachment,
            key,
            version,
            { validate(sourceValidation) },
            { file -> if (origin is MessageMediaOrigin.Sealed) file.delete() },
            { fileVersion(origin, handle, transport, scopedBase, version, source, base) { read = it } },
            { reloading += handle; transport.discard(scopedBase) },
            origin !is MessageMediaOrigin.Remote || origin.attachment.path != null,
            origin !is MessageMediaOrigin.Remote || origin.attachment.path == null
        ) open@{
            validate(sourceValidation)?.let { error(it.message) }
            when (val mediaOrigin = origin ?: error("Файл недоступен")) {
                is MessageMediaOrigin.Sealed -> {
                    val scratch = File(opened, "scratch")
                    scratch.mkdirs()
                    // The partial file is deleted on any download failure before the error
                    // propagates.
                    val file = File.createTempFile("opened-", ".part", scratch)
                    try {
                        client.peopleFileTo(source.chat.id, mediaOrigin.file, file)
                    } catch (cause: Exception) {
                        file.delete()
                        throw cause
                    }
                    file
                }
                is MessageMediaOrigin.Remote -> {
                    // An existing local file is returned as is, without touching the transport.
                    mediaOrigin.attachment.localPath?.let(::File)?.takeIf(File::isFile)?.let { return@open it }
                    val current = read ?: remoteRead(handle, transport, scopedBase, version, source, base)
                    current.copy?.let {
                        transport.rememberReader(scopedBase, source)
                        return@open it
                    }
                    // With no listing entry from the read, such as a cache fallback, a fresh stat
                    // is taken for the before-and-after comparison.
                    val entry = current.info ?: stat(base, refresh = true)
                    // Appending the remote stamp gives a changed size or modified time its own
                    // cache entry.
                    val versioned = scopedBase.copy(cacheVersion = version + current.stamp)
                    val file = transport.get(versioned, handle in reloading)
                    try {
                        // The remote file must not have changed while it was being fetched.
                        if (entry != stat(base, refresh = true)) throw MediaSourceChangedException()
                        transport.rememberReader(scopedBase, source)
                        reloading.remove(handle)
                        file
                    } catch (cause: Exception) {
                        // A copy that failed the check or the bookkeeping is discarded before
                        // rethrowing.
                        transport.discard(versioned)
                        throw cause
                    }
                }
            }
        }
        return base.copy(
            note = note ?: base.note,
            media = MediaBinding(store, handle, version, attachment.kind) {
                // Bindings stay usable only while validation passes and the message is not
                // revoked.
                validate(sourceValidation) == null && source !in revoked
            }
        )
    }

    private fun validate(sourceValidation: () -> ActionFailure?): ActionFailure? {
        // Checked before the source validation, so after close every target fails the same way.
        if (closed) return ActionFailure(ActionFailureKind.ScopeMismatch, "Аккаунт отключён")
        return sourceValidation()
    }

    /**
     * Checks the remote file behind [target]; a ready cached copy is used while it is current,
     * or when the remote side is unreachable for a transient reason.
     */
    private suspend fun remoteRead(
        handle: AttachmentHandle,
        files: RemoteFiles,
        target: FileTarget,
        sealedStamp: String,
        ref: MessageRef,
        stattedTarget: FileTarget
    ): Read {
        val forceReload = handle in reloading
        val cached = if (forceReload) null else files.cachedReady(target, sealedStamp)
        val cachedRemote = files.readyVersion(target)?.removePrefix(sealedStamp).orEmpty()
        // A ready copy already read by this message is returned without a stat; its stamp is the
        // stored version minus the sealedStamp prefix.
        if (cached != null && files.wasReadBy(target, ref)) return Read(cached, null, cachedRemote)
        try {
            val stat = stat(stattedTarget, refresh = true)
                ?: throw FileNotFoundException(stattedTarget.name)
            val remote = "${stat.size}:${stat.modified}"
            // The cache counts as current only if its stored version equals sealedStamp plus
            // "size:modified", e.g. "2048:image/png:" and size 10, modified 5 need
            // "2048:image/png:10:5".
            val ready = cached?.takeIf { files.readyVersion(target) == sealedStamp + remote }
            ready?.let { files.rememberReader(target, ref) }
            return Read(ready, stat, remote)
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so it is never treated as an unreachable remote.
            throw cause
        } catch (cause: Exception) {
            // Unreachable means a missing machine or RPC method, or a transient failure that is
            // not a missing-file error.
            val unavailable = cause is RpcException && cause.code in setOf("machine_not_found", "RPC_METHOD_NOT_AVAILABLE")
                    || cause !is FileNotFoundException && !FileErrors.isMissing(cause) && SendErrors.classify(cause) == SendFailure.Transient
            // Without a cached copy, or for other errors, the failure propagates; otherwise the
            // cached copy is served with no listing entry.
            if (cached == null || !unavailable) throw cause
            files.rememberReader(target, ref)
            return Read(cached, null, cachedRemote)
        }
    }

    // Sealed and missing origins give "", a local file gives "length:lastModified", and a remote
    // path goes through remoteRead, handing the Read to remember.
    private suspend fun fileVersion(
        origin: MessageMediaOrigin?,
        handle: AttachmentHandle,
        files: RemoteFiles,
        target: FileTarget,
        sealedStamp: String,
        ref: MessageRef,
        stattedTarget: FileTarget,
        remember: (Read) -> Unit
    ): String = when (origin) {
        is MessageMediaOrigin.Sealed -> ""
        is MessageMediaOrigin.Remote -> {
            val local = origin.attachment.localPath?.let(::File)?.takeIf(File::isFile)
            when {
                local != null -> "${local.length()}:${local.lastModified()}"
                // A remote origin with neither a local file nor a path is reported missing.
                origin.attachment.path == null -> throw FileNotFoundException()
                else -> remoteRead(handle, files, target, sealedStamp, ref, stattedTarget).also(remember).stamp
            }
        }
        null -> ""
    }

    // copy is a ready cached file or null, info is the listing entry when one was taken, and stamp
    // is the remote "size:modified".
    internal data class Read(val copy: File?, val info: HappierClient.FsEntry?, val stamp: String)

    internal fun close(waitForCleanup: Boolean = true) {
        closed = true
        store.revokeAll()
        /**
         * Without waiting, the working directory is closed through MediaCleanup.launch instead of
         * on the caller's thread.
         */
        if (waitForCleanup) workspace.close() else MediaCleanup.launch { workspace.close() }
    }
}
