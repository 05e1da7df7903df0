/*
 * Keeps the memory-trace display settings inside an account settings object, turns agent event
 * messages that carry a memory trace into typed Trace records (Context, Recall, Check), and builds
 * Russian display text for them. opened must run before parse: opened passes the sealed payload
 * through the caller's open function and stores the result under data.trace, and parse reads only
 * data.trace. shown then filters traces by View, and headline, searchLine, setDiffText and
 * findMeta format them. Per-row usefulness votes go through VoteKind into a sharded key-value
 * store. dailyShare groups them by local calendar day, newest first (ISO yyyy-MM-dd strings sort
 * correctly as text), and shareText and dayLabel format each day.
 */
package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.kv.KvItemKind
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.with
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.core.text.ruThousands
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Инспектор памяти: след каждого решения памяти.
 */
object MemoryTraces {
    /** Тип события следа в `content.data.type`. */
    const val EVENT = "zenmerex-memory-trace"

    /** Ключ раздела настроек, где лежит `memoryTrace`. */
    const val SETTINGS_KEY = "homeagentDevV1"

    /**
     * Defaults are tracing off and the Diff view, which is also what settingsOf returns when
     * nothing is stored.
     */
    data class Settings(val on: Boolean = false, val view: View = View.Diff)

    /**
     * wire is the string written to settings and matched by of; title and subtitle are display
     * text.
     */
    enum class View(val wire: String, val title: String, val subtitle: String) {
        Diff("diff",
            "Только новое",
            "Что память добавила к контексту: новые находки, что пришло и ушло из рабочего набора"),
        Full("full",
            "Всё поданное",
            "Каждое решение памяти и весь текст, ушедший ассистенту, с повторами и отсечённым");

        companion object {
            /**
             * A null or unrecognised stored value falls back to Diff, so an unknown wire string
             * never throws.
             */
            fun of(wire: String?): View = entries.firstOrNull { it.wire == wire } ?: Diff
        }
    }

    /**
     * The receivers may be null, so a missing account or section still yields defaults: on is true
     * only when the stored flag is exactly true. The "at" stamp written by withSettings is not
     * read back.
     */
    fun settingsOf(account: JsonObject?): Settings {
        val st = account[SETTINGS_KEY]
        val t = st["memoryTrace"]
        return Settings(
            on = t["on"].getBool() == true,
            view = View.of(t["view"].getStr()),
        )
    }

    /**
     * Replaces the whole memoryTrace object with on, the view's wire string and the timestamp now,
     * while other keys in the section are kept. If the section is absent or not an object, an
     * empty object is used instead.
     */
    fun withSettings(settings: JsonObject, s: Settings, now: Long = System.currentTimeMillis()): JsonObject {
        val st = settings[SETTINGS_KEY].getObj()
        val t = JsonObject(
            mapOf<String, JsonElement>(
                "on" to JsonPrimitive(s.on),
                "view" to JsonPrimitive(s.view.wire),
                "at" to JsonPrimitive(now),
            ),
        )
        return settings.with(SETTINGS_KEY, (st ?: JsonObject(emptyMap())).with("memoryTrace", t))
    }

    // ── след ───────────────────────────────────────────────────────────────

    /** Одно решение памяти. */
    sealed interface Trace {
        /**
         * Trace id; parse rejects a trace whose id is missing or blank.
         */
        val id: String
        /**
         * Epoch milliseconds; parse falls back to the row's createdAt when the trace has no at.
         */
        val at: Long
        /**
         * Token count of what the decision fed to the assistant; parse defaults it to 0.
         */
        val tokens: Int
    }

    /** Состав контекста ушёл ассистенту: каркас хода. */
    data class Context(
        override val id: String,
        override val at: Long,
        override val tokens: Int,
        val reason: String,
        val parts: List<Part>,
        val first: Boolean?,
        val changes: List<SetChange>?,
    ) : Trace

    /**
     * One piece of text sent in a Context. Ids such as workingSet, seed, state and reminder get
     * labels from PART and partTitle.
     */
    data class Part(val id: String, val text: String, val tokens: Int)
    /**
     * Lines added to and removed from one section of the working set. setDiffText renders them as
     * a diff.
     */
    data class SetChange(val section: String, val added: List<String>, val removed: List<String>)

    /** Поиск памяти по слову пользователя. */
    data class Recall(
        override val id: String,
        override val at: Long,
        override val tokens: Int,
        /** recalled|no-meaning|no-source|no-hits|disliked|sensitive|in-context|one-list|
         *  flat|weak|search-failed. */
        val gate: String,
        val hits: Int,
        val gap: Double?,
        val ms: Long,
        val error: String?,
        val block: String?,
        val cues: List<String>,
        val finds: List<Item>,
        val cut: List<Item>,
    ) : Trace {
        /** Находки, которых раньше не было в контексте. */
        val fresh: List<Item> get() = finds.filter { !it.repeat }
    }

    /**
     * One recall find. repeat marks a find that was already in context, and reason is the code
     * cutWords explains when the find was cut.
     */
    data class Item(
        val key: String,
        val kind: String,
        val atMs: Long,
        val source: String,
        val score: Double,
        val why: List<String>,
        val text: String,
        val repeat: Boolean = false,
        val reason: String? = null,
    )

    /** Проверка на ответ или совет. */
    data class Check(
        override val id: String,
        override val at: Long,
        /** reply|action. */
        val scope: String,
        val path: String,
        val text: String?,
        val mode: String?,
        val decision: String,
        val found: List<Finding>,
        val claims: List<Claim>,
        val told: String?,
        val reminder: String?,
        val acked: Boolean,
        val checkId: String?,
        val corrects: String?,
        val error: String?,
        val outcome: Check? = null,
        val rejected: Print? = null,
        val replaced: Boolean = false,
        val limited: Boolean = false,
    ) : Trace {
        /**
         * Checks add nothing to the context, so they always report 0 tokens.
         */
        override val tokens: Int get() = 0

        /**
         * True only for exactly "reply". parse defaults a missing scope to "action", so a missing
         * scope counts as not a reply.
         */
        val reply: Boolean get() = scope == "reply"
    }

    /**
     * parse builds this only when the rejected fingerprint is non-blank; a blank head becomes
     * null.
     */
    data class Print(val fp: String, val head: String? = null)

    /**
     * parse drops a finding that has no line, and defaults kind to "rule" and id to the empty
     * string.
     */
    data class Finding(
        val kind: String,
        val id: String,
        val line: String,
    )

    /**
     * The standing fields come from a nested standing object. Blank words become null, and dayOnly
     * is true only when it is exactly true.
     */
    data class Claim(
        val id: String,
        val said: String,
        val confirmed: Boolean,
        val failed: Int,
        val by: String? = null,
        val standing: String? = null,
        val standingDue: Long? = null,
        val standingDayOnly: Boolean = false,
    )

    /** Поиск и проверка показываются плашкой. */
    fun plate(t: Trace): Boolean = t is Recall || t is Check

    /** Отвечает ли `later` на ещё открытую `earlier`: подтверждённым напоминанием или исправлением. */
    fun answers(later: Check, earlier: Check): Boolean =
        later.acked && later.reminder != null && earlier.decision == "remind" &&
            earlier.reminder == later.reminder && earlier.outcome == null ||
            later.corrects != null && later.corrects == earlier.checkId && earlier.outcome == null

    // ── разбор ─────────────────────────────────────────────────────────────

    /** Раскрывает запечатанный след события через `open` и кладёт его в `data.trace`;
     *  прочие сообщения возвращаются как есть. */
    fun opened(body: JsonObject?, open: (String) -> JsonElement?): JsonObject? {
        // A null body stays null; the caller cannot tell this apart from a message that had
        // nothing to open.
        if (body == null) return null
        // A message without an object content or content.data is returned unchanged.
        val content = body["content"].getObj() ?: return body
        val data = content["data"].getObj() ?: return body
        // Only event messages whose data type is EVENT are touched, whatever their role.
        if (content["type"].getStr() != "event" || data["type"].getStr() != EVENT) return body
        // If sealed is missing, or open returns null or a non-object, inner is null and is still
        // passed to with under "trace".
        val sealed = data["sealed"].getStr()
        val inner = sealed?.let(open)?.getObj()
        // The nested objects are rebuilt from the inside out, so content and data keep all their
        // other keys.
        return body.with("content", content.with("data", data.with("trace", inner)))
    }

    /**
     * Returns null unless the row is an agent event of type EVENT whose trace is an object with a
     * non-blank id. Any other kind also gives null.
     */
    fun parse(row: RawMessage): Trace? {
        val b = row.body ?: return null
        val ev = b["content"]["data"]
        if (b["content"]["type"].getStr() != "event") return null
        if (ev["type"].getStr() != EVENT) return null
        if (b["role"].getStr() != "agent") return null
        val t = ev["trace"].getObj() ?: return null
        val id = t["id"].getStr()?.takeIf { it.isNotBlank() } ?: return null
        // Missing trace time falls back to when the row was created.
        val at = t["at"].getLong() ?: row.createdAt
        val tokens = t["tokens"].getLong()?.toInt() ?: 0
        return when (t["kind"].getStr()) {
            "context" -> {
                // With no set object, first and changes are both null, which setDelta reads as no
                // working-set information. A set without changes gives an empty list instead.
                val set = t["set"].getObj()
                Context(
                    id = id, at = at, tokens = tokens,
                    reason = t["reason"].getStr() ?: "launch",
                    parts = t["parts"].getArr().orEmpty().mapNotNull { p ->
                        val pid = p["id"].getStr() ?: return@mapNotNull null
                        // Parts lacking an id or text are dropped rather than failing the whole
                        // trace.
                        val txt = p["text"].getStr() ?: return@mapNotNull null
                        Part(pid, txt, p["tokens"].getLong()?.toInt() ?: 0)
                    },
                    first = set?.get("first").getBool(),
                    changes = set?.let { s ->
                        s["changes"].getArr().orEmpty().mapNotNull { c ->
                            val sec = c["section"].getStr() ?: return@mapNotNull null
                            // A change needs a section name; non-string entries in added and
                            // removed are skipped.
                            SetChange(
                                sec,
                                c["added"].getArr().orEmpty().mapNotNull { it.getStr() },
                                c["removed"].getArr().orEmpty().mapNotNull { it.getStr() },
                            )
                        }
                    },
                )
            }
            "recall" -> Recall(
                id = id, at = at, tokens = tokens,
                gate = t["gate"].getStr() ?: "recalled",
                hits = t["hits"].getLong()?.toInt() ?: 0,
                gap = t["gap"].num,
                ms = t["ms"].getLong() ?: 0,
                error = t["error"].getStr(),
                block = t["block"].getStr(),
                cues = t["cues"].getArr().orEmpty().mapNotNull { it.getStr() },
                finds = t["finds"].getArr().orEmpty().mapNotNull { f -> item(f) },
                cut = t["cut"].getArr().orEmpty().mapNotNull { f -> item(f) },
            )
            "check" -> Check(
                id = id, at = at,
                scope = t["scope"].getStr() ?: "action",
                path = t["path"].getStr() ?: "",
                text = t["text"].getStr()?.takeIf { it.isNotBlank() },
                mode = t["mode"].getStr(),
                decision = t["decision"].getStr() ?: "pass",
                found = t["found"].getArr().orEmpty().mapNotNull { f ->
                    Finding(f["kind"].getStr() ?: "rule", f["id"].getStr() ?: "",
                        f["line"].getStr() ?: return@mapNotNull null)
                },
                claims = t["claims"].getArr().orEmpty().mapNotNull { c ->
                    Claim(c["id"].getStr() ?: return@mapNotNull null, c["said"].getStr() ?: "",
                        c["confirmed"].getBool() == true, c["failed"].getLong()?.toInt() ?: 0,
                        c["by"].getStr(),
                        c["standing"]["words"].getStr()?.takeIf { it.isNotBlank() },
                        c["standing"]["due"].getLong(),
                        c["standing"]["dayOnly"].getBool() == true)
                },
                told = t["told"].getStr()?.takeIf { it.isNotBlank() },
                reminder = t["reminder"].getStr(),
                acked = t["acked"].getBool() == true,
                checkId = t["checkId"].getStr(),
                corrects = t["corrects"].getStr(),
                error = t["error"].getStr(),
                rejected = t["rejected"]["fp"].getStr()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { Print(it, t["rejected"]["head"].getStr()?.takeIf { h -> h.isNotBlank() }) },
                replaced = t["replaced"].getBool() == true,
                limited = t["limited"].getBool() == true,
            )
            else -> null
        }
    }

    /** Число из примитива JSON, иначе null. */
    private val JsonElement?.num: Double?
        get() = (this as? JsonPrimitive)?.doubleOrNull

    /**
     * A find without a key is skipped. Missing fields default to kind "exchange", score 0.0, atMs
     * 0 and empty text. num also accepts a numeric string, because doubleOrNull parses the
     * primitive's content.
     */
    private fun item(e: JsonElement): Item? {
        val key = e["key"].getStr() ?: return null
        return Item(
            key = key,
            kind = e["kind"].getStr() ?: "exchange",
            atMs = e["atMs"].getLong() ?: 0,
            source = e["source"].getStr() ?: "",
            score = e["score"].num ?: 0.0,
            why = e["why"].getArr().orEmpty().mapNotNull { it.getStr() },
            text = e["text"].getStr() ?: "",
            repeat = e["repeat"].getBool() == true,
            reason = e["reason"].getStr(),
        )
    }

    // ── показ ──────────────────────────────────────────────────────────────

    /**
     * Нужна ли строка при показе: в «Всё поданном» — всегда, в «Только новое» — когда в ней
     * есть новое.
     */
    fun shown(t: Trace, view: View): Boolean {
        // In Diff, a Context shows when it is the first set, changes the set, or carries any part
        // other than workingSet. A Recall shows when it has fresh finds or cues. Checks always
        // show.
        if (view == View.Full) return true
        return when (t) {
            is Context -> t.first == true || t.changes.orEmpty().isNotEmpty() ||
                t.parts.any { it.id != "workingSet" }
            is Recall -> t.fresh.isNotEmpty() || t.cues.isNotEmpty()
            is Check -> true
        }
    }

    /** «≈778 токенов»: приблизительно. */
    fun tokensText(n: Int): String =
        "≈${n.ruThousands()} ${n.ruPlural("токен", "токена", "токенов")}"

    /**
     * Reasons not listed here are shown raw in the headline.
     */
    private val REASON = mapOf(
        "launch" to "При запуске", "resume" to "С первым ходом",
        "compact" to "После сжатия", "check" to "Проверка ответа",
    )
    /**
     * A part id not listed here becomes an empty label in the headline list.
     */
    private val PART = mapOf(
        "workingSet" to "рабочий набор", "seed" to "затравка",
        "state" to "STATE", "reminder" to "напоминание",
    )
    /**
     * why tags not listed here are shown raw in findMeta.
     */
    private val WHY = mapOf(
        "words" to "слова", "meaning" to "смысл",
        "exact" to "точные строки", "time" to "время",
    )

    /** Почему память ничего не добавила — словами, а не кодом исхода. */
    fun gateWords(gate: String): String = when (gate) {
        "no-meaning" -> "поиск по смыслу на этом компьютере ещё не готов"
        "no-source" -> "у найденного нет адреса слов, на которых оно стоит"
        "flat" -> "лучшая находка не выделяется среди других"
        "weak" -> "ничего близкого по смыслу"
        "search-failed" -> "поиск не ответил"
        "disliked" -> "найденное отмечено 👎 как бесполезное"
        "sensitive" -> "найденное — о здоровье, деньгах, отношениях или местонахождении, " +
            "а разговор не об этом"
        "one-list" -> "лучшую находку нашёл только один способ поиска"
        "in-context" -> "найденное уже есть в контексте"
        "no-hits" -> "ничего не нашлось"
        else -> gate
    }

    /** Почему именно эта находка не попала в блок. */
    fun cutWords(item: Item, gate: String): String = when (item.reason) {
        "disliked" -> "отмечена 👎 как бесполезная"
        "sensitive" -> "о здоровье, деньгах, отношениях или местонахождении, а разговор не об этом"
        "share" -> "оценка ниже порога"
        "budget" -> "не поместилась в блок"
        "no-source" -> "нет адреса слов, на которых она стоит"
        "max" -> "находок уже достаточно"
        "gate" -> gateWords(gate)
        "in-context" -> "уже есть в контексте"
        "one-list" -> "её нашёл только один способ поиска"
        else -> item.reason ?: ""
    }

    /** Дробь с запятой, без локали. */
    fun decimal(x: Double, places: Int = 2): String {
        // p is 10 to the power places, so places 2 gives p = 100.
        var p = 1L; repeat(places) { p *= 10 }
        // rint rounds halves to even: 0.125 with places 2 scales to 12.5, rounds to 12 and prints
        // "0,12". 3.14159 gives 314 and prints "3,14".
        val scaled = Math.rint(x * p).toLong()
        val whole = scaled / p
        val frac = (scaled % p).toString().padStart(places, '0')
        // With places 0 only the whole part is printed, without a comma.
        return if (places == 0) "$whole" else "$whole,$frac"
    }

    /**
     * Joins the non-blank source, the score to two places, the WHY labels joined by " + " and a
     * repeat note, separated by " · ". Example: source "chat", score 0.876 and why [words,
     * meaning] give "chat · оценка 0,88 · нашли слова + смысл".
     */
    fun findMeta(item: Item): String {
        val why = item.why.joinToString(" + ") { WHY[it] ?: it }.takeIf { it.isNotBlank() }
        return listOfNotNull(
            item.source.takeIf { it.isNotBlank() },
            "оценка ${decimal(item.score)}",
            why?.let { "нашли $it" },
            if (item.repeat) "уже было в контексте" else null,
        ).joinToString(" · ")
    }

    /**
     * Unknown part ids are used as their own title.
     */
    fun partTitle(id: String): String = when (id) {
        "workingSet" -> "Рабочий набор"
        "seed" -> "Затравка: STATE и последние реплики"
        "state" -> "STATE после сжатия"
        "reminder" -> "Напоминание по правилам"
        else -> id
    }

    /** Дельта рабочего набора: «+n −m». */
    fun setDelta(t: Context): String? {
        // Null when the trace has no set information; a first set is reported as "впервые" before
        // any counting.
        val changes = t.changes ?: return null
        if (t.first == true) return "впервые"
        // Counts are summed across all sections: 3 added and 1 removed give "+3 −1", and only 2
        // removed gives "−2". The minus is a typographic sign, not a hyphen.
        val add = changes.sumOf { it.added.size }
        val rem = changes.sumOf { it.removed.size }
        if (add + rem == 0) return "без изменений"
        return listOfNotNull(
            "+$add".takeIf { add > 0 },
            "−$rem".takeIf { rem > 0 },
        ).joinToString(" ")
    }

    /** Итог в заголовке свёрнутой строки. */
    fun headline(t: Trace, view: View): String = when (t) {
        is Recall -> if (t.block == null) {
            "Ничего не добавлено: ${gateWords(t.gate)}"
        } else {
            // again counts finds already in context. fresh counts all finds in Full but only new
            // ones in Diff.
            val again = t.finds.count { it.repeat }
            val fresh = if (view == View.Full) t.finds.size else t.finds.size - again
            // Example with 5 finds, 2 of them repeats: Diff gives "3 находки, ещё 2 уже были", and
            // Full gives "5 находок, из них 2 уже были".
            val parts = buildList {
                // The find count is left out only when it is zero and cues exist, so the line is
                // never empty.
                if (fresh > 0 || t.cues.isEmpty())
                    add("$fresh ${fresh.ruPlural("находка", "находки", "находок")}")
                if (again > 0) add(
                    if (view == View.Full) "из них $again уже ${again.ruPlural("была", "были", "были")}"
                    else "ещё $again уже ${again.ruPlural("была", "были", "были")}"
                )
                // Cues are counted separately as lines about rules and tasks.
                if (t.cues.isNotEmpty()) add(
                    "${t.cues.size} ${t.cues.size.ruPlural("строка", "строки", "строк")} о правилах и делах"
                )
            }
            "Вспомнилось: ${parts.joinToString(", ")} · ${tokensText(t.tokens)}"
        }
        is Context -> {
            // Each part gets its PART label, and only the workingSet entry gets the setDelta
            // suffix. Example: "При запуске: рабочий набор +3 −1, затравка · ≈778 токенов".
            val parts = t.parts.map { p ->
                // дельта набора дописывается к его пункту
                (PART[p.id] ?: "") + if (p.id == "workingSet") setDelta(t)?.let { " $it" } ?: "" else ""
            }
            "${REASON[t.reason] ?: t.reason}: ${parts.joinToString(", ")} · ${tokensText(t.tokens)}"
        }
        is Check -> "${MemoryPlates.checkTitle(t)}: ${MemoryPlates.verdict(t).text}"
    }

    /**
     * Gap uses one decimal place and the error appears only when present. Example: 4 hits, gap
     * 1.25 and 120 ms give "Поиск: 4 находки · разрыв 1,2 · 120 мс", because 12.5 rounds to even.
     */
    fun searchLine(t: Recall): String = listOfNotNull(
        "Поиск: ${t.hits} ${t.hits.ruPlural("находка", "находки", "находок")}",
        t.gap?.let { "разрыв ${decimal(it, 1)}" },
        "${t.ms} мс",
        t.error?.let { "ошибка $it" },
    ).joinToString(" · ")

    /**
     * Null when changes are null or empty. Each section becomes an "@@ section" header followed by
     * added then removed lines, joined by newlines.
     */
    fun setDiffText(t: Context): String? {
        val changes = t.changes
        if (changes.isNullOrEmpty()) return null
        // An entry that already begins with "- " loses that prefix, so "- item" shows as "+ item"
        // rather than "+ - item".
        return changes.joinToString("\n") { c ->
            (listOf("@@ ${c.section}") +
                c.added.map { "+ ${it.removePrefix("- ")}" } +
                c.removed.map { "- ${it.removePrefix("- ")}" }).joinToString("\n")
        }
    }

    // ── отметки полезности: тип KvItemKind ─────────────────────────────────

    /** Отметка полезности одной строки следа: `useful` — 👍 или 👎. */
    data class Vote(
        val traceId: String,
        val index: Int,
        val key: String,
        val useful: Boolean,
        val at: Long,
        val updatedAt: Long,
    ) {
        /**
         * One vote per trace row, so re-voting the same row replaces the earlier vote. Example:
         * trace "abc", index 3 gives "abc.3".
         */
        val id: String get() = voteId(traceId, index)
    }

    /** Отметки за день: сколько полезных из всех отмеченных. */
    data class Day(val day: String, val useful: Int, val marked: Int) {
        /**
         * Percentage rounded half up by integer arithmetic: 2 useful of 3 marked gives (200 + 1) /
         * 3 = 67. Zero marked gives 0 instead of dividing by zero.
         */
        val share: Int get() = if (marked == 0) 0 else (useful * 100 + marked / 2) / marked
    }

    /**
     * The dot separates the trace id from the row index.
     */
    fun voteId(traceId: String, index: Int): String = "$traceId.$index"

    /**
     * Plugs Vote into the KvItemKind store: the key prefix, shard list, JSON mapping, update stamp
     * and conflict merge.
     */
    object VoteKind : KvItemKind<Vote> {
        /**
         * Stored keys start with this prefix.
         */
        const val PREFIX = "@zenmerex/memory-vote/v1/"
        override val prefix = PREFIX
        // Шестнадцать шардов: префикс и шестнадцатеричная цифра.
        override val shards = "0123456789abcdef".map { "$PREFIX$it" }
        /**
         * The store key comes from voteId, so it is stable for a given trace row.
         */
        override fun id(item: Vote) = item.id
        /**
         * trace, index and useful are required, and null is returned without any of them. key
         * defaults to empty and both timestamps default to 0.
         */
        override fun read(json: JsonElement?): Vote? {
            val traceId = json["trace"].getStr() ?: return null
            val index = json["index"].getLong()?.toInt() ?: return null
            return Vote(
                traceId = traceId, index = index,
                key = json["key"].getStr().orEmpty(),
                useful = json["useful"].getBool() ?: return null,
                at = json["at"].getLong() ?: 0L,
                updatedAt = json["updatedAt"].getLong() ?: 0L,
            )
        }
        /**
         * Field names mirror read exactly, so a written vote reads back equal.
         */
        override fun write(item: Vote) = JsonObject(
            mapOf(
                "trace" to JsonPrimitive(item.traceId),
                "index" to JsonPrimitive(item.index),
                "key" to JsonPrimitive(item.key),
                "useful" to JsonPrimitive(item.useful),
                "at" to JsonPrimitive(item.at),
                "updatedAt" to JsonPrimitive(item.updatedAt),
            ),
        )
        /**
         * The store compares this value when deciding which copy is newer.
         */
        override fun updatedAt(item: Vote) = item.updatedAt
        /**
         * Only updatedAt changes; at keeps the first vote time, which dailyShare groups by.
         */
        override fun stamped(item: Vote, at: Long) = item.copy(updatedAt = at)
        /**
         * The later updatedAt wins; a tie keeps mine, and base is not consulted.
         */
        override fun merge(base: Vote?, mine: Vote, theirs: Vote) =
            if (theirs.updatedAt > mine.updatedAt) theirs else mine
    }

    /**
     * Доля полезных отметок по дням, новые сверху.
     */
    fun dailyShare(votes: Collection<Vote>, zone: ZoneId = ZoneId.systemDefault()): List<Day> =
        votes.groupBy { Instant.ofEpochMilli(it.at).atZone(zone).toLocalDate().toString() }
            .map { (day, vs) -> Day(day, vs.count { it.useful }, vs.size) }
            .sortedByDescending { it.day }

    /**
     * The verb form follows the useful count. Example: 2 of 3 gives "2 из 3 полезны — 67 %".
     */
    fun shareText(d: Day): String =
        "${d.useful} из ${d.marked} ${d.useful.ruPlural("полезна", "полезны", "полезны")} — ${d.share} %"

    /**
     * Reorders an ISO yyyy-MM-dd day into dd.MM.yyyy. Any string that does not split into three
     * parts on '-' is returned unchanged.
     */
    fun dayLabel(day: String): String =
        day.split('-').takeIf { it.size == 3 }?.let { "${it[2]}.${it[1]}.${it[0]}" } ?: day
}
