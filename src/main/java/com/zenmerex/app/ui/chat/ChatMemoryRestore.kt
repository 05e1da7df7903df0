package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.sync.HappierClient

/** Puts one forgotten memory back and returns the sentence for the user. */
class ChatMemoryRestore(
    private val client: HappierClient,
    private val sid: String,
    private val mid: String?,
    private val slug: String,
) {
    suspend operator fun invoke(trashed: ForgetMemory.Trashed, memory: ForgetMemory.TrashedMemory): String {
        // Without the assistant's computer id no restore call is made; the user gets this sentence
        // instead.
        if (mid == null) return "Компьютер ассистента не найден"
        return ForgetMemory.restoreMemory(client, mid, sid, trashed.batch, memory, slug)
    }
}
