/*
 * Works out where a chat message came from, using its JSON metadata, its local id and its text,
 * and renders that origin as one caption line. parse builds a Source. It takes the kind from the
 * kind field of the object under META when present, otherwise from top-level metadata and id
 * prefixes, and then derives a short title. line turns a Source into the caption, and firstWords
 * produces the shortened titles for both. serviceOfChat reads the same META object from chat
 * metadata.
 */
package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object MessageSources {
    /** Ключ в metadata сообщения. */
    const val META = "homeagentSourceV1"
    /** Ключ метаданных будильника. */
    const val SCHEDULED_META = "homeagentScheduledV1"
    /** Префикс local_id будильника. */
    private const val ALARM_PREFIX = "zenmerex-scheduled-"
    /** Префиксы пауз (wake). */
    private val WAKE_PREFIXES = listOf("zenmerex-pause-", "usage-continue-pause-")
    /** Префикс local_id запусков автоматизации. */
    private const val AUTOMATION_PREFIX = "automation:run:"
    /**
     * Title length caps for service and pomodoro sources; the other kinds use the firstWords
     * default of 60.
     */
    private const val SERVICE_TITLE_MAX = 80
    private const val POMODORO_TITLE_MAX = 200

    /** Тип источника сообщения. */
    enum class Kind { Automation, Alarm, Wake, Service, Pomodoro }

    /** Источник; точные поля для `line`. */
    data class Source(
        val kind: Kind,
        val by: String?,
        val title: String,
        val waitedFor: String? = null,
        val service: String? = null,
    )

    /**
     * Источник сообщения. Порядок: kind → автоматизация → локальный будильник → паузы.
     */
    fun parse(meta: JsonElement?, localId: String?, text: String): Source? {
        /**
         * Metadata that is not a JSON object counts as missing, so only the id prefixes can
         * identify the source.
         */
        val obj = meta as? JsonObject
        val memo = (obj?.get(META) as? JsonObject)
        val name = memo?.get("name").str?.takeIf { it.isNotBlank() }
        /**
         * An explicit kind wins over the prefix checks. A service kind without a nonblank name
         * yields null, and so does an unknown kind with no matching fallback, meaning the message
         * has no source.
         */
        val kind = when (memo?.get("kind").str) {
            "wake" -> Kind.Wake
            "alarm" -> Kind.Alarm
            "automation" -> Kind.Automation
            "pomodoro" -> Kind.Pomodoro
            "service" -> if (name != null) Kind.Service else return null
            else -> when {
                // Automation is tested before the alarm and pause prefixes, so a top-level source
                // of automation wins over any id prefix.
                obj?.get("source").str == "automation" ||
                    (localId?.startsWith(AUTOMATION_PREFIX) == true) -> Kind.Automation
                localId?.startsWith(ALARM_PREFIX) == true -> Kind.Alarm
                localId != null && WAKE_PREFIXES.any { localId.startsWith(it) } -> Kind.Wake
                else -> return null
            }
        }
        val title = when (kind) {
            Kind.Wake -> "пауза закончилась"
            // Automation uses the nonblank name first, then the top-level displayText, then the
            // message text.
            Kind.Automation -> memo?.get("name").str?.takeIf { it.isNotBlank() }
                ?: firstWords(obj?.get("displayText").str ?: text)
            Kind.Alarm -> firstWords(text)
            Kind.Service -> firstWords(obj?.get("displayText").str ?: text, SERVICE_TITLE_MAX)
            Kind.Pomodoro -> firstWords(text, POMODORO_TITLE_MAX)
        }
        /**
         * service is filled only for the Service kind, and line relies on it for its prefix.
         */
        return Source(kind, by = memo?.get("by").str, title = title,
            waitedFor = memo?.get("waitedFor").str?.takeIf { it.isNotBlank() },
            service = if (kind == Kind.Service) name else null)
    }

    /** Имя службы чата из metadata, иначе null. */
    fun serviceOfChat(metadata: JsonObject?): String? {
        // Only a kind of service with a nonblank name counts; anything else, including missing
        // metadata, yields null.
        val memo = metadata?.get(META) as? JsonObject ?: return null
        if (memo["kind"].str != "service") return null
        return memo["name"].str?.takeIf { it.isNotBlank() }
    }

    /** Единый вид источника одной строкой. */
    fun line(s: Source, owner: String?): String {
        // Service and pomodoro captions return early and ignore both owner and waitedFor.
        if (s.kind == Kind.Service) return "Служба ${s.service}: ${s.title}"
        if (s.kind == Kind.Pomodoro) return s.title
        // A null or blank owner adds nothing after the lead word.
        val by = owner?.takeIf { it.isNotBlank() }?.let { " ${Delegations.genitive(it)}" } ?: ""
        val lead = when (s.kind) {
            Kind.Wake, Kind.Alarm -> "Будильник"
            Kind.Automation -> "Расписание"
            // Unreachable, because both kinds return above.
            Kind.Service, Kind.Pomodoro -> throw NoWhenBranchMatchedException()
        }
        val waited = s.waitedFor?.let { " · после «$it»" } ?: ""
        // With title "Отчёт", waitedFor "Сборка" and no owner, an Automation source gives
        // "Расписание: Отчёт · после «Сборка»".
        return "$lead$by: ${s.title}$waited"
    }

    /** Первая непустая строка сообщения, сжатая до `max` символов. */
    fun firstWords(text: String, max: Int = 60): String {
        // Lines wholly wrapped in square brackets are skipped, so a first line like "[image]"
        // gives way to the next line of text.
        val line = text.lines()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() && !(it.startsWith("[") && it.endsWith("]")) }
            ?.let(Replies::plain)?.trim().orEmpty()
        if (line.isEmpty()) return "сообщение"
        // With max 60, a 75-character line keeps 59 characters, drops trailing spaces and gets an
        // ellipsis, so the result stays within 60 characters.
        return if (line.length > max) line.take(max - 1).trimEnd() + "…" else line
    }
}
