/*
 * Turns plan-notice metadata into a Notice and formats it as a one-line message. parse reads the
 * object stored under the META key of a JSON object and defaults kind to "at". It returns null
 * when there is no such object, or when id is missing for any kind other than "watch". line then
 * picks wording by kind, using a fallback name and an optional HH:mm time.
 */
package com.zenmerex.app.core.plans

import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Разбор служебной отметки `zenmerexPlanV1` в уведомление и его человеческая строка
 *  вместо сырого JSON. */
object PlanNotices {
    const val META = "homeagentPlanV1"

    /**
     * at is read as epoch milliseconds by line; count only affects the "watch" wording.
     */
    data class Notice(val id: String?, val kind: String, val title: String?, val at: Long?, val count: Long? = null)

    fun parse(meta: JsonElement?): Notice? {
        val node = (meta as? JsonObject)?.get(META) as? JsonObject ?: return null
        val kind = getStr(node["kind"]) ?: "at"
        val id = getStr(node["id"])
        // пункт адресуется по id; только сводке наблюдателя id не нужен
        if (id == null && kind != "watch") return null
        /**
         * A blank title becomes null, so line shows the generic name instead.
         */
        val title = getStr(node["title"])?.takeIf { it.isNotBlank() }
        return Notice(id, kind, title, getLong(node["at"]), getLong(node["count"]))
    }

    fun line(n: Notice, zone: ZoneId = ZoneId.systemDefault()): String {
        val name = n.title ?: "пункт плана"
        val time = n.at?.let {
            // Formatted in the given zone; for example, at = 0 with zone UTC gives "00:00".
            Instant.ofEpochMilli(it).atZone(zone).format(DateTimeFormatter.ofPattern("HH:mm"))
        }
        // Unknown kinds, and the default "at", fall through to the last branch.
        return when (n.kind) {
            "before" -> "План: скоро «$name»" + (time?.let { " в $it" } ?: "")
            "due" -> "План: срок дела «$name»"
            "after" -> "План: «$name» закончилось — итоги"
            "watch" -> "Планы: обзор наблюдателя" + (n.count?.let { " — изменилось пунктов: $it" } ?: "")
            else -> "План: «$name»" + (time?.let { " — $it" } ?: "")
        }
    }
}
