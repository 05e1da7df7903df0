package com.zenmerex.app.ui.chat

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.ChatItem

/** Ответвить сессию до этого сообщения, перенести его текст в черновик новой сессии и открыть её. */
internal class ForkSessionAction(
    private val controller: ChatController,
    private val sq: Long,
    private val prefs: com.zenmerex.app.AppPrefs,
    private val item: ChatItem,
    private val onOpenSession: (String) -> Unit,
) : (() -> Unit) {

    override fun invoke() = fork()

    private fun fork() {
        controller.act("") { client, s ->
            val forked = client.forkSession(s, (sq - 1).coerceAtLeast(0))
            // Draft is written before the session opens; a non-User item throws here.
            prefs.setDraft(forked, (item as ChatItem.User).text)
            onOpenSession(forked)
        }
    }

}
