package com.zenmerex.app.core.media

import java.io.File
import java.util.UUID
import kotlin.io.deleteRecursively
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Process-wide serial executor for background file deletions.
 *
 * Callers must have already renamed whatever needs to vanish out of its live
 * name; [retire] does that, [reapRetired] picks up directories whose deletion
 * was interrupted.
 */
internal object MediaCleanup {
    // Parallelism 1: deletions run one at a time. A supervisor job, so one
    // failed deletion does not cancel the others.
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    /** Runs [wipe] on the cleanup scope and returns at once. */
    fun launch(wipe: () -> Unit): Job = scope.launch { wipe() }

    /**
     * Deletes every directory under [parent] that is still in the renamed-away
     * form produced by [retire], i.e. whose background deletion never finished.
     *
     * Only names of the exact shape produced by [retire] qualify: the prefix
     * followed by a valid UUID.
     */
    fun reapRetired(parent: File): Job = launch {
        // A missing or unreadable parent lists as null, which makes this a no-op.
        parent.listFiles().orEmpty()
            .filter {
                // The UUID must parse, so other directories that only share the prefix are never
                // deleted.
                it.isDirectory && it.name.startsWith(".cleaning-") &&
                    runCatching { UUID.fromString(it.name.removePrefix(".cleaning-")) }.isSuccess
            }
            .forEach { it.deleteRecursively() }
    }

    /**
     * Renames [directory] away from its live name and deletes it in the
     * background, so the name can be reused immediately. Null when [directory]
     * does not exist or the rename fails.
     */
    fun retire(directory: File): Job? {
        if (!directory.exists()) return null
        // Same parent, so the rename stays in place; the random suffix cannot clash with an
        // earlier retired copy.
        val off = File(directory.parentFile, ".cleaning-${UUID.randomUUID()}")
        if (!directory.renameTo(off)) {
            return null
        }
        // If the process dies before this finishes, the renamed directory stays behind for
        // reapRetired.
        return launch { off.deleteRecursively() }
    }
}
