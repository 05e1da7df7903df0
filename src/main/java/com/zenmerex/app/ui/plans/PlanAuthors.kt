package com.zenmerex.app.ui.plans

import com.zenmerex.app.core.assistants.Assistants

/** Resolves plan-item author attribution (chat id -> assistant) in one place. */
class PlanAuthors(private val byChat: Map<String, Assistants.Assistant>) {
    /** null chat -> "Вы". A chat with no known assistant resolves to a
     *  neutral "Ассистент" author. */
    fun of(chat: String?): PlanAuthor = when {
        // Only a null chat is attributed to the user; an unknown chat id still shows as an
        // assistant.
        chat == null -> ME
        else -> byChat[chat]?.let { PlanAuthor(it.name, it.avatar, false) }
            ?: PlanAuthor("Ассистент", null, false)
    }

    companion object {
        val ME = PlanAuthor("Вы", null, true)
        val NONE = PlanAuthors(emptyMap())
    }
}
