package com.zenmerex.app.core.model

import com.zenmerex.app.core.assistants.Assistants
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * `meta.zenmerexFromV1` = { sessionId, title, kind:'assistant', name, replyBack, replyId }.
 * sessionId обязателен; без него — null. Пустые строковые поля считаются отсутствующими.
 */
object MessageSenders {
    const val META = "homeagentFromV1"

    fun parse(meta: JsonElement?): SenderRef? {
        val ro = get(meta, META)?.obj ?: return null
        // A missing or blank sessionId rejects the whole payload.
        val sessionId = ro["sessionId"]?.str?.takeIf { it.isNotBlank() } ?: return null
        return SenderRef(
            sessionId = sessionId,
            title = ro["title"]?.str?.takeIf { it.isNotBlank() },
            assistant = ro["kind"]?.str == "assistant",
            name = ro["name"]?.str?.takeIf { it.isNotBlank() },
            replyBack = ro["replyBack"]?.bool == true,
            replyId = ro["replyId"]?.str?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Подпись отправителя: для ассистента — имя с живой сессии, иначе stamped name/title;
     * для агента — «Агент «title»» с title живой сессии или stamped title.
     */
    fun label(from: SenderRef, sessions: Map<String, SessionInfo>, settings: JsonObject?): String {
        val live = from.sessionId.let { sessions[it] }
        // A live assistant session overrides the stamped kind. A blank configured name falls back
        // to the stamped name.
        return if (live != null && Assistants.isAssistant(live)) {
            val assistantName = Assistants.nameOf(settings, live).ifBlank { from.name ?: "Ассистент" }
            assistantName
        } else if (from.assistant && live == null) {
            from.name ?: from.title ?: "Ассистент"
        } else {
            "Агент «${live?.title?.ifBlank { null } ?: from.title ?: return "Агент"}»"
        }
    }
}
