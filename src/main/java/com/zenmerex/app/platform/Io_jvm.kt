package com.zenmerex.app.platform

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal fun moveReplacing(from: File, to: File, atomic: Boolean) {
    if (atomic) {
        try {
            // With an atomic replace, readers see either the old file or the new one, never a
            // partial write.
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            return
        } catch (_: AtomicMoveNotSupportedException) {
            // Atomic move not possible here: fall through to a plain overwrite.
        }
    }
    // A plain overwrite, also used when atomic is false.
    Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING)
}

/** [moveReplacing] as callers also write it: `from.moveReplacing(to, atomic)`. */
@JvmName("moveReplacingFrom")
internal fun File.moveReplacing(to: File, atomic: Boolean) = moveReplacing(this, to, atomic)

private val lockedPaths = HashSet<String>()

fun lockFile(file: File, wait: Boolean): AutoCloseable? {
    // Exclusive lock on a "rw" channel. The channel is closed together with the
    // returned handle, or right away when no lock was acquired.
    // A file this process already holds through lockFile is reported as not acquired without
    // opening a second channel, since closing that channel can drop the existing lock.
    val key = file.canonicalPath
    synchronized(lockedPaths) { if (!lockedPaths.add(key)) return null }
    val channel = try {
        RandomAccessFile(file, "rw").channel
    } catch (t: Throwable) {
        synchronized(lockedPaths) { lockedPaths.remove(key) }
        throw t
    }
    var lock: FileLock? = null
    try {
        // lock() blocks until the lock is acquired. tryLock() returns null when another process
        // holds it.
        lock = if (wait) channel.lock() else channel.tryLock()
    } catch (_: OverlappingFileLockException) {
        // Already locked within this process: treated as not acquired.
    } catch (t: Throwable) {
        channel.close()
        synchronized(lockedPaths) { lockedPaths.remove(key) }
        throw t
    }
    // Closing here keeps a failed attempt from leaking the file handle.
    if (lock == null) {
        channel.close()
        synchronized(lockedPaths) { lockedPaths.remove(key) }
        return null
    }
    val acquired = lock
    return AutoCloseable {
        try {
            // The channel is closed even if release throws.
            acquired.release()
        } finally {
            try {
                channel.close()
            } finally {
                synchronized(lockedPaths) { lockedPaths.remove(key) }
            }
        }
    }
}

fun createTempDirectory(prefix: String): File = Files.createTempDirectory(prefix).toFile()
