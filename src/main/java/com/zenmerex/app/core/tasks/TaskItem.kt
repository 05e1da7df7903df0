package com.zenmerex.app.core.tasks

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Одна задача под UI, разобранная из durable-записи (`@zenmerex/task/v1/{id}`).
 *
 * [raw] — полная запись как на диске; [toJson] собирает правку поверх неё, чтобы не
 * потерять поля, которые здесь не разбираются.
 */
data class TaskItem(
    val id: String,
    val number: Int,
    val title: String,
    val brief: String?,
    val doneWhen: String?,
    val status: TaskStatus,
    val owner: TaskOwner,
    val runs: List<TaskRun>,
    val plane: String?,
    val parentId: String?,
    /** Данные закрытия; null, если их нет или они неполные. */
    val closed: TaskClosed?,
    val events: List<TaskEvent>,
    val createdAt: Long,
    val updatedAt: Long,
    val by: String,
    val updatedBy: String?,
    val raw: JsonObject,
) {
    /** Метка вида "З-7". */
    val label: String get() = label(number)

    /** Закрыта ли задача (по статусу). */
    val isClosed: Boolean get() = status == TaskStatus.Closed

    /** Полная запись под правку: raw с текущими status, closed, events, updatedAt и updatedBy. */
    fun toJson(): JsonObject {
        // Copy raw so fields not parsed into TaskItem are written back unchanged.
        val o: MutableMap<String, JsonElement> = raw.toMutableMap()
        o["status"] = JsonPrimitive(status.id)
        if (closed == null) {
            o.remove("closed")
        } else {
            // Start from raw "closed" so its unparsed fields survive. The four known fields
            // overwrite it. A stored "closed" missing one of them was parsed to null, so it is
            // removed here.
            val c: MutableMap<String, JsonElement> = (raw["closed"] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
            c["at"] = JsonPrimitive(closed.at)
            c["by"] = JsonPrimitive(closed.by)
            c["resolution"] = JsonPrimitive(closed.resolution.id)
            c["evidence"] = JsonArray(closed.evidence.map { JsonPrimitive(it) })
            o["closed"] = JsonObject(c)
        }
        // Events are written from their own raw objects, keeping their unparsed fields and order.
        o["events"] = JsonArray(events.map { it.raw })
        o["updatedAt"] = JsonPrimitive(updatedAt)
        // A null updatedBy removes the key rather than writing a JSON null.
        if (updatedBy == null) o.remove("updatedBy") else o["updatedBy"] = JsonPrimitive(updatedBy)
        return JsonObject(o)
    }

    companion object {
        /** Префикс ключа durable-задачи. */
        const val KEY_PREFIX = "@zenmerex/task/v1/"

        fun key(id: String): String = KEY_PREFIX + id

        const val BY_APP = "app"

        /** Ключ чат-меты задачи. */
        const val CHAT_META = "homeagentTaskV1"

        /** "З-7" для показа. */
        fun label(number: Int): String = "З-$number"

        /**
         * Разобрать номер из ввода пользователя: "7", "З-7", "з7" дают 7.
         * Номер меньше 1 или нераспознанный ввод ⇒ null.
         */
        fun parseLabel(input: String?): Int? {
            // At most 9 digits keeps the value below Int.MAX_VALUE, so toIntOrNull cannot fail on
            // length. " з-12 " gives 12.
            val m = Regex("""^(?:[Зз]-?)?(\d{1,9})$""").find(input?.trim() ?: return null) ?: return null
            val n = m.groupValues[1].toIntOrNull() ?: return null
            return n.takeIf { it >= 1 }
        }

        /** Найти задачу по ссылке: по id, иначе по номеру из метки. */
        fun find(byId: Map<String, TaskItem>, ref: String?): TaskItem? {
            if (ref == null) return null
            // An exact id wins over a label, even if the ref also parses as a number.
            byId[ref]?.let { return it }
            val n = parseLabel(ref) ?: return null
            // If several tasks share a number, the first in the map's iteration order is returned.
            return byId.values.firstOrNull { it.number == n }
        }

        /** Прочитать из чат-меты пару (taskId, номер); нет меты, taskId или номера ⇒ null. */
        fun ofChat(meta: JsonObject?): Pair<String, Int>? {
            val o = meta?.get(CHAT_META) as? JsonObject ?: return null
            val taskId = o.s("taskId") ?: return null
            val number = (o["number"] as? JsonPrimitive)?.intOrNull ?: return null
            return taskId to number
        }

        /** Терпимый парсинг: битая запись ⇒ null, а не исключение. */
        fun from(e: JsonElement?): TaskItem? = runCatching {
            // Returns inside runCatching leave from() itself. Any thrown exception also ends as
            // null.
            val o = e as? JsonObject ?: return null
            val v = (o["v"] as? JsonPrimitive)?.intOrNull
            // A missing or non-integer "v" is rejected like any version other than 1.
            if (v != 1) return null
            val owner = o["owner"] as? JsonObject ?: return null
            val closedRaw = o["closed"] as? JsonObject
            // A "closed" without at, by or a known resolution becomes null instead of rejecting
            // the task.
            val closed = closedRaw?.let { c ->
                TaskClosed(
                    at = c.l("at") ?: return@let null,
                    by = c.s("by") ?: return@let null,
                    resolution = TaskResolution.of(c.s("resolution")) ?: return@let null,
                    evidence = c.strings("evidence"),
                )
            }
            TaskItem(
                id = o.s("id") ?: return null,
                number = (o["number"] as? JsonPrimitive)?.intOrNull?.takeIf { it >= 1 } ?: return null,
                title = o.s("title")?.takeIf { it.isNotBlank() } ?: return null,
                brief = o.s("brief"),
                doneWhen = o.s("doneWhen"),
                status = TaskStatus.of(o.s("status")) ?: return null,
                owner = TaskOwner(
                    sessionId = owner.s("sessionId") ?: return null,
                    name = owner.s("name"),
                    assistant = owner.s("assistant"),
                    machineId = owner.s("machineId"),
                ),
                runs = ((o["runs"] as? JsonArray) ?: return null).mapNotNull { el ->
                    val r = el as? JsonObject ?: return@mapNotNull null
                    // Runs without sessionId are dropped and a missing at becomes 0. A missing
                    // runs array still rejects the task.
                    TaskRun(
                        sessionId = r.s("sessionId") ?: return@mapNotNull null,
                        at = r.l("at") ?: 0L,
                        by = r.s("by"),
                    )
                },
                plane = o.s("plane"),
                parentId = o.s("parentId"),
                closed = closed,
                events = ((o["events"] as? JsonArray) ?: return null).map { TaskEvent.from(it) ?: return null },
                createdAt = o.l("createdAt") ?: return null,
                updatedAt = o.l("updatedAt") ?: return null,
                by = o.s("by") ?: return null,
                updatedBy = o.s("updatedBy"),
                raw = o,
            )
        }.getOrNull()
    }
}
