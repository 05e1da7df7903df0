/*
 * Resolves a raw file reference against the working and home directories and wraps it, with
 * machine and session, into a FileTarget.
 */
package com.zenmerex.app.ui.files

import com.zenmerex.app.core.model.MediaRefs

/**
 * The machine, session and directories against which raw file references are resolved.
 */
data class FileContext(
    val machineId: String?,
    val sessionId: String?,
    val cwd: String?,
    val home: String?,
) {
    fun target(
        raw: String,
        name: String? = null,
        size: Long? = null,
        mimeType: String? = null,
    ): FileTarget? {
        // Without a machine id no target is built, and path resolution is skipped.
        val machine = machineId ?: return null
        val path = MediaRefs.resolve(raw, cwd, home) ?: return null
        // The name falls back to the last path segment, so "/a/b.txt" gives "b.txt".
        return FileTarget(
            machineId = machine,
            path = path,
            sessionId = sessionId,
            name = name ?: path.substringAfterLast('/'),
            sizeBytes = size,
            mimeType = mimeType,
        )
    }
}
