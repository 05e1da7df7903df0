package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.sync.HappierClient

/** "Restore everything": the chat's words and, when the assistant's computer
 *  is known, its memories; returns the sentence for the user. */
class ChatWholeRestore(
    private val client: HappierClient,
    private val sid: String,
    private val mid: String?,
    private val slug: String,
) {
    suspend operator fun invoke(trashed: ForgetMemory.Trashed): String {
        // Without mid the memory step is passed as null, so restoreWhole gets no memory loader to
        // call.
        val wholeBack = ForgetMemory.restoreWhole(
            trashed,
            { client.restoreChatTrash(sid, trashed.batch).error },
            if (mid != null) { { ForgetMemory.nodeTrash(client, mid, sid, true, slug) } } else null,
        )
        // The current time is passed in rather than read inside wholeBackWords.
        return ChatForget.wholeBackWords(wholeBack, System.currentTimeMillis()) ?: "Удаление вернулось целиком"
    }
}
