package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.SavedFiles
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.SavedCopyRegistry

/**
 * Saved copies of People's files, keyed by the file's blob id rather than its
 * [FileTarget] path. [blobs] maps a target path to its blob id; targets
 * without a blob are ignored.
 */
internal class PeopleSavedCopies(
    private val saved: SavedFiles,
    private val blobs: Map<String, String>,
) : SavedCopyRegistry {

    private fun blob(t: FileTarget): String? = blobs[t.path]

    /**
     * A target with no blob id never has a copy; targets sharing one blob id share one saved
     * handle.
     */
    override fun copyOf(t: FileTarget): String? = blob(t)?.let(saved::handleOf)

    override fun kept(t: FileTarget, handle: String) {
        // Targets without a blob id are dropped silently, so nothing is stored.
        blob(t)?.let { saved.put(it, handle) }
    }

    override fun forget(t: FileTarget) {
        blob(t)?.let(saved::remove)
    }
}
