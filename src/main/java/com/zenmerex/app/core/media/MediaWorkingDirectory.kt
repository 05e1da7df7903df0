package com.zenmerex.app.core.media

import com.zenmerex.app.platform.lockFile
import java.io.File
import java.util.UUID
import kotlin.io.deleteRecursively

/**
 * A session-scoped working directory under [root].
 *
 * The directory holds a file lock for as long as it is open, taken while
 * creation and the orphan sweep are serialised by the same guard. The sweep
 * treats a directory whose lock it cannot take as another process's live
 * session and leaves it alone.
 */
class MediaWorkingDirectory(private val root: File) : AutoCloseable {
    /**
     * Under the guard, so a sweep in this process never sees the directory before it is in live.
     */
    private val owned: Pair<File, AutoCloseable> =
        synchronized(guard) {
            root.mkdirs()
            val dir = File(root, "$PREFIX${UUID.randomUUID()}")
            // Fresh name, so nothing else can be holding the lock.
            val lock = lockFile(File(root, ".${dir.name}.lock"), true)!!
            dir.mkdirs()
            live.add(dir.absolutePath)
            dir to lock
        }

    val directory: File get() = owned.first

    /**
     * Set once by [close], which releases the lock and removes the lockfile
     * under the guard, then deletes the directory. There is no finalizer:
     * directories of sessions that were never closed are left to
     * [cleanOrphans].
     */
    @Volatile private var closed = false

    override fun close() {
        // Only the first close releases and deletes; later calls do nothing.
        val wasLive = synchronized(guard) {
            if (closed) {
                return@synchronized false
            }
            closed = true
            owned.second.close()
            live.remove(directory.absolutePath)
            File(root, ".${directory.name}.lock").delete()
            true
        }
        if (wasLive) {
            // Outside the guard, so deleting a large directory does not stall creation or sweeps.
            directory.deleteRecursively()
        }
    }

    /**
     * Deletes orphaned working directories under [root], keeping this one.
     * Only directories whose lock is free are touched.
     */
    fun cleanOrphans() {
        cleanOrphans(root, keep = directory)
    }

    companion object {
        private const val PREFIX = "opened-"
        private val guard = Any()

        private val live = HashSet<String>()

        /**
         * Deletes the working directories under [root] left behind by dead
         * sessions. [keep], directories still open in this process and
         * directories whose lock cannot be taken (a live session's) are
         * skipped; failures are ignored.
         */
        fun cleanOrphans(root: File, keep: File? = null) {
            synchronized(guard) {
                root.listFiles().orEmpty()
                    .filter {
                        it.isDirectory && it.name.startsWith(PREFIX) &&
                            it != keep && it.absolutePath !in live
                    }
                    .forEach { dir ->
                        val lockFile = File(root, ".${dir.name}.lock")
                        // One failing directory does not stop the sweep.
                        runCatching {
                            // Null means a live session holds the lock, so its directory is kept.
                            val lock = lockFile(lockFile, false)
                            if (lock != null) {
                                try {
                                    dir.deleteRecursively()
                                } finally {
                                    lock.close()
                                }
                                // Skipped if the delete throws, leaving the lockfile.
                                lockFile.delete()
                            }
                        }
                    }
            }
        }
    }
}
