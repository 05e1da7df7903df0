package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.sync.HappierClient

/** Loads the restorable list: the chat's trashed messages and, when the
 *  assistant's computer is known, its trashed memories. */
class ChatTrashLoad(
    private val client: HappierClient,
    private val sid: String,
    private val mid: String?,
    private val slug: String,
) {
    /**
     * The chat's trash is always requested; the memory half runs only when mid is known.
     */
    suspend operator fun invoke(): ForgetMemory.Trash? = ForgetMemory.loadTrash(
        { client.chatTrash(sid) },
        {
            // A null mid yields null here, so the list holds only the chat's trashed messages.
            mid?.let { ForgetMemory.nodeTrash(client, it, sid, true, slug) }
        },
    )
}
