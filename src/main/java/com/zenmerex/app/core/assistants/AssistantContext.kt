package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getObj
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Per-assistant context settings: refresh and compaction thresholds, how they
 * are stored in the settings object, and the texts shown for them.
 */
object AssistantContext {

    /** Settings field holding the per-assistant entries. */
    const val FIELD = "context"

    /** Oldest runner build that handles these settings. */
    const val MIN_RUNNER_BUILD: Int = 25

    // Accepted ranges of the settings.
    const val REFRESH_MIN: Long = 100_000
    const val REFRESH_MAX: Long = 1_000_000
    const val WINDOW_MIN: Long = 100_000
    const val PCT_MIN: Int = 1
    const val PCT_MAX: Int = 100
    const val WINDOW_MAX: Long = 1_000_000

    /** Reserve below the usable window at which Claude's compaction is capped. */
    private const val COMPACT_BUFFER = 13_000L

    /** Reserve for the answer, in tokens. */
    private const val ANSWER_RESERVE = 20_000L

    /** Margin that, with the answer reserve, sets the window ceiling. */
    private const val BLOCK_MARGIN = 3_000L

    /**
     * A null field means "not set, use the default" and is never written to the settings.
     */
    data class Entry(
        val refreshEnabled: Boolean? = null,
        val refreshTokens: Long? = null,
        val compactEnabled: Boolean? = null,
        val compactPct: Int? = null,
        val compactWindow: Long? = null,
    )

    // ---- Strict format ----
    // A quoted value such as {"refresh":{"tokens":"150000"}} is not read as a
    // number or a boolean.
    private fun JsonElement?.strictLong(): Long? =
        (this as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
    private fun JsonElement?.strictBool(): Boolean? =
        (this as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

    /** Null when the value is missing or out of range. */
    private fun inRange(n: Long?, min: Long, max: Long): Long? = n?.takeIf { it in min..max }

    fun entryOf(settings: JsonObject?, key: String): Entry {
        val e = settings["homeagentAssistantsV1"][FIELD][key].getObj() ?: return Entry()
        val refresh = e["refresh"]
        val compact = e["compact"]
        // Quoted or out-of-range values come back null, the same as absent ones.
        return Entry(
            refreshEnabled = refresh["enabled"].strictBool(),
            refreshTokens = inRange(refresh["tokens"].strictLong(), REFRESH_MIN, REFRESH_MAX),
            compactEnabled = compact["enabled"].strictBool(),
            compactPct = inRange(compact["pct"].strictLong(), PCT_MIN.toLong(), PCT_MAX.toLong())?.toInt(),
            compactWindow = inRange(compact["window"].strictLong(), WINDOW_MIN, WINDOW_MAX),
        )
    }

    /** Empty fields are EXCLUDED from the object — "absent = default", not default:false. */
    fun withEntry(settings: JsonObject, key: String, entry: Entry): JsonObject {
        val root = settings["homeagentAssistantsV1"] as? JsonObject ?: JsonObject(emptyMap())
        val a = root.toMutableMap()
        val ctx = (a[FIELD] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
        val refresh = buildMap {
            entry.refreshEnabled?.let { put("enabled", JsonPrimitive(it)) }
            entry.refreshTokens?.let { put("tokens", JsonPrimitive(it)) }
        }
        val compact = buildMap {
            entry.compactEnabled?.let { put("enabled", JsonPrimitive(it)) }
            entry.compactPct?.let { put("pct", JsonPrimitive(it)) }
            entry.compactWindow?.let { put("window", JsonPrimitive(it)) }
        }
        // An entry with no fields removes the key instead of storing an empty object.
        if (refresh.isEmpty() && compact.isEmpty()) ctx.remove(key)
        else ctx[key] = JsonObject(buildMap {
            if (refresh.isNotEmpty()) put("refresh", JsonObject(refresh))
            if (compact.isNotEmpty()) put("compact", JsonObject(compact))
        })
        // The version marker is written on every save.
        a["v"] = JsonPrimitive(1)
        // The context field is dropped once no entries remain.
        if (ctx.isEmpty()) a.remove(FIELD) else a[FIELD] = JsonObject(ctx)
        // Only zenmerexAssistantsV1 is replaced, and all other top-level settings are carried
        // over.
        return JsonObject(settings.toMutableMap().apply { put("homeagentAssistantsV1", JsonObject(a)) })
    }

    /** Text before conversion: "" = field is empty, parsed in settings units (k tokens). */
    data class Draft(
        val refreshOn: Boolean,
        val refreshK: String,      // refresh.tokens, k tokens
        val compactOn: Boolean,
        val pct: String,           // compact.pct
        val windowK: String,       // compact.window, k tokens
    )

    /** Editable text of an entry; a switch is on unless explicitly false. */
    fun draftOf(entry: Entry): Draft = Draft(
        refreshOn = entry.refreshEnabled != false,
        refreshK = entry.refreshTokens?.let { (it / 1000).toString() } ?: "",
        compactOn = entry.compactEnabled != false,
        pct = entry.compactPct?.toString() ?: "",
        windowK = entry.compactWindow?.let { (it / 1000).toString() } ?: "",
    )

    enum class Field { RefreshTokens, CompactPct, CompactWindow }

    /** Pure digits, at most nine, no sign, no separators. */
    private fun number(text: String): Long? {
        // Surrounding whitespace is ignored. Signs, separators and decimals are rejected.
        val t = text.trim()
        // Nine digits at most keeps toLong() from overflowing, and keeps the later times(1000)
        // inside Long.
        return if (t.isEmpty() || t.length > 9 || !t.all(Char::isDigit)) null else t.toLong()
    }

    sealed interface Parsed {
        data class Ok(val entry: Entry) : Parsed
        data class Bad(val errors: Map<Field, String>) : Parsed
    }

    /** Validates the draft; every field out of range gets its own error text. */
    fun parse(d: Draft): Parsed {
        // Errors keep insertion order: refresh, then window, then percentage.
        val errors = linkedMapOf<Field, String>()
        fun thousands(field: Field, text: String, on: Boolean, min: Long, max: Long): Long? {
            // A field whose switch is off, or whose text is blank, yields null with no error. It
            // then reads as absent.
            if (!on || text.isBlank()) return null
            // The text is in thousands, so "150" becomes 150_000 before the range check in tokens.
            val v = number(text)?.times(1000)?.takeIf { it in min..max }
            if (v == null) errors[field] = "от ${min / 1000} до ${max / 1000} тыс."
            return v
        }
        val refresh = thousands(Field.RefreshTokens, d.refreshK, d.refreshOn, REFRESH_MIN, REFRESH_MAX)
        val window = thousands(Field.CompactWindow, d.windowK, d.compactOn, WINDOW_MIN, WINDOW_MAX)
        val pct = if (!d.compactOn || d.pct.isBlank()) null
        else number(d.pct)?.takeIf { it in PCT_MIN..PCT_MAX }?.toInt()
            ?: run { errors[Field.CompactPct] = "от $PCT_MIN до $PCT_MAX %"; null }
        // The switch states are kept even when the numbers are null, so turning a switch off is
        // saved as enabled=false.
        return if (errors.isNotEmpty()) Parsed.Bad(errors)
        else Parsed.Ok(Entry(d.refreshOn, refresh, d.compactOn, pct, window))
    }

    /**
     * With only refresh on: the refresh threshold paired with the window
     * ceiling (see [ceiling]) when the threshold is not below it; null
     * otherwise.
     */
    fun unreachableRefresh(d: Draft, modelWindow: Long?): Pair<Long, Long>? {
        // Applies only when refresh is on and compaction is off. A draft that fails to parse gives
        // no warning.
        if (d.compactOn || !d.refreshOn) return null
        val refresh = (parse(d) as? Parsed.Ok)?.entry?.refreshTokens ?: return null
        // The argument is never null here, so the `!!` cannot fail. With no model window the
        // 1_000_000 maximum gives a ceiling of 1_000_000 - 20_000 - 3_000 = 977_000.
        val ceiling = ceiling(modelWindow ?: WINDOW_MAX)!!
        return if (refresh >= ceiling) refresh to ceiling else null
    }

    /** Warning text for [unreachableRefresh], naming both numbers. */
    fun unreachableRefreshWarning(threshold: Long, ceiling: Long): String =
        "Порог обновления (${tokensText(threshold)}) не ниже потолка окна " +
            "(${tokensText(ceiling)}): до него разговор не дойдёт, чат встанет " +
            "раньше с ошибкой «Prompt is too long». Поставьте порог ниже или " +
            "включите сжатие Claude."

    /** Placeholder showing the assistant machine's own threshold when known. */
    fun refreshPlaceholder(machineTokens: Long?): String =
        if (machineTokens != null && machineTokens > 0) "как на компьютере — ${tokensText(machineTokens)}"
        else "как на компьютере"

    fun refreshHelp(machineTokens: Long?): String =
        "от ${REFRESH_MIN / 1000} до ${REFRESH_MAX / 1000}. Пусто — как на компьютере ассистента" +
            (if (machineTokens != null && machineTokens > 0) " (${tokensText(machineTokens)})" else "") + "."

    /**
     * With both switches on: which trigger fires first. The refresh threshold
     * is taken from the draft, falling back to the machine's one.
     */
    fun firstTrigger(d: Draft, modelWindow: Long?, machineTokens: Long?): String? {
        if (!d.refreshOn || !d.compactOn) return null
        val e = (parse(d) as? Parsed.Ok)?.entry ?: return null
        // The machine threshold fills in a blank draft value. A zero or negative threshold counts
        // as unknown.
        val refresh = (e.refreshTokens ?: machineTokens)?.takeIf { it > 0 } ?: return null
        val claude = claudeTrigger(e.compactWindow, e.compactPct, modelWindow) ?: return null
        // On a tie, refresh is reported as firing first.
        return if (refresh <= claude)
            "Первым сработает обновление ZenmeRex, на ${tokensText(refresh)}"
        else
            "Первым сработает сжатие Claude, на ${tokensText(claude)}"
    }

    /**
     * Token count at which Claude's compaction fires: pct of the window minus
     * the answer reserve, capped at the window minus the answer reserve and
     * COMPACT_BUFFER. The window is the configured one, at most the model's.
     */
    fun claudeTrigger(window: Long?, pct: Int?, modelWindow: Long?): Long? {
        // The smaller of the two windows is used when both are known, and whichever one is known
        // otherwise. With neither there is no trigger.
        val w = if (window != null && modelWindow != null) minOf(window, modelWindow)
        else window ?: modelWindow ?: return null
        val maxPrompt = w - ANSWER_RESERVE
        val limit = w - ANSWER_RESERVE - COMPACT_BUFFER
        // For example, window 200_000 and pct 80 give maxPrompt 180_000 and 180_000 * 80 / 100 =
        // 144_000, below the limit of 167_000, so 144_000 is returned. Without a pct the limit
        // itself is returned.
        return if (pct != null) minOf(maxPrompt * pct / 100, limit) else limit
    }

    /** Window ceiling: the model window minus the answer reserve and the margin. */
    fun ceiling(modelWindow: Long?): Long? =
        modelWindow?.let { it - ANSWER_RESERVE - BLOCK_MARGIN }

    /** "500 тыс.", "1 млн" — whole millions, otherwise rounded thousands. */
    fun tokensText(n: Long): String = when {
        n >= 1_000_000 && n % 1_000_000 == 0L -> "${n / 1_000_000} млн"
        // Rounds half up, so 1_499 gives "1 тыс." and 1_500 gives "2 тыс.". A value like 1_500_000
        // is not a whole million, so it shows as "1500 тыс.".
        n >= 1_000 -> "${(n + 500) / 1000} тыс."
        else -> n.toString()
    }

    /** % of the model window, rounded and capped at 100. */
    private fun percentOf(tokens: Long, window: Long): Long =
        ((tokens * 100 + window / 2) / window).coerceAtMost(100)

    /** Tokens and percentage of a known window; tokens are capped at the window. */
    fun rowText(tokens: Long, modelWindow: Long?): String =
        if (modelWindow != null && modelWindow > 0)
            "${tokensText(minOf(tokens, modelWindow))} · ${percentOf(tokens, modelWindow)}\u00A0%"
        else tokensText(tokens)

    /**
     * Note shown when the applied refresh threshold is lower than the
     * configured one, with the native compaction point when known.
     */
    fun appliedRefreshText(limit: ContextRefresh.Limit?): String? {
        val l = limit ?: return null
        // The note appears only when the applied threshold is positive and strictly below the
        // configured one.
        if (l.effective <= 0 || l.effective >= l.configured) return null
        val native = l.nativeAt?.let { ": нейросеть сама сжимает разговор около ${tokensText(it)}" }.orEmpty()
        return "Сработает раньше — около ${tokensText(l.effective)}$native"
    }

    /** Memory line: tokens plus percentage; "unknown" until the value arrives. */
    fun sizeText(tokens: Long?, modelWindow: Long?): String {
        if (tokens == null) return "Пока неизвестен"
        return if (modelWindow != null && modelWindow > 0)
            "${tokensText(minOf(tokens, modelWindow))} (${percentOf(tokens, modelWindow)}\u00A0%)"
        else tokensText(tokens)
    }

    /** Warning text about running without compaction. */
    fun noCompactionWarning(modelWindow: Long?): String {
        val ceiling = ceiling(modelWindow)
        val ceilingText = ceiling?.let { "около ${tokensText(it)} токенов" }
            ?: "977 тыс. токенов у моделей с окном в миллион"
        return "Без сжатия разговор растёт до потолка окна ($ceilingText). " +
            "Там чат встанет: на каждое сообщение придёт ошибка «Prompt is too " +
            "long». Выйти можно, написав ассистенту /compact: ручное сжатие " +
            "работает и при выключенном автосжатии."
    }

    /** One-line summary of an entry; an empty entry is "as usual". */
    fun summary(e: Entry): String = when {
        // Data class equality: every field is null.
        e == Entry() -> "Как обычно"
        // This check comes before the single-switch cases, so an entry with both switches off is
        // never reported as one of them.
        noCompaction(e) -> "Без сжатия"
        e.refreshEnabled == true && e.refreshTokens != null && e.compactEnabled == false ->
            "Обновляет сама: от ${tokensText(e.refreshTokens)}"
        e.refreshEnabled == false && e.compactEnabled == true && e.compactPct != null ->
            "Сжимает Claude: от ${e.compactPct} %"
        else -> "Свои настройки"
    }

    /** Both switches off. */
    fun noCompaction(d: Draft): Boolean = !d.refreshOn && !d.compactOn
    /**
     * Only explicit false counts. A null switch is not "off", which matches draftOf treating null
     * as on.
     */
    fun noCompaction(e: Entry): Boolean = e.refreshEnabled == false && e.compactEnabled == false

    /** The runner build number from the "-ha.NN" tail; null when there is none. */
    fun runnerBuildNumber(build: String?): Int? =
        build?.let { Regex("""-ha\.(\d+)""").find(it)?.groupValues?.get(1)?.toIntOrNull() }

    /** True when the runner build is older than [MIN_RUNNER_BUILD]. */
    fun runnerTooOld(build: String?): Boolean =
        runnerBuildNumber(build)?.let { it < MIN_RUNNER_BUILD } == true
}
