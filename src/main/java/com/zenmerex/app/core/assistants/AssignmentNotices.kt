package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement

/**
 * Разбор и отображение плашки «поручения ждут ответа».
 *
 * Метаданные сообщения несут `zenmerexAssignmentNoticeV1.items` — список поручений
 * (sessionId, requestId, kind, ownerOnly, title).
 *
 * Отображение:
 *   • поручения одного чата схлопываются в одну полосу;
 *   • все поручения owner-only → «решаете вы: кнопки — в чате поручения»;
 *   • иначе → просто «ждёт ответа».
 */
object AssignmentNotices {
    const val META = "homeagentAssignmentNoticeV1"

    /** Одно поручение-уведомление. */
    data class Item(val sessionId: String, val title: String?, val requestId: String, val kind: String, val ownerOnly: Boolean)

    /**
     * Разобрать `zenmerexAssignmentNoticeV1.items` из метаданных сообщения. Нет поля или нет
     * ни одного разборчивого элемента → null.
     */
    fun parse(meta: JsonElement?): List<Item>? {
        /**
         * A missing notice, a missing items field or a non-array value all give an empty list, so
         * parse returns null.
         */
        val arr = get(meta, META)?.let { get(it, "items")?.getArr() }.orEmpty()
        val items = arr.mapNotNull { item ->
            val sessionId = get(item, "sessionId").getStr() ?: return@mapNotNull null
            val requestId = get(item, "requestId").getStr() ?: return@mapNotNull null
            // A blank title becomes null, a missing kind becomes "question", and ownerOnly is true
            // only when it is literally true.
            Item(
                sessionId = sessionId,
                title = get(item, "title").getStr()?.takeIf { it.isNotBlank() },
                requestId = requestId,
                kind = get(item, "kind").getStr() ?: "question",
                ownerOnly = get(item, "ownerOnly").getBool() == true,
            )
        }
        return items.takeIf { it.isNotEmpty() }
    }

    /**
     * Any other kind, including "resumed", is shown as a question.
     */
    private fun String.what(): String = when (this) {
        "plan" -> "план"
        "permission" -> "разрешение"
        else -> "вопрос"
    }

    /** Чат поручения, если он один и все поручения в нём — owner-only; иначе null. */
    fun ownersChat(items: List<Item>): String? {
        // An empty list and a list spanning several chats both give null.
        val onlyChat = items.map { it.sessionId }.distinct().singleOrNull() ?: return null
        return onlyChat.takeIf { items.all { it.ownerOnly } }
    }

    /** Плашка одной строкой (без эмодзи). */
    fun line(items: List<Item>): String {
        // Если все поручения — статусные (возобновлены или не проснулись), выводим отдельную фразу.
        val statusNotices = items.filter { it.kind == "resumed" || it.kind == "wake_failed" }
        // The status phrase is used only when every item is a status notice. Mixed lists fall
        // through to the normal wording.
        if (statusNotices.isNotEmpty() && statusNotices.size == items.size) {
            val failed = statusNotices.filter { it.kind == "wake_failed" }
            // If any wake failed, only the failed titles are listed and resumed ones are left out.
            return when {
                failed.isEmpty() -> {
                    val one = statusNotices.joinToString(", ") { "«${it.title ?: "без названия"}»" }
                    if (statusNotices.size == 1) "Поручение $one продолжило работу после паузы"
                    else "Поручения продолжили работу после паузы: $one"
                }
                else -> "После паузы не проснулось: " + failed.joinToString(", ") { "«${it.title ?: "без названия"}»" }
            }
        }
        val byChat = items.groupBy { it.sessionId }
        val owners = items.all { it.ownerOnly }
        return if (byChat.size == 1) {
            // One chat is named by its first item's title, even if later items carry other titles.
            val name = items.first().title ?: "без названия"
            // For example, two questions and a plan give "вопрос, план".
            val what = items.map { it.kind.what() }.distinct().joinToString(", ")
            val tail = if (owners) " — решаете вы: кнопки — в чате поручения" else ""
            "Поручение «$name»: $what ждёт ответа$tail"
        } else {
            // There is one title per chat, in order of first appearance.
            val groups = byChat.values.joinToString(", ") { group ->
                "«${group.first().title ?: "без названия"}»"
            }
            val tail = if (owners) " — решаете вы: кнопки — в чатах поручений" else ""
            "Поручения ждут ответа: $groups$tail"
        }
    }
}
