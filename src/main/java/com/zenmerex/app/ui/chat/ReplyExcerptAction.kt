/*
 * Callback that replies to ref, using the selected text as the excerpt.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.Replies
import com.zenmerex.app.core.model.ReplyRef

private class ReplyExcerptAction(private val controller: ChatController, private val ref: ReplyRef) : (String) -> Unit {
    override fun invoke(sel: String) {
        // When Replies.excerpt gives blank text, this falls back to the trimmed selection cut to
        // 300 chars, so a 500-char selection keeps its first 300.
        val selection = sel.let { Replies.excerpt(it).ifBlank { sel.trim().take(300) } }
        // Только фрагмент: всё остальное из контекста сохраняем.
        controller.replyTo(ref.copy(excerpt = selection))
    }
}
