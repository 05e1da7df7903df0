package com.zenmerex.app.ui.chat

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zenmerex.app.core.memory.ForgetMemory

private class ChatTrashSheetRestoreBatch(private val chosen: List<ForgetMemory.TrashedMemory>,private val onRestoreMemory: suspend (ForgetMemory.Trashed, ForgetMemory.TrashedMemory) -> String?,private val b: ForgetMemory.Trashed,private val picked: SnapshotStateMap<String, Set<String>>,private val batch: String) : suspend () -> String? {
    override suspend fun invoke(): String? {
        // Restore in order; if one fails, stop and surface the error —
        // earlier ones are already restored.
        var failed: String? = null
        for (pm in chosen) {
            failed = onRestoreMemory(b, pm)
            if (failed != null) break
        }
        // Only full success clears this batch's picks, and an empty list counts as success. After
        // a failure, all picks stay, including those already restored.
        if (failed == null) picked.remove(batch)
        return failed
    }
}
