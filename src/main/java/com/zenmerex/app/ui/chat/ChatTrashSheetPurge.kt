package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.memory.ForgetMemory

/**
 * Returns the purge error, or null on success.
 */
internal class ChatTrashSheetPurge(private val onPurge: suspend (ForgetMemory.Trashed) -> String?,private val sure: ForgetMemory.Trashed,private val trashDelegate: MutableState<ForgetMemory.Trash?>) : suspend () -> String? {
    override suspend fun invoke(): String? {
        val error = onPurge(sure)
        // On success, drop it from the list in place; a failure keeps
        // it listed.
        if (error == null) {
            // The value is read after the purge finishes, so changes made meanwhile survive. A
            // null trash stays null.
            trashDelegate.value = trashDelegate.value?.without(sure.batch)
        }
        return error
    }
}
