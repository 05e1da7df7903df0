package com.zenmerex.app.ui.files

// Where a kept copy of a file has gone
interface SavedCopyRegistry {
    /**
     * Null when no copy of t is kept
     */
    fun copyOf(t: FileTarget): String?
    fun kept(t: FileTarget, handle: String)
    fun forget(t: FileTarget)
}
