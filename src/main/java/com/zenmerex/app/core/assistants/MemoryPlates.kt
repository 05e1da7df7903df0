package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.Receipts
import com.zenmerex.app.core.text.ruDay
import com.zenmerex.app.core.text.ruPlural
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Presentation for the Memory tabs: turns [MemoryTraces] records into the
 * Russian the user reads — step titles, summary lines, unit words, relative
 * times and the verdict that lines a check up against what the assistant claimed.
 *
 * Pure Kotlin, unit-testable.
 */
object MemoryPlates {

    // MARK: - Recall title

    /** Tab title for a recall check-in. */
    fun recallTitle(t: MemoryTraces.Recall): String {
        // A missing block wins over any finds or cues: nothing was handed to the assistant, so the
        // title must not claim a recall.
        if (t.block == null) return "Ничего не вспомнилось"
        if (t.finds.isNotEmpty()) return "Вспомнилось: ${t.finds.size} ${ruPlural(t.finds.size, "воспоминание", "воспоминания", "воспоминаний")}"
        if (t.cues.isNotEmpty()) return "Вспомнилось: правила и дела"
        return "Вспомнилось"
    }

    // MARK: - Recall roll lines

    /** One summary line for a recall check-in: what was searched and what was handed over. */
    fun recallRoll(t: MemoryTraces.Recall): String {
        // Built once because two branches use it: whole in the joined summary, and cut to "3
        // строки" in the no-hits case.
        val cues = "${t.cues.size} ${ruPlural(t.cues.size, "строка", "строки", "строк")} о правилах и делах"

        // The search itself failed or was stopped before anything was looked up.
        if (t.gate == "search-failed") return "Поиск по памяти не ответил"
        // gateWords gives a lowercase phrase meant to follow a colon, so it is capitalised here to
        // stand alone.
        if (t.gate == "no-meaning") return MemoryTraces.gateWords(t.gate).replaceFirstChar { it.uppercase() }

        // No hits, but something was still handed to the assistant.
        if (t.hits == 0 && t.block != null) {
            // substringBefore(" о ") keeps only the count and noun, e.g. "2 строки", because the
            // prefix already says "о правилах и делах".
            return if (t.cues.isNotEmpty()) {
                "Из памяти о правилах и делах: ${cues.substringBefore(" о ")}"
            } else "Подано из памяти"
        }
        if (t.hits == 0) return "Искала по памяти — ничего не нашлось"

        val lead = "Искала по памяти: ${t.hits} ${ruPlural(t.hits, "находка", "находки", "находок")}"
        // Hits found but nothing handed over, so the gate words give the reason they were dropped.
        if (t.block == null) return "$lead → ничего не подошло: ${MemoryTraces.gateWords(t.gate)}"

        val what = buildList {
            // The last two forms are both "подошли" because the verb is plural from 2 upwards,
            // e.g. 1 подошла, 3 подошли, 7 подошли.
            if (t.finds.isNotEmpty()) add("${t.finds.size} ${ruPlural(t.finds.size, "подошла", "подошли", "подошли")}")
            if (t.cues.isNotEmpty()) add(cues)
        }
        if (what.isEmpty()) return lead
        return "$lead → ${what.joinToString(", ")}"
    }

    // MARK: - Find rows

    /** "18 июля · карта истории · в общей памяти «Город»" */
    fun findWhat(item: MemoryTraces.Item, now: Long): String = listOfNotNull(
        if (item.atMs > 0) ruDay(item.atMs, now) else null,
        Receipts.unitWord(item.kind),
        // Which shared memory it sits in, if the source names one.
        Regex("в общей памяти «[^»]+»").find(item.source)?.value,
    ).joinToString(" · ")

    // MARK: - A downstream action, in words

    /** The action a check ran before, in the instrumental case ("перед …"). */
    fun actionWords(path: String): String = when (path) {
        "session.spawn_new" -> "поручением"
        "session.message.send" -> "сообщением в чат"
        "assistant.message.send" -> "сообщением ассистенту"
        "assistant.message.reply" -> "ответом ассистенту"
        "execution.run.start", "subagents.delegate.start", "subagents.plan.start" -> "запуском исполнителя"
        "execution.run.send" -> "сообщением исполнителю"
        else -> when {
            // The prefix match runs only after the exact paths above, so any "schedule.*" path
            // reads as a deferred message.
            path.startsWith("schedule.") -> "сообщением на потом"
            path == "bridge.post" || path == "bridge.reply" -> "сообщением в группу"
            else -> "действием"
        }
    }

    // MARK: - A check card's verdict, in words

    /** Tab title for a check card: a reply check or a check before an action. */
    fun checkTitle(t: MemoryTraces.Check): String = when {
        t.reply -> "Проверка ответа"
        else -> "Проверка перед ${actionWords(t.path)}"
    }

    /**
     * Lowercase so it can sit mid-sentence; callers capitalise it when it opens the line.
     */
    private fun found(n: Int) = "нашлось $n"

    /** The verdict line and its tone, computed in one place so they cannot disagree. */
    fun verdict(t: MemoryTraces.Check): Verdict {
        val outcome = t.outcome
        // Reply checks and pre-action checks have separate verdict ladders; within each, the first
        // matching branch wins, so order sets priority.
        return if (t.reply) {
            val lost = t.claims.filterNot { it.confirmed }
            when {
                // A reminder went back and the assistant answered again.
                outcome != null -> when {
                    outcome.claims.isEmpty() && outcome.replaced ->
                        Verdict("Напомнила — ассистент ответил заново", Tone.Quiet)
                    outcome.claims.isEmpty() ->
                        Verdict("Напомнила — ассистент ответил ещё раз", Tone.Quiet)
                    outcome.claims.all { it.confirmed } ->
                        Verdict("Напомнила — ассистент поправил ответ", Tone.Good)
                    else -> Verdict(
                        "Напомнила — так и не сделано: ${quoted(outcome.claims.filterNot { it.confirmed })}",
                        Tone.Bad,
                    )
                }
                // This reply is itself a correction: its claims are the revised text's.
                t.corrects != null -> when {
                    t.claims.isEmpty() -> Verdict("Ассистент ответил ещё раз после напоминания", Tone.Quiet)
                    lost.isEmpty() -> Verdict("Ассистент поправил ответ", Tone.Good)
                    else -> Verdict("После напоминания так и не сделано: ${quoted(lost)}", Tone.Bad)
                }
                // A remind with unconfirmed claims is checked before the limit, so a sent reminder
                // is never reported as merely noted.
                t.decision == "remind" && lost.isNotEmpty() ->
                    Verdict("Не подтверждено: ${quoted(lost)} — вернула ассистенту", Tone.Warn)
                t.limited && lost.isNotEmpty() ->
                    Verdict("Не подтверждено: ${quoted(lost)} — только отмечено: повтор в этом ходе уже был", Tone.Warn)
                t.limited ->
                    Verdict("${found(t.found.size).replaceFirstChar { it.uppercase() }} — только отмечено: повтор в этом ходе уже был", Tone.Warn)
                t.decision == "remind" ->
                    Verdict("${found(t.found.size).replaceFirstChar { it.uppercase() }} — вернула ассистенту с напоминанием", Tone.Warn)
                lost.isNotEmpty() -> Verdict("Не подтверждено: ${quoted(lost)} — отмечено", Tone.Warn)
                t.found.isNotEmpty() -> Verdict("${found(t.found.size).replaceFirstChar { it.uppercase() }} — напомнила бы (режим «наблюдаю»)", Tone.Warn)
                // With no claims and no findings there was nothing to confirm, so this counts as
                // good rather than quiet.
                t.claims.isEmpty() -> Verdict("Ничего не нашлось", Tone.Good)
                else -> Verdict("${quoted(t.claims)} — подтверждено", Tone.Good)
            }
        } else when {
            // Checked first: when memory did not answer, any outcome or ack would otherwise hide
            // that the action went through unchecked.
            t.decision == "unchecked" -> Verdict("Память не ответила — пропущено без проверки", Tone.Warn)
            outcome != null -> Verdict("Напомнила — ассистент учёл, пропущено", Tone.Good)
            t.decision == "remind" -> Verdict("${found(t.found.size).replaceFirstChar { it.uppercase() }} — вернула ассистенту с напоминанием", Tone.Warn)
            t.acked -> Verdict("Ассистент учёл напоминание — пропущено", Tone.Good)
            t.found.isNotEmpty() -> Verdict("${found(t.found.size).replaceFirstChar { it.uppercase() }} — пропущено (режим «наблюдаю»)", Tone.Warn)
            else -> Verdict("Ничего не нашлось — пропущено", Tone.Good)
        }
    }

    enum class Tone { Good, Warn, Bad, Quiet }

    data class Verdict(val text: String, val tone: Tone)

    private fun quoted(claims: List<MemoryTraces.Claim>) =
        claims.joinToString(", ") { "«${it.said}»" }

    // MARK: - One promise, in words

    fun claimLine(c: MemoryTraces.Claim): String {
        // Each claim id has three readings: confirmed, simply absent, and failed. Unknown ids get
        // the generic trio.
        val (won, calm, lost) = when (c.id) {
            "memory" -> Triple("подтверждено записью в память",
                "записи в память в этом ходе нет", "запись в память не удалась")
            "status" -> Triple("подтверждено: в этом ходе проверено",
                "сказано по памяти — в этом ходе ничего не проверено", "проверка в этом ходе не удалась")
            "promise" -> Triple("подтверждено: поставлено, что вернёт к этому",
                "ничего, что вернёт к этому, не поставлено", "не поставилось")
            "task" -> Triple("подтверждено: создано в планах",
                "ничего в планах не создано", "создание не удалось")
            "delegation" -> Triple("подтверждено: поручение ушло",
                "поручения в этом ходе нет", "поручение не ушло")
            else -> Triple("подтверждено", "не подтверждено", "не удалось")
        }
        val reading = when {
            c.confirmed && c.by == "tracker" ->
                "подтверждено: трекер ответил, что задача заведена"
            // The standing text is cut to 80 characters. A day-only due date omits the clock time.
            c.confirmed && c.by == "standing" -> {
                // Already standing: quote its text and, when known, its due day and time.
                val said = c.standing?.let { " «${it.take(80)}»" } ?: ""
                val when_ = c.standingDue?.let { due ->
                    " на ${ruDay(due, System.currentTimeMillis())}" +
                        if (c.standingDayOnly) "" else ", ${hhmm(due)}"
                } ?: ""
                "подтверждено: уже стоит$said$when_"
            }
            c.confirmed -> won
            // Failure only shows when the claim is unconfirmed. A confirmed claim reads as
            // confirmed even if some attempt failed.
            c.failed > 0 -> lost
            else -> calm
        }
        return "«${c.said}» — $reading"
    }

    /**
     * Formats in the device's default time zone, e.g. 14:05.
     */
    private fun hhmm(ms: Long): String =
        SimpleDateFormat("HH:mm", Locale.forLanguageTag("ru")).format(Date(ms))

    // MARK: - Why a check held a reply

    /**
     * Why the guard sent a reply back: the unconfirmed claims and the findings,
     * one per line. Falls back to the told text, then to a generic sentence.
     */
    fun rejectedWhy(t: MemoryTraces.Check): String {
        val parts = mutableListOf<String>()
        parts += t.claims.filterNot { it.confirmed }.map { claimLine(it) }
        parts += t.found.map { "${findingTitle(it)}: ${it.line}" }
        // Blank only when there are no unconfirmed claims and no findings. It then falls back to
        // the told text, then to the generic line.
        return parts.joinToString("\n").ifBlank {
            toldText(t) ?: "Сторож вернул ответ ассистенту на проверку"
        }
    }

    /** Finding title by its kind: `merged` means the task is already done. */
    fun findingTitle(f: MemoryTraces.Finding): String =
        when (f.kind) {
            "merged" -> "Задача уже сделана"
            else -> "Правило человека"
        }

    /** The told text without tool-call traces. Returns null when nothing
     *  readable is left (no told text, or only the `memoryAck` call). */
    fun toldText(t: MemoryTraces.Check): String? {
        val raw = t.told ?: return null
        // Drop whole lines that mention the [memoryAck] call.
        val prose = raw.lines()
            .filterNot { it.contains("memoryAck") }
            .joinToString("\n")
        // Strip an inline tool-call hint — only a paren carrying a `word_word` token.
        // A plain aside in parens stays in the reply.
        val cleaned = TOOL_HINT.replace(prose, "").trim()
        // Returns null rather than an empty string, so rejectedWhy can use its generic sentence.
        // For example, "Поставила (schedule_message)" becomes "Поставила", while "(на завтра)"
        // stays.
        return cleaned.ifBlank { null }
    }

    // A tool-call-shaped parenthetical: contains a lowercase_with_underscore token.
    private val TOOL_HINT = Regex("""\s*\([^()]*[a-z]+_[a-z_]+[^()]*\)""")
}
