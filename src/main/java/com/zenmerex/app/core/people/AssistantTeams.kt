/*
 * Chooses which assistants still need their bot connected to groups, and turns the assistant
 * computer's reply to a connect request into either a bot record or a human-readable error.
 * toConnect filters using settings and the set of friends, and connected parses the reply,
 * throwing when it does not succeed.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Подключение ассистентов в группы через компьютер ассистента. */
object AssistantTeams {
    /** Бот, которого подключил компьютер ассистента. */
    data class Connected(val id: String, val key: String?, val claim: String? = null)

    /** Ассистенты из [all], чей бот ещё не среди [friends]. */
    fun toConnect(
        all: List<Assistants.Assistant>,
        settings: JsonObject?,
        friends: Set<String>,
    ): List<Assistants.Assistant> =
        all.filterNot { a ->
            val id = Assistants.avatarKey(a.session)
            /**
             * An assistant is dropped only when it has an avatar key and its bot is found among
             * friends; a null key or an unknown bot keeps it in the list.
             */
            id != null && People.myAssistantBot(settings, id)?.let { friends.contains(it) } == true
        }

    /** Разобрать ответ компьютера; без успеха бросает [IllegalStateException] с текстом для человека. */
    fun connected(r: JsonElement): Connected {
        if (r.get("ok")?.getBool() == true) {
            val bot = r.get("bot")
            val id = bot.get("id")?.getStr()
            // A reply with ok set but no bot id falls through to the error path.
            if (id != null) return Connected(id, bot.get("key")?.getStr(), bot.get("claim")?.getStr())
        }
        val code = r.get("errorCode")?.getStr()
        // Blank error text is treated as absent, so the fallback wording is used.
        val message = r.get("error")?.getStr()?.ifBlank { null }
        error(
            when (code) {
                // A missing errorCode is reported as an outdated app on the assistant computer.
                null -> "Компьютер ассистента не ответил — обновите ZenmeRex на нём"
                "assistant-limit" -> "На сервере уже 20 ваших ассистентов в группах — больше пока нельзя"
                "unsupported", "invite_failed" -> message ?: "Компьютер ассистента не подключил его"
                else -> "Компьютер ассистента не подключил его: ${message ?: code}"
            },
        )
    }

    const val FACE = "zenmerex.team.v1.face"

    const val CONNECT = "zenmerex.team.v1.connect"

    /** Сколько ждать ответа на [CONNECT]. */
    const val CONNECT_TIMEOUT_MS = 240_000L
}
