package com.zenmerex.app.core.model

import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.contracts.MessageRef
import com.zenmerex.app.core.people.People

/**
 * Сборка [MessageContent] для пузыря сообщения, ещё не попавшего в поток: из записей чата агента и из сообщений
 * людей. Если снэпшот уже показывает сообщение, берётся его содержимое, иначе собирается содержимое "pending".
 *
 * `isGone` отдаёт true, если сообщение удалено и возвращать его пузырём нельзя.
 */
object PendingMessageContent {

    /**
     * Запись чата агента: сообщение пользователя получает ссылку на сообщение, текст агента — ссылку на блок.
     */
    fun agent(
        snapshot: SessionMessageContents?,
        chat: ChatRef,
        item: ChatItem,
        isGone: (String, String?) -> Boolean,
    ): MessageContent? {
        val ref: MessageRef
        val text: String
        // The gone check runs before the snapshot lookup, so a deleted message stays hidden even
        // if the snapshot still shows it.
        if (item is ChatItem.User) {
            if (isGone(item.key, item.localId)) return null
            ref = MessageRef.message(chat, item.key, item.localId)
            text = item.text
        } else if (item is ChatItem.AgentText) {
            // Agent text is identified by rowId, falling back to key, with no localId. The same id
            // is used for the block reference.
            if (isGone(item.rowId ?: item.key, null)) return null
            ref = MessageRef.block(chat, item.rowId ?: item.key, item.blockIndex)
            text = item.text
        } else {
            // Only user messages and agent text become bubbles. Any other item kind yields null.
            return null
        }
        // The snapshot is keyed by item.key, not rowId, even for agent text.
        return snapshot?.shown(item.key) ?: MessageContent(
            message = ref, revision = "pending", text = text, source = null, attachments = emptyList(),
        )
    }

    /**
     * Сообщение из чата с людьми.
     */
    fun people(
        snapshot: SessionMessageContents,
        message: People.Message,
        isGone: (String, String?) -> Boolean,
    ): MessageContent? {
        // Удалённое сообщение не возвращается пузырём.
        if (isGone(message.id, message.localId)) return null
        return snapshot.shown(message.id) ?: MessageContent(
            message = MessageRef.message(snapshot.chat, message.id, message.localId),
            revision = "pending",
            text = message.caption,
            source = null,
            attachments = emptyList(),
        )
    }

    /**
     * If the excerpt is blank, attached file names are listed one per line. For example, "a.png"
     * and "b.pdf" give "📎 a.png\n📎 b.pdf", cut to EXCERPT_LIMIT characters overall.
     */
    fun excerpt(text: String, files: List<String>): String = Replies.excerpt(text).ifBlank {
        files.joinToString("\n") { "📎 $it" }.take(EXCERPT_LIMIT)
    }

    private const val EXCERPT_LIMIT = 300
}
