package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.MessagePresentation
import com.zenmerex.app.core.model.RawMessage

/** Превью последней реплики чата ассистента: её текст, написана ли она вами
 *  и от кого пришла, если её написал не пользователь. */
data class AssistantPreview(
    val text: String,
    val mine: Boolean = false,
    val from: String? = null,
    /** Время реплики в миллисекундах эпохи; 0 — время не указано. */
    val at: Long = 0L,
) {
    companion object {
        /**
         * Length limit handed to MessagePresentation.preview for each line.
         */
        private const val MAX = 240

        const val ROWS = 30

        /** Последняя реплика чата: ответ ассистента, не адресованный другому,
         *  или сообщение пользователя (текст либо имя первого вложения). */
        fun of(rows: Collection<RawMessage>): AssistantPreview? =
            ChatNormalizer.normalize(rows.toList()).asReversed().firstNotNullOfOrNull {
                // Walks from the newest item back, and only AgentText and User items can match.
                // User text with no preview falls back to the first attachment name. An item
                // yielding nothing is skipped in favour of an earlier one.
                when (it) {
                    // Ответы, адресованные другому ассистенту, пропускаем.
                    is ChatItem.AgentText -> if (it.to == null) line(it.text)?.let { s -> AssistantPreview(s) } else null
                    is ChatItem.User -> (
                        line(it.text)
                            ?: it.attachments.firstOrNull()?.let { a -> a.name }
                    )?.let { s ->
                        val from = it.from
                        // Сообщение от другого отправителя помечаем его именем.
                        if (from != null) AssistantPreview(s, from = from.name ?: from.title)
                        else AssistantPreview(s, mine = true)
                    }
                    else -> null
                }
            }

        /** Последний ответ ассистента, не адресованный другому ассистенту, со временем. */
        fun answerOf(rows: Collection<RawMessage>): AssistantPreview? =
            ChatNormalizer.normalize(rows.toList()).asReversed().firstNotNullOfOrNull {
                (it as? ChatItem.AgentText)
                    ?.takeIf { it.to == null }
                    ?.let {
                        // Only answerOf fills at, and of always leaves it 0.
                        line(it.text)?.let { s -> AssistantPreview(s, at = it.createdAt) }
                    }
            }

        /**
         * Null here skips the item, so the search moves on to an earlier one.
         */
        private fun line(text: String): String? = MessagePresentation.preview(text, MAX)

        /** Текст без разметки. */
        fun unmark(md: String): String =
            MessagePresentation.plainWords(md)
    }
}
