package com.zenmerex.app.core.model

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

import kotlinx.serialization.json.JsonElement

/**
 * Разбор кнопок под сообщением агента из его маркеров `zenmerex-message-buttons`. Чистая логика.
 */
object MessageButtons {
    const val EVENT = "zenmerex-message-buttons"

    /**
     * Кандидат «сообщение в чате, под которое можно подвесить кнопки» (для [collect]).
     */
    data class Candidate(val rowId: String, val seq: Long, val text: String)

    /** Терминальные статусы записей очереди — такая запись не считается поставленной. */
    private val GONE = setOf("cancelled", "canceled", "delivered", "sent", "failed")

    /** Это запись-маркер `zenmerex-message-buttons`? */
    fun isButtons(body: JsonElement?): Boolean =
        getStr(body.get("content")?.get("type")) == "event" &&
            getStr(body.get("content")?.get("data")?.get("type")) == EVENT

    /** Разобрать массив `buttons` из `content.data` маркера. */
    fun parse(data: JsonElement?): List<MessageButton> =
        data.get("buttons")?.let { getArr(it) }.orEmpty().mapNotNull { b ->
            when (getStr(b.get("kind"))) {
                "speak" -> MessageButton.Speak
                "reminder" -> {
                    // A reminder without at, text or localId is dropped on its own, and the other
                    // buttons in the array are kept.
                    val at = getLong(b.get("at")) ?: return@mapNotNull null
                    val text = getStr(b.get("text")) ?: return@mapNotNull null
                    val localId = getStr(b.get("localId")) ?: return@mapNotNull null
                    // Only an explicit true sets scheduled. A blank label becomes null, so label()
                    // builds the badge from at.
                    MessageButton.Reminder(
                        at = at,
                        text = text,
                        localId = localId,
                        scheduled = getBool(b.get("scheduled")) == true,
                        label = getStr(b.get("label"))?.takeIf { it.isNotBlank() },
                    )
                }
                else -> null
            }
        }

    /**
     * Сопоставить маркеры в [rows] с породившими их ответами агента. Маркер несёт seq и опц.
     * `content.data.target.text`:
     *  1. target.text → ПОСЛЕДНИЙ агент-ряд с этим текстом до маркера, иначе первый с этим текстом;
     *  2. иначе → ПОСЛЕДНЕЕ агент-сообщение перед маркером В ТОМ ЖЕ обмене (между предыдущим и
     *     следующим userSeq), иначе первое после маркера в том же обмене; вне обмена → null.
     * Возвращает rowId→кнопки.
     */
    fun collect(
        rows: Collection<RawMessage>,
        agentTexts: List<Candidate>,
        userSeqs: List<Long>,
    ): Map<String, List<MessageButton>> {
        // Sorting by seq makes lastOrNull and firstOrNull pick the nearest candidate before or
        // after the marker.
        val agents = agentTexts.sortedBy { it.seq }
        val users = userSeqs.sorted()
        val out = LinkedHashMap<String, List<MessageButton>>()
        // Markers are handled in seq order, so when two markers resolve to the same owner, the
        // later one's buttons replace the earlier ones.
        for (m in rows.sortedBy { it.seq }) {
            if (!isButtons(m.body)) continue
            val data = m.body.get("content")?.get("data")
            val buttons = parse(data)
            // A marker with no usable buttons attaches nothing and leaves earlier assignments
            // untouched.
            if (buttons.isEmpty()) continue
            // The target is normalized like the candidates and matched by substring containment.
            // An empty target falls through to exchange matching.
            val targetKey = getStr(data?.get("target")?.get("text"))?.let(::norm)?.takeIf { it.isNotEmpty() }
            val owner = if (targetKey != null) {
                // «этому сообщению»: последний агент-ряд с тем же текстом до маркера; fallback — первый с этим текстом.
                agents.lastOrNull { it.seq < m.seq && norm(it.text).contains(targetKey) }
                    ?: agents.firstOrNull { norm(it.text).contains(targetKey) }
            } else {
                // «следующий ответ»: агент-сообщение В ТОМ ЖЕ обмене (между предыдущим и
                // следующим userSeq маркера). Если в обмене ответа нет → owner=null → кнопки не крепятся.
                val lowerUser = users.lastOrNull { it < m.seq } ?: Long.MIN_VALUE
                // A missing neighbouring user seq opens the exchange to the start or end. With
                // users 10 and 20 and a marker at 15, agents 11–14 are preferred, then 16–19.
                val upperUser = users.firstOrNull { it > m.seq } ?: Long.MAX_VALUE
                // This bound means strictly after lowerUser. MIN_VALUE + 1 does not overflow.
                agents.lastOrNull { it.seq >= lowerUser + 1 && it.seq < m.seq }
                    ?: agents.firstOrNull { it.seq > m.seq && it.seq < upperUser }
            }
            // A marker with no owner is dropped without a trace.
            if (owner != null) out[owner.rowId] = buttons
        }
        return out
    }

    /** Текст для матча «этому сообщению»: нижний регистр + схлопнутые пробелы. */
    private fun norm(s: String) = s.lowercase().replace(Regex("\\s+"), " ").trim()

    /** Состояние кнопки-напоминания — ВЫВОДИТСЯ на лету. */
    enum class ReminderState { Offered, Put, Past }

    /**
     * Состояние напоминания: есть живая запись очереди, чей localId равен
     * [MessageButton.Reminder.localId] или начинается с `<id>-t` → [ReminderState.Put]; момент прошёл → [ReminderState.Past];
     * иначе [ReminderState.Offered]. Префикс ловит ключи вида `<id>-t<ts>` из [putLocalId].
     */
    fun state(b: MessageButton.Reminder, pending: Collection<ScheduledItem>, now: Long): ReminderState {
        // Terminal statuses are ignored, so a cancelled or delivered reminder can be set again. A
        // live entry outranks a moment that has passed.
        val scheduled = pending.any {
            (it.localId == b.localId || it.localId.startsWith("${b.localId}-t")) && it.status !in GONE
        }
        return when {
            scheduled -> ReminderState.Put
            // An at equal to now already counts as past.
            b.at <= now -> ReminderState.Past
            else -> ReminderState.Offered
        }
    }

    /**
     * Ключ новой записи очереди на напоминание: базовый [MessageButton.Reminder.localId]
     * маркера + отметка времени тапа в мс. Базовый id — ПРЕФИКС ключа, поэтому [state] матчит
     * «уже поставлено» по префиксу.
     */
    fun putLocalId(b: MessageButton.Reminder, now: Long): String = "${b.localId}-t$now"

    /** Убрать ведущие эмодзи/пробельные метки (So/Mn/Cf/Zs/ZWJ), оставив текст с первого иного символа. */
    fun withoutLeadingMark(label: String): String {
        // The walk goes by code point, so surrogate-pair emoji are skipped whole.
        var i = 0
        while (i < label.length) {
            val cp = label.codePointAt(i)
            val type = Character.getType(cp)
            if (type != Character.OTHER_SYMBOL.toInt() && type != Character.NON_SPACING_MARK.toInt() &&
                type != Character.FORMAT.toInt() && type != Character.SPACE_SEPARATOR.toInt() &&
                cp != 0x200D
            ) break
            i += Character.charCount(cp)
        }
        val short = label.substring(i)
        // A label made only of marks is kept as is rather than shown empty.
        return short.ifBlank { label }
    }

    /**
     * Текст-бейдж кнопки. Если у [MessageButton.Reminder] есть свой label — берём его, но с
     * убранной ведущей эмодзи/пробельной меткой ([withoutLeadingMark]). Без него — бейдж строится
     * из at относительно [now]: «Сегодня, 17:30» / «Завтра, 17:30» / день недели / «d MMM».
     */
    fun label(b: MessageButton.Reminder, now: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        // The agent's own label always wins over the computed badge.
        b.label?.let { return withoutLeadingMark(it) }
        val when_ = Instant.ofEpochMilli(b.at).atZone(zone)
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // The hour is not zero-padded, so the badge reads 9:05.
        val time = String.format("%d:%02d", when_.hour, when_.minute)
        // This counts calendar days in zone. Today Monday and at Thursday gives 3, which shows the
        // capitalized short weekday. Past dates and those 7 or more days ahead use "d MMM".
        val days = ChronoUnit.DAYS.between(today, when_.toLocalDate())
        // Weekday and month names are always Russian, whatever the device locale.
        val ru = Locale.forLanguageTag("ru")
        return when {
            days == 0L -> "Сегодня, $time"
            days == 1L -> "Завтра, $time"
            days in 2..6 -> "${when_.dayOfWeek.getDisplayName(TextStyle.SHORT, ru)
                .replaceFirstChar { it.uppercase() }}, $time"
            else -> "${DateTimeFormatter.ofPattern("d MMM", ru).format(when_)}, $time"
        }
    }
}
