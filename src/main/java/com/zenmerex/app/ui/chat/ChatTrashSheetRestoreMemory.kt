/*
 * Holds a trashed entry and one trashed memory for the per-memory restore callback until invoked,
 * then returns its String? result unchanged.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory

private class ChatTrashSheetRestoreMemory(private val onRestoreMemory: suspend (ForgetMemory.Trashed, ForgetMemory.TrashedMemory) -> String?,private val pb: ForgetMemory.Trashed,private val pm: ForgetMemory.TrashedMemory) : suspend () -> String? {
    override suspend fun invoke(): String? {
        return onRestoreMemory(pb, pm)
    }
}
