package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Assistants, their answer modes and their memory settings.
 */
object Assistants
{
    /**
     * Returns [current] memory settings with memory switched on in deep index mode. An existing
     * enable time and backfill policy are kept; a new backfill policy defaults to `new_only`.
     */
    fun memoryOn(current: JsonObject?, now: Long): JsonObject
    {
        // Copying into a LinkedHashMap keeps unknown keys and their order, so settings this
        // function doesn't manage survive the update.
        val map = LinkedHashMap<String, JsonElement>(current ?: JsonObject(emptyMap()))
        // The format version is always rewritten to 1, whatever the input carried.
        map["v"] = JsonPrimitive(1)
        // Only a switch from off, or absent, to on stamps enabledAtMs, so calling this again on
        // enabled settings keeps the original enable time.
        if (current.get("enabled").getBool() != true) {
            map["enabled"] = JsonPrimitive(true)
            map["enabledAtMs"] = JsonPrimitive(now)
        }
        // Always forced to deep, replacing any other index mode already stored.
        map["indexMode"] = JsonPrimitive("deep")
        // Only when no string policy can be read is new_only written; an existing policy is never
        // overwritten.
        if (current.get("backfillPolicy").getStr() == null) {
            map["backfillPolicy"] = JsonPrimitive("new_only")
        }
        return JsonObject(map)
    }

    enum class AnswerMode(val title: String, val subtitle: String, val note: String)
    {
        Off("Нет",   "Вопросы и запросы агентов решаете вы",                              "Всё решаете вы: ассистент видит вопросы и запросы в своих поручениях и сообщает вам."),
        Usual("Обычные разрешения", "Отвечает на вопросы агентов и даёт обычные разрешения",      "Только вы решаете удаление, выход в сеть, прод и всё неочевидное."),
        All("Все",     "Одобряет всё сам, включая прод и отправку наружу",                       "За вами не остаётся ничего: ассистент сам одобряет и прод, и отправку наружу.")
    }

    data class Assistant(
        val session: SessionInfo,
        val slug: String,
        val avatar: String? = avatarOf(null, session),
        val name: String = nameOf(null, session),
        val role: String? = null
    )

    data class MemoryState(
        val enabled: Boolean,
        val mode: String?,
        val pieces: Long?,
        val chats: Long?,
        val vectors: Boolean,
        val worker: String? = null,
        val queuedChats: Long? = null,
        val assistantScopesSupported: Boolean = false,
        val memoryEngines: List<String> = emptyList()
    )

    /**
     * Where an assistant reads memory from.
     */
    enum class MemoryMode(val id: String, val title: String, val subtitle: String)
    {
        Off("off", "Нет", "Ассистент не заглядывает в прошлые разговоры — помнит только свою память"),
        Own("own", "Свои разговоры", "Прошлые разговоры с этим ассистентом на его компьютере"),
        Machine("machine", "Все чаты компьютера", "И другие чаты этого компьютера — например, из «Работы»");

        companion object {
            const val TITLE = "Искать в прошлых разговорах"
        }
    }
}
