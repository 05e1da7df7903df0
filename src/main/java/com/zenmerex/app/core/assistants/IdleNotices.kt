package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Служебное сообщение об исходе хода агента или ассистента, помеченное мета-маркером [META]:
 * разбор маркера и текст строки для ленты.
 */
object IdleNotices {
    /**
     * Key under which stored meta carries the notice; stored rows written with another key no
     * longer parse.
     */
    const val META = "homeagentIdleNoticeV1"

    data class Notice(
        val sessionId: String,
        val title: String?,
        val outcome: String,
        /** Читаемое имя ассистента; null — уведомление об агенте. */
        val peer: String? = null,
    )

    /** [meta] произвольный объект из БД → разбор в [Notice], или null, если маркера нет. */
    fun parse(meta: JsonElement?): Notice? {
        /**
         * Null when meta is not an object or lacks an object under META.
         */
        val obj = (meta as? JsonObject)?.get(META) as? JsonObject ?: return null
        /**
         * Without a sessionId the whole notice is dropped, even if other fields are present.
         */
        val sessionId = obj["sessionId"].getStr() ?: return null
        return Notice(
            sessionId = sessionId,
            title = obj["title"].getStr()?.takeUnless { it.isBlank() },
            outcome = obj["outcome"].getStr() ?: "done",
            peer = (obj["peer"] as? JsonObject)?.let { p ->
                // без имени ассистента берётся заголовок, без заголовка — пустая строка
                p["name"].getStr()?.takeUnless { it.isBlank() }
                    ?: obj["title"].getStr()?.takeUnless { it.isBlank() }
                    ?: ""
            },
        )
    }

    /** Текст строки для [Notice]: при известном [Notice.peer] — исход хода ассистента,
     * иначе — исход хода агента. */
    fun line(n: Notice): String {
        val peer = n.peer
        // Any peer object, even one that resolved to "", selects the assistant wording. Only a
        // missing peer gives agent lines.
        if (peer != null) {
            // An empty peer falls back to the title, then to "без названия".
            val who = "«" + peer.ifBlank { n.title ?: "без названия" } + "»"
            return when (n.outcome) {
                "failed" -> "Ассистент $who: ход с ошибкой"
                "cancelled" -> "Ассистент $who: ход прерван"
                "stopped" -> "Ассистент $who остановился, ответа нет"
                "expired" -> "Ассистент $who не ответил за сутки"
                "done" -> "Ответ ассистента $who"
                "gone" -> "Ответа от $who не будет: чата больше нет"
                else -> "Ассистент $who: ${n.outcome}"
            }
        }
        val who = "«" + (n.title ?: "без названия") + "»"
        // Unknown outcomes are shown raw after the name rather than rejected.
        return when (n.outcome) {
            "unanswered" -> "Агент $who закончил и ждёт ответа"
            "held" -> "Агент $who закончил ход, но ещё занят"
            "freed" -> "Агент $who освободился: фоновая работа закончилась"
            "failed" -> "Агент $who: ход с ошибкой"
            "cancelled" -> "Агент $who: ход прерван"
            "stopped" -> "Агент $who остановился, ход не закончен"
            "expired" -> "Подписка на $who истекла: за сутки ход не закончился"
            "done" -> "Агент $who закончил работу"
            "gone" -> "Подписка на $who снята: чата больше нет"
            else -> "Агент $who: ${n.outcome}"
        }
    }
}
