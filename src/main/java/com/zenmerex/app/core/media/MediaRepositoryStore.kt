/*
 * Keeps private file copies of attachments and their thumbnails under dir, and hands out leases
 * that pin a copy while it is in use. Callers first register each handle with fetch, version and
 * validate callbacks. materialize and thumbnail then serialize work per cache key through a Flight
 * mutex, reuse a live copy when they may, and otherwise fetch into a temp file that is committed
 * only if the version and the invalidation stamp are unchanged. Every map is guarded by the single
 * lock monitor. Invalidation bumps epochs, revokes matching leases, drops copies that no longer
 * have owners and bumps changes.
 */
package com.zenmerex.app.core.media

import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.contracts.ActionFailure
import com.zenmerex.app.core.contracts.ActionFailureKind
import com.zenmerex.app.core.contracts.ActionOutcome
import com.zenmerex.app.core.contracts.AttachmentDescriptor
import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.contracts.MediaLease
import com.zenmerex.app.core.contracts.MediaRepository
import com.zenmerex.app.core.contracts.MediaScope
import com.zenmerex.app.core.contracts.MessageRef

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * register accepts only handles whose scope matches account. A null thumbnailer makes every
 * thumbnail that is not already cached fail with Storage. The thumbnailer gets the source, the
 * target file and the maximum edge, and returns whether it wrote the target.
 */
class MediaRepositoryStore(
    private val account: AccountRef,
    private val dir: File,
    private val thumbnailer: (suspend (File, File, Int) -> Boolean)? = null,
) : MediaRepository {
    /** Lease — доступ к файлу копии для одного хэндла. */
    private class Lease(
        private val copy: Copy,
        val handle: AttachmentHandle,
        private val validate: () -> ActionFailure?,
        private val release: (Lease) -> Unit,
    ) : MediaLease {
        /**
         * Once either flag is set, valid stays false for good: closed is set by close, and revoked
         * is set by invalidation or revokeAll.
         */
        @Volatile var closed = false
        @Volatile var revoked = false

        /**
         * validate is called on every read, so a registration-level failure hides the file even
         * while the lease is open.
         */
        override val valid: Boolean
            get() = !closed && !revoked && validate() == null

        override val file: File
            get() {
                // Reading file from a closed, revoked or failing lease throws
                // IllegalStateException.
                check(valid) { "Файл больше недоступен" }
                return copy.file
            }

        override fun close() {
            // release runs only on the first close, so the lease is removed from its copy once.
            if (!closed) {
                closed = true
                release(this)
            }
        }
    }

    /**
     * One cached file per cache key. stableKey records the key and version it was built from,
     * owners holds every handle that has pinned it, and leases holds the leases issued for it.
     */
    private class Copy(
        val file: File,
        val stableKey: String,
        val mimeType: String?,
        val owners: MutableSet<AttachmentHandle> = HashSet(),
        val leases: MutableSet<Lease> = HashSet(),
    ) {
        /**
         * pin refreshes this, and trim evicts the lowest values first.
         */
        var usedAt = System.currentTimeMillis()
    }

    /**
     * materialize compares registrations by identity, so registering the same handle again makes
     * any in-flight commit return Stale.
     */
    private data class Registration(
        val descriptor: AttachmentDescriptor,
        val key: String,
        val validate: () -> ActionFailure?,
        val disposeSource: (File) -> Unit,
        val version: suspend () -> String,
        val onInvalidate: () -> Unit,
        val cacheFirst: Boolean,
        val checkVersionAfter: Boolean,
        val fetch: suspend () -> File,
    )

    /**
     * users counts the callers waiting on or holding mutex, so the map entry is dropped only when
     * the last one leaves.
     */
    private class Flight(
        val mutex: Mutex = Mutex(),
        var users: Int = 0,
    )

    private val lock = Any()
    private val registrations = HashMap<AttachmentHandle, Registration>()
    private val copies = HashMap<String, Copy>()
    /**
     * epochs is keyed by message and fileEpochs by handle. stamp pairs the two so that a commit
     * can detect an invalidation that happened while it was running.
     */
    private val epochs = HashMap<MessageRef, Long>()
    /**
     * When a copy was pinned with a known MIME type, that type is used here in place of the
     * descriptor's.
     */
    private val resolvedTypes = HashMap<AttachmentHandle, String>()
    private val fileEpochs = HashMap<AttachmentHandle, Long>()
    private val flights = HashMap<String, Flight>()
    /**
     * A counter that observers can watch; it is bumped after invalidations, revokeAll and
     * notifyChanges.
     */
    private val _changes = MutableStateFlow(0L)
    override val changes: StateFlow<Long> = _changes

    override fun mimeType(handle: AttachmentHandle): String? = synchronized(lock) {
        resolvedTypes[handle] ?: registrations[handle]?.descriptor?.mimeType
    }

    /**
     * The caller must hold lock. A handle without a source uses 0 for the message part. Example:
     * message epoch 2 and no file epoch give (2, 0); after invalidate(handle) the stamp is (2, 1),
     * so a commit that captured (2, 0) is refused.
     */
    private fun stamp(handle: AttachmentHandle): Pair<Long, Long> {
        val source = handle.source
        return (source?.let { epochs[it] } ?: 0L) to (fileEpochs[handle] ?: 0L)
    }

    /**
     * Регистрирует вложение. Ключ кэша строится из аккаунта, сервера, чата или черновика,
     * машины, [origin] и [revision]. [version] — проверка актуальности; [fetch] — загрузка файла.
     */
    internal fun register(
        descriptor: AttachmentDescriptor,
        origin: String,
        revision: String,
        validate: () -> ActionFailure?,
        disposeSource: (File) -> Unit = {},
        version: suspend () -> String = { "" },
        onInvalidate: () -> Unit = {},
        cacheFirst: Boolean = true,
        checkVersionAfter: Boolean = true,
        fetch: suspend () -> File,
    ) {
        val handle = descriptor.handle
        // Throws IllegalArgumentException for a handle that belongs to another account or server.
        require(
            handle.scope.accountId == account.id &&
                handle.scope.server == account.server,
        )
        val scope = handle.scope
        // Any scope that is not Chat is cast to Draft, so any other scope type throws
        // ClassCastException.
        val cacheChatId = (scope as? MediaScope.Chat)?.chat?.id ?: (scope as MediaScope.Draft).draftId
        // Each part is length-prefixed so part boundaries stay distinct: "ab","c" gives "2:ab1:c",
        // while "a","bc" gives "1:a2:bc".
        val key = listOf(
            account.id,
            account.server,
            cacheChatId,
            scope.machineId,
            origin,
            revision,
        ).joinToString("") {
            val text = it.toString()
            "${text.length}:$text"
        }
        synchronized(lock) {
            // A registration for the same handle is replaced. Any cached copy under the old key
            // stays in copies until it is invalidated or trimmed.
            registrations[handle] = Registration(
                descriptor = descriptor,
                key = key,
                validate = validate,
                disposeSource = disposeSource,
                version = version,
                onInvalidate = onInvalidate,
                cacheFirst = cacheFirst,
                checkVersionAfter = checkVersionAfter,
                fetch = fetch,
            )
        }
    }

    internal fun failure(kind: ActionFailureKind, text: String) =
        ActionOutcome.Unavailable(ActionFailure(kind, text))

    /**
     * Runs read on the IO dispatcher.
     */
    private suspend fun leaseIo(
        read: suspend () -> ActionOutcome<MediaLease>,
    ): ActionOutcome<MediaLease> {
        // Lease, выданный до отмены, закрывается, чтобы не остаться закреплённым.
        var partial: MediaLease? = null
        return try {
            withContext(Dispatchers.IO) {
                val outcome = read()
                // The lease is remembered here so that, if cancellation arrives after read has
                // produced it but before withContext returns, it is closed rather than left
                // pinned.
                if (outcome is ActionOutcome.Completed) partial = outcome.value
                outcome
            }
        } catch (cancelled: CancellationException) {
            partial?.close()
            throw cancelled
        }
    }

    override suspend fun materialize(handle: AttachmentHandle): ActionOutcome<MediaLease> = leaseIo {
        val registration = synchronized(lock) { registrations[handle] }
            ?: return@leaseIo failure(ActionFailureKind.NotFound, "Вложение не найдено")
        val flight = synchronized(lock) {
            // users is incremented before waiting on the mutex so that the finally block below can
            // balance it on every path.
            flights.getOrPut(registration.key) { Flight() }.also { it.users += 1 }
        }
        // Готовая копия выдаётся, если она жива и (когда версия задана) относится к той же версии.
        fun cachedLease(stableKey: String?): MediaLease? = synchronized(lock) {
            // The registration is re-read under lock, so the current key is used. A copy whose
            // file has vanished from disk is dropped from the map.
            val live = registrations[handle] ?: return@synchronized null
            val cached = copies[live.key] ?: return@synchronized null
            if (!cached.file.isFile) {
                copies.remove(live.key)
                return@synchronized null
            }
            // A null stableKey accepts a copy of any version; this is the cacheFirst path, which
            // skips version().
            if (stableKey != null && cached.stableKey != stableKey) return@synchronized null
            pin(cached, handle, live.validate)
        }
        try {
            flight.mutex.withLock {
                // Captured inside the mutex before any suspension; the commit compares against it.
                val before = synchronized(lock) { stamp(handle) }
                if (registration.cacheFirst) {
                    cachedLease(null)?.let { lease -> return@withLock ActionOutcome.Completed(lease) }
                }
                // The default version returns "", so stableKey becomes "key|".
                val version = registration.version()
                val stableKey = "${registration.key}|$version"
                cachedLease(stableKey)?.let { lease -> return@withLock ActionOutcome.Completed(lease) }
                val source = try {
                    // Any non-cancellation exception from fetch becomes a Storage failure carrying
                    // its message.
                    registration.fetch()
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (e: Exception) {
                    return@withLock failure(ActionFailureKind.Storage, e.message ?: "Не удалось открыть файл")
                }
                // Байты всегда копируются во владение репозитория.
                dir.mkdirs()
                val incoming = File.createTempFile("media", ".repo", dir)
                try {
                    source.copyTo(incoming, overwrite = true)
                } catch (e: Exception) {
                    incoming.delete()
                    return@withLock failure(ActionFailureKind.Storage, e.message ?: "Не удалось сохранить файл")
                } finally {
                    // disposeSource runs whether or not the copy succeeded.
                    registration.disposeSource(source)
                }
                // Checking the version again catches a change during the fetch. If version()
                // throws, the temp file is deleted and the exception propagates.
                val changed = runCatching { registration.checkVersionAfter && registration.version() != version }
                    .onFailure { incoming.delete() }.getOrThrow()
                if (changed) {
                    incoming.delete()
                    return@withLock failure(ActionFailureKind.Stale, "Вложение было заменено")
                }
                synchronized(lock) {
                    // Refuses the commit if the handle was re-registered or invalidated since
                    // before was taken.
                    if (registrations[handle] !== registration || stamp(handle) != before) {
                        incoming.delete()
                        return@withLock failure(ActionFailureKind.Stale, "Вложение было заменено")
                    }
                    val previous = copies[registration.key]
                    // The old file is deleted now only if no active lease remains. Otherwise the
                    // release callback in pin deletes it when the last lease closes, because the
                    // old copy is no longer in copies.
                    if (previous != null && previous.leases.none { !it.closed && !it.revoked }) {
                        previous.file.delete()
                    }
                    val copy = Copy(incoming, stableKey, registration.descriptor.mimeType)
                    copies[registration.key] = copy
                    ActionOutcome.Completed(pin(copy, handle, registration.validate))
                }
            }
        } finally {
            // The flight is removed only if the map still holds this same instance.
            synchronized(lock) {
                flight.users -= 1
                if (flight.users == 0 && flights[registration.key] === flight) flights.remove(registration.key)
            }
        }
    }

    /**
     * Follows the same flow as materialize under the key "K|thumb|256" for registration key K and
     * edge 256. The source is rendered instead of copied, and the copy carries no MIME type, so
     * resolvedTypes is untouched.
     */
    override suspend fun thumbnail(handle: AttachmentHandle, maxEdgePx: Int): ActionOutcome<MediaLease> = leaseIo {
        val registration = synchronized(lock) { registrations[handle] }
            ?: return@leaseIo failure(ActionFailureKind.NotFound, "Вложение не найдено")
        val key = "${registration.key}|thumb|$maxEdgePx"
        val flight = synchronized(lock) {
            flights.getOrPut(key) { Flight() }.also { it.users += 1 }
        }
        fun leaseOrNull(stableKey: String?): MediaLease? = synchronized(lock) {
            val live = registrations[handle] ?: return@synchronized null
            val liveKey = "${live.key}|thumb|$maxEdgePx"
            val cached = copies[liveKey] ?: return@synchronized null
            if (!cached.file.isFile) {
                copies.remove(liveKey)
                return@synchronized null
            }
            if (stableKey != null && cached.stableKey != stableKey) return@synchronized null
            pin(cached, handle, live.validate)
        }
        try {
            flight.mutex.withLock {
                val before = synchronized(lock) { stamp(handle) }
                if (registration.cacheFirst) {
                    leaseOrNull(null)?.let { lease -> return@withLock ActionOutcome.Completed(lease) }
                }
                val version = registration.version()
                val stableKey = "$key|$version"
                leaseOrNull(stableKey)?.let { lease -> return@withLock ActionOutcome.Completed(lease) }
                // The thumbnailer is checked only after both cache lookups, so cached thumbnails
                // are still served when it is null.
                val thumb = thumbnailer
                    ?: return@withLock failure(ActionFailureKind.Storage, "Миниатюра не создана")
                val source = try {
                    registration.fetch()
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (e: Exception) {
                    return@withLock failure(ActionFailureKind.Storage, e.message ?: "Не удалось открыть файл")
                }
                dir.mkdirs()
                val incoming = File.createTempFile("thumb", ".repo", dir)
                val created = try {
                    // A source that is not a regular file, or a thumbnailer exception other than
                    // cancellation, counts as not created.
                    source.isFile && thumb(source, incoming, maxEdgePx)
                } catch (cancelled: CancellationException) {
                    incoming.delete()
                    throw cancelled
                } catch (_: Exception) {
                    false
                } finally {
                    registration.disposeSource(source)
                }
                if (!created) {
                    incoming.delete()
                    return@withLock failure(ActionFailureKind.Storage, "Миниатюра не создана")
                }
                val changed = runCatching { registration.checkVersionAfter && registration.version() != version }
                    .onFailure { incoming.delete() }.getOrThrow()
                if (changed) {
                    incoming.delete()
                    return@withLock failure(ActionFailureKind.Stale, "Вложение было заменено")
                }
                synchronized(lock) {
                    if (registrations[handle] !== registration || stamp(handle) != before) {
                        incoming.delete()
                        return@withLock failure(ActionFailureKind.Stale, "Вложение было заменено")
                    }
                    val previous = copies[key]
                    if (previous != null && previous.leases.none { !it.closed && !it.revoked }) {
                        previous.file.delete()
                    }
                    val copy = Copy(incoming, stableKey, null)
                    copies[key] = copy
                    ActionOutcome.Completed(pin(copy, handle, registration.validate))
                }
            }
        } finally {
            synchronized(lock) {
                flight.users -= 1
                if (flight.users == 0 && flights[key] === flight) flights.remove(key)
            }
        }
    }

    /**
     * Called with lock held. It throws IllegalStateException if the copy's file is missing. It
     * records the handle as an owner and copies the MIME type into resolvedTypes.
     */
    private fun pin(
        copy: Copy,
        handle: AttachmentHandle,
        validate: () -> ActionFailure?,
    ): MediaLease {
        check(copy.file.isFile)
        copy.usedAt = System.currentTimeMillis()
        copy.owners.add(handle)
        copy.mimeType?.let { resolvedTypes[handle] = it }
        lateinit var lease: Lease
        lease = Lease(copy, handle, validate) { released ->
            synchronized(lock) {
                copy.leases.remove(released)
                // A copy that has been replaced or removed from copies loses its file once its
                // last active lease is released.
                if (!copies.containsValue(copy) && copy.leases.none { !it.closed && !it.revoked }) {
                    copy.file.delete()
                }
            }
        }
        copy.leases.add(lease)
        // The new lease is active, so trim cannot evict the copy being returned.
        trim()
        return lease
    }

    override suspend fun invalidate(message: MessageRef) {
        // Эпоха сообщения входит в stamp его вложений, поэтому начатые загрузки отклоняются.
        return withContext(Dispatchers.IO) { invalidateNow(message) }
    }

    /**
     * Runs synchronously under lock; the suspend overload only moves it to IO.
     */
    internal fun invalidateNow(message: MessageRef) {
        synchronized(lock) {
            // Bumping the message epoch changes the stamp of every handle sourced from that
            // message.
            epochs[message] = (epochs[message] ?: 0L) + 1L
            invalidateMatching { handle -> handle.source == message }
        }
    }

    override suspend fun invalidate(handle: AttachmentHandle) = withContext(Dispatchers.IO) {
        synchronized(lock) {
            fileEpochs[handle] = (fileEpochs[handle] ?: 0L) + 1L
            invalidateMatching { candidate -> candidate == handle }
        }
    }

    /**
     * The caller holds lock, and onInvalidate callbacks run while it is held. Registrations
     * themselves stay, so a later materialize fetches again.
     */
    private fun invalidateMatching(matches: (AttachmentHandle) -> Boolean) {
        resolvedTypes.keys.removeAll(matches)
        val stale = registrations.filterKeys(matches).values.toList()
        stale.forEach { registration -> registration.onInvalidate() }
        val iterator = copies.entries.iterator()
        while (iterator.hasNext()) {
            val copy = iterator.next().value
            copy.owners.removeAll(matches)
            // Only leases of matching handles are revoked; leases held by other owners stay valid.
            copy.leases.filter { matches(it.handle) }.forEach { it.revoked = true }
            // owners empties only when every owner matched, so every lease on the copy is already
            // revoked before its file is deleted.
            if (copy.owners.isEmpty()) {
                copy.file.delete()
                iterator.remove()
            }
        }
        _changes.value += 1L
    }

    internal fun messages(): Set<MessageRef> = synchronized(lock) {
        registrations.keys.mapNotNull(AttachmentHandle::source).toSet()
    }

    /**
     * True if any registration sourced from the message currently fails validation; false when
     * none are registered.
     */
    internal fun unavailable(message: MessageRef): Boolean = synchronized(lock) {
        registrations.filterKeys { it.source == message }.values.any { it.validate() != null }
    }

    internal fun notifyChanges() {
        synchronized(lock) { _changes.value += 1L }
    }

    /**
     * Revokes every lease and forgets all registrations and MIME types, but copies and their files
     * stay in the map.
     */
    internal fun revokeAll() {
        synchronized(lock) {
            copies.values.flatMap { it.leases }.forEach { it.revoked = true }
            registrations.clear()
            resolvedTypes.clear()
            // Файлы кэша здесь не удаляются.
            _changes.value += 1L
        }
    }

    /**
     * Evicts copies from least to most recently used until the store holds at most 64 copies and
     * 128 MiB. Copies with an active lease are skipped. Example: with 70 unleased copies under the
     * byte limit, the 6 oldest are deleted.
     */
    private fun trim() {
        // File.length returns 0 for a missing file, so vanished copies add nothing to the total.
        var total = copies.values.sumOf { it.file.length() }
        copies.entries.sortedBy { it.value.usedAt }.forEach { (key, copy) ->
            if (copies.size <= 64 && total <= 128L * 1024 * 1024) return@forEach
            if (copy.leases.any { !it.closed && !it.revoked }) return@forEach
            total -= copy.file.length()
            copy.file.delete()
            copies.remove(key)
        }
    }

}
