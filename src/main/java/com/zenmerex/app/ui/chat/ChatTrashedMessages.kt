package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.sync.HappierClient

/** The words inside one forgotten chat, for the "open" view. A null return
 *  means the messages could not be read. */
class ChatTrashedMessages(
    private val client: HappierClient,
    private val sid: String,
    private val forgetAuthor: String,
) {
    suspend operator fun invoke(trashed: ForgetMemory.Trashed): List<ForgetMemory.TrashedMessage>? {
        // A failed read returns null, which the view treats differently from an empty list.
        val raw = client.chatTrashMessages(sid, trashed.batch) ?: return null
        // Raw messages are normalized first, then ChatForget.trashedMessages selects them using
        // forgetAuthor.
        return ChatForget.trashedMessages(ChatNormalizer.normalize(raw), forgetAuthor)
    }
}
