/*
 * Holds one trashed entry for the restore callback until invoked, then returns that callback's
 * String? result unchanged.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory

internal class ChatTrashSheetRestore(private val onRestore: suspend (ForgetMemory.Trashed) -> String?,private val b: ForgetMemory.Trashed) : suspend () -> String? {
    override suspend fun invoke(): String? {
        return onRestore(b)
    }
}
