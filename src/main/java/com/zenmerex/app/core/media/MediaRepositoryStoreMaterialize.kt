/*
 * Turns an attachment handle into a leased local file copy. materialize checks the account scope
 * and registration, builds a base key from the registration key, the name and the handle's stamp,
 * and may return a cached copy at once. It then queues concurrent requests for the same key behind
 * one shared Flight mutex. materializeLocked reads the source version, copies the fetched source
 * into a ".part" file and, under the store lock, moves it into place, records it in copies and
 * pins it to the handle. Exceptions become failures through failureFrom, and cachedLease serves
 * existing copies.
 */
package com.zenmerex.app.core.media

import com.zenmerex.app.core.contracts.ActionFailure
import com.zenmerex.app.core.contracts.ActionFailureKind
import com.zenmerex.app.core.contracts.ActionOutcome
import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.contracts.MediaLease
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.moveReplacing
import com.zenmerex.app.ui.files.FileErrors
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.io.copyTo
import kotlin.text.Regex
import kotlin.text.take
import kotlin.text.trim

suspend fun MediaRepositoryStore.materialize(
    handle: AttachmentHandle,
): ActionOutcome<MediaLease> {
    // Handles of another account or server are refused.
    if (handle.scope.accountId != account.id ||
        handle.scope.server != account.server
    ) {
        return failure(
            ActionFailureKind.ScopeMismatch,
            "Файл другого аккаунта или сервера",
        )
    }
    // The registration map is read under lock; a handle with no registration yields NotFound
    // rather than Unavailable.
    val registration = synchronized(lock) { registrations[handle] } ?: return failure(
        ActionFailureKind.NotFound,
        "Файл недоступен — откройте сообщение снова",
    )
    registration.validate()?.let { return ActionOutcome.Unavailable(it) }
    registration.descriptor.unavailable?.let { return ActionOutcome.Unavailable(it) }

    val stamp = synchronized(lock) { stamp(handle) }
    // The length prefix keeps the name's boundary unambiguous even when it contains ':'; key "K",
    // name "a.txt", stamp (1, 2) gives "K5:a.txt:(1, 2)".
    val baseKey = registration.key +
        registration.descriptor.name.length + ":" +
        registration.descriptor.name + ":" +
        stamp
    // Only cacheFirst registrations may skip the flight queue; the others must wait and read the
    // version first.
    if (registration.cacheFirst) {
        cachedLease(registration, handle, stamp, baseKey, null)?.let { return it }
    }

    // users counts every caller holding this Flight, so the finally block removes the entry only
    // when the last one leaves; callers with equal base keys share one mutex.
    val flight = synchronized(lock) {
        flights.getOrPut(baseKey) { MediaRepositoryStore.Flight() }
            .also { it.users += 1 }
    }
    try {
        return flight.mutex.withLock {
            materializeLocked(registration, handle, stamp, baseKey)
        }
    } finally {
        synchronized(lock) {
            flight.users -= 1
            if (flight.users == 0) flights.remove(baseKey)
        }
    }
}

private suspend fun MediaRepositoryStore.materializeLocked(
    registration: MediaRepositoryStore.Registration,
    handle: AttachmentHandle,
    stamp: Pair<Long, Long>,
    key: String,
): ActionOutcome<MediaLease> {
    // The stamp read in materialize is compared again after waiting for the mutex, so a change
    // while queued gives Stale.
    if (synchronized(lock) { stamp(handle) != stamp }) {
        return failure(
            ActionFailureKind.Stale,
            "Файл изменился — откройте его снова",
        )
    }
    // Another caller may have produced the copy while this one waited for the lock.
    if (registration.cacheFirst) {
        cachedLease(registration, handle, stamp, key, null)?.let { return it }
    }
    registration.validate()?.let { return ActionOutcome.Unavailable(it) }
    return try {
        val version = registration.version()
        // Appending the version's length and text makes each source version map to its own key,
        // directory and copies entry.
        val stableKey = "$key${version.length}:$version"
        cachedLease(registration, handle, stamp, key, stableKey)?.let { return it }

        val source = registration.fetch()
        try {
            // A cancelled fetch is not turned into a failure: CancellationException is rethrown by
            // the catch below.
            currentCoroutineContext().ensureActive()
            registration.validate()?.let { return ActionOutcome.Unavailable(it) }
            if (synchronized(lock) { stamp(handle) != stamp }) {
                return failure(
                    ActionFailureKind.Deleted,
                    "Сообщение изменилось — откройте файл снова",
                )
            }
            val target = run {
                // The directory is the URL-safe Base64 of the SHA-256 of stableKey, so versions of
                // the same file never share a folder.
                val dir = File(this.dir, B64.encUrl(Crypto.sha256(stableKey.encodeToByteArray())))
                dir.mkdirs()
                // Separators, reserved characters and control characters become '_', leading and
                // trailing dots and spaces are dropped, and the name is cut to 120 characters,
                // with "файл" when nothing is left.
                val name = registration.descriptor.name
                    .replace(Regex("""[\\/:*?"<>|\u0000-\u001f]"""), "_")
                    .trim('.', ' ')
                    .take(120)
                    .ifBlank { "файл" }
                File(dir, name)
            }
            // The copy is written beside the target and only moved in once checks pass; the
            // finally below deletes the .part on every exit.
            val part = File(target.parentFile, "${target.name}.part")
            try {
                source.copyTo(part, overwrite = true)
                currentCoroutineContext().ensureActive()
                // Rereading the version after copying catches a source that changed while being
                // read.
                if (
                    registration.checkVersionAfter &&
                    registration.version() != version
                ) {
                    return failure(
                        ActionFailureKind.Stale,
                        "Файл ещё меняется — откройте его снова",
                    )
                }
                registration.validate()?.let { failure ->
                    return ActionOutcome.Unavailable(failure)
                }
                // The stamp check, the move and the copies entry happen under one lock, so no
                // stamp change can fall between them; null means it changed.
                val committed = synchronized(lock) {
                    if (stamp(handle) != stamp) {
                        null
                    } else {
                        moveReplacing(part, target, true)
                        val copy = MediaRepositoryStore.Copy(
                            target,
                            key,
                            registration.descriptor.mimeType
                                ?: MediaMime.sniff(target),
                        )
                        copies[stableKey] = copy
                        ActionOutcome.Completed(pin(copy, handle, registration.validate))
                    }
                }
                committed ?: failure(ActionFailureKind.Deleted, "Сообщение удалено")
            } finally {
                part.delete()
            }
        } finally {
            // The source is disposed on every path, early returns and exceptions included.
            registration.disposeSource(source)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        failureFrom(error, registration)
    }
}

private fun MediaRepositoryStore.failureFrom(
    error: Exception,
    registration: MediaRepositoryStore.Registration,
): ActionOutcome<MediaLease> {
    // Oversized machine files are reported as unsupported, without retry.
    if (error is HappierClient.MachineFileTooBig) {
        // The third argument false marks this failure as not retryable.
        return ActionOutcome.Failed(
            ActionFailure(
                ActionFailureKind.Unsupported,
                error.message.orEmpty(),
                false,
            ),
        )
    }
    // FileNotFoundException is tested before IOException because it is a subclass and would
    // otherwise be reported as Offline.
    val kind = when {
        error is MediaSourceChangedException -> ActionFailureKind.Stale
        error is FileNotFoundException ||
            FileErrors.isMissing(error) -> ActionFailureKind.NotFound
        error is IOException -> ActionFailureKind.Offline
        else -> ActionFailureKind.Storage
    }
    val message = if (kind == ActionFailureKind.Stale) {
        "Файл ещё меняется — откройте его снова"
    } else {
        "Не удалось подготовить «${registration.descriptor.name}»"
    }
    return ActionOutcome.Failed(
        ActionFailure(
            kind,
            message,
            kind != ActionFailureKind.NotFound,
        ),
    )
}

private fun MediaRepositoryStore.cachedLease(
    registration: MediaRepositoryStore.Registration,
    handle: AttachmentHandle,
    stamp: Pair<Long, Long>,
    stableKey: String,
    copyKey: String?,
): ActionOutcome.Completed<MediaLease>? = synchronized(lock) {
    // Returning null on a validation failure or a changed stamp sends the caller on to fetch or
    // fail.
    registration.validate()?.let { return null }
    if (stamp(handle) != stamp) return null
    val copy = if (copyKey != null) {
        copies[copyKey]
    } else {
        // Without a copy key, the last recorded copy with this key, owned by this handle and still
        // present on disk, is taken.
        copies.values.lastOrNull {
            it.stableKey == stableKey && handle in it.owners && it.file.isFile
        }
    }?.takeIf { it.file.isFile }
        ?: return null
    ActionOutcome.Completed(pin(copy, handle, registration.validate))
}
