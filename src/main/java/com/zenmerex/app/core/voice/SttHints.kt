package com.zenmerex.app.core.voice

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonObject

object SttHints {
    /**
     * Counts the prefix, the separators and the final period.
     */
    const val MAX_CHARS = 520
    const val OFFER_MAX = 3

    data class Names(val assistants: List<String> = emptyList(), val people: List<String> = emptyList())

    // Splits the user's vocabulary setting into distinct, trimmed, non-empty terms.
    fun terms(list: String): List<String> =
        list.split(',', ';', '\n').map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    fun knownNames(
        sessions: Collection<SessionInfo>,
        settings: JsonObject?,
        myId: String?,
        names: Map<String, String>,
    ): Names {
        val assistants = Assistants.list(sessions, settings).map { it.name }
        val people = mutableListOf<String>()
        // Chats that are not archived, most recently active first.
        sessions.filter { People.isChat(it) && it.archivedAt == null }
            .sortedWith(compareByDescending<SessionInfo> { it.lastActivityAt }.thenBy { it.id })
            .forEach { session ->
                // A group is named by its summary text.
                if (People.isGroup(session)) {
                    session.metadata.get("summary").get("text").getStr()?.let(people::add)
                }
                // The other members, by their known name or else their own one.
                if (myId != null) {
                    // Without the user's id no member can be excluded, so members are skipped
                    // entirely.
                    for (member in People.members(session.metadata)) {
                        if (member.id == myId) continue
                        // The known name wins over the member's own; blank counts as missing.
                        val name = names[member.id]?.takeIf { it.isNotBlank() }
                            ?: member.name.takeIf { it.isNotBlank() }
                        if (name != null) people += name
                    }
                }
            }
        // Then every known name except the user's own.
        people.addAll(names.filterKeys { it != myId }.values)
        // Placeholder names never become hints.
        val personal = setOf("Удалённый аккаунт", "Собеседник", "Группа")
        return Names(
            assistants.filter { it !in personal },
            people.filter { it !in personal },
        )
    }

    // Collapses separators and whitespace and trims a trailing period; null when
    // the term ends up empty, too long or without any letter.
    private fun clean(term: String, name: Boolean = false): String? {
        val body = term.replace(Regex("[,;\\s]+"), " ").trim().trimEnd('.')
        if (body.isEmpty() || body.length > TERM_MAX || body.none { it.isLetter() }) return null
        // A name that looks like a bare login is left out.
        if (name && LOGIN.matches(body)) return null
        return body
    }

    // The terms that fit into the prompt: assistants first, then the user's own
    // terms, then people; each term only once regardless of case.
    fun pick(own: List<String>, names: Names): List<String> {
        val picked = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        // "Термины: " is 9 characters plus 1 for the period; each later term adds 2 for ", ". For
        // "Alice" and "Bob": 10 + 5 = 15, then 15 + 3 + 2 = 20, the length of "Термины: Alice,
        // Bob.".
        var length = 10         // "Термины: " plus its final period
        (names.assistants.map { it to true } + own.map { it to false } + names.people.map { it to true })
            .forEach { (term, isName) ->
                val body = clean(term, name = isName) ?: return@forEach
                // Marked as seen before the fit check; the same term again would not fit either.
                if (!seen.add(body.lowercase())) return@forEach
                val grown = length + body.length + (if (picked.isEmpty()) 0 else 2)
                // A term that does not fit is skipped, but a shorter one later in the order may
                // still fit.
                if (grown <= MAX_CHARS) {
                    picked += body
                    length = grown
                }
            }
        return picked
    }

    data class Auto(val shown: List<String>, val left: Int)

    // Known names that are not among the user's own terms: those the prompt
    // carries, and how many others did not fit.
    fun auto(own: List<String>, names: Names): Auto {
        val sent = pick(own, names).map { it.lowercase() }.toHashSet()
        /**
         * Cleaned without the login rule, so a login-like term the user typed still counts as
         * their own.
         */
        val pool = own.mapNotNull { clean(it) }.map { it.lowercase() }.toHashSet()
        // One name spelled alike in several places counts once.
        val candidates = (names.assistants + names.people).mapNotNull { clean(it, name = true) }
            .distinctBy { it.lowercase() }
        val novel = candidates.filter { it.lowercase() !in pool }
        val shown = novel.filter { it.lowercase() in sent }
        /**
         * Every novel name is either shown or counted in left.
         */
        return Auto(shown, novel.size - shown.size)
    }

    // The prompt text for the recogniser, or null when there are no terms.
    fun prompt(own: List<String>, names: Names): String? =
        pick(own, names).takeIf { it.isNotEmpty() }
            ?.joinToString(", ", prefix = PREFIX, postfix = ".")

    // Known names from the client's current state.
    fun knownNames(client: HappierClient): Names = knownNames(
        sessions = client.sessions.value.values,
        settings = client.accountSettings.value,
        myId = client.me.value?.id,
        names = client.names.value,
    )

    fun prompt(client: HappierClient, prefs: AppPrefs): String? = prompt(
        terms(prefs.sttVocabulary),
        knownNames(client),
    )

    // ── Self-learning ─────────────────────────────────────────────────────────
    //
    // Compares what was recognised with what was finally sent and offers the
    // words the user put in place of misrecognised ones as vocabulary terms.

    // Splits into words; a hyphen or an apostrophe stays inside a word when a
    // letter or digit follows it.
    internal fun words(s: String): List<String> {
        val out = mutableListOf<String>()
        val word = StringBuilder()
        fun flush() { if (word.isNotEmpty()) { out.add(word.toString()); word.clear() } }
        for (i in s.indices) {
            val c = s[i]
            // "it's" and "rock-n-roll" stay one word; a leading or trailing hyphen is dropped.
            if (c.isLetterOrDigit() || (c in "-'’" && word.isNotEmpty() && s.getOrNull(i + 1)?.isLetterOrDigit() == true)) word.append(c)
            else flush()
        }
        flush()
        return out
    }

    // Replacement terms found between the recognised and the sent text, at most OFFER_MAX.
    fun corrections(recognised: String, sent: String, known: Collection<String>): List<String> {
        data class Candidate(val score: Double, val oi: IntRange, val ni: IntRange, val text: String)

        val old = words(recognised)
        val new = words(sent)
        // Nothing to compare when either side has no words.
        if (old.isEmpty() || new.isEmpty()) return emptyList()
        // Too long to compare.
        if (old.size > WORDS_MAX || new.size > WORDS_MAX) return emptyList()

        val taken = known.map { it.plain() }.toHashSet()
        val picks = mutableListOf<String>()

        for ((before, after) in changedRuns(old, new)) {
            // A long changed run is a rewrite, not a misrecognition.
            if (before.size > RUN_MAX || after.size > RUN_MAX) continue

            // Every pairing of one or two words on each side that sounds alike.
            val candidates = mutableListOf<Candidate>()
            // Spans of one or two words; a span past the end is skipped.
            for (afterStart in after.indices) for (afterLen in 1..2) {
                val afterEnd = afterStart + afterLen
                if (afterEnd > after.size) continue
                val text = after.subList(afterStart, afterEnd).joinToString(" ")
                for (beforeStart in before.indices) for (beforeLen in 1..2) {
                    val beforeEnd = beforeStart + beforeLen
                    if (beforeEnd > before.size) continue
                    val heard = before.subList(beforeStart, beforeEnd).joinToString(" ")
                    val score = worth(heard, text) ?: continue
                    candidates.add(Candidate(score, beforeStart until beforeEnd, afterStart until afterEnd, text))
                }
            }

            // Best score first, wider replacements first on ties; no word on
            // either side is used by two candidates.
            val oiTaken = HashSet<Int>()
            val niTaken = HashSet<Int>()
            for (candidate in candidates.sortedWith(
                compareBy<Candidate> { it.score }.thenByDescending { it.ni.count() }
            )) {
                if (candidate.oi.any { it in oiTaken }) continue
                if (candidate.ni.any { it in niTaken }) continue
                oiTaken += candidate.oi
                niTaken += candidate.ni
                // The pairing claims its words before the known-term and duplicate checks, so a
                // pairing that yields an already known term still blocks every overlapping pairing
                // in this run.
                if (candidate.text.plain() in taken) continue
                // Each term only once.
                if (picks.any { it.plain() == candidate.text.plain() }) continue
                picks.add(candidate.text)
            }
        }
        // The cap applies after all runs, so terms from earlier runs win.
        return picks.take(OFFER_MAX)
    }

    // Aligns both word lists by their longest common subsequence and returns each
    // run of removed words paired with the words added in its place.
    internal fun changedRuns(a: List<String>, b: List<String>): List<Pair<List<String>, List<String>>> {
        val aa = a.map { it.plain() }
        val bb = b.map { it.plain() }
        val dp = Array(aa.size + 1) { IntArray(bb.size + 1) }
        for (i in aa.indices.reversed()) {
            for (j in bb.indices.reversed()) {
                // dp[i][j] is the length of the longest common subsequence of aa from i and bb
                // from j; row and column at the ends stay 0.
                dp[i][j] = if (aa[i] == bb[j]) dp[i + 1][j + 1] + 1 else maxOf(dp[i + 1][j], dp[i][j + 1])
            }
        }

        val runs = mutableListOf<Pair<List<String>, List<String>>>()
        val removed = mutableListOf<String>()
        val added = mutableListOf<String>()
        fun closeRun() {
            // A run that only removes or only adds words has nothing to pair and is dropped.
            if (removed.isNotEmpty() && added.isNotEmpty()) {
                runs += removed.toList() to added.toList()
            }
            removed.clear()
            added.clear()
        }

        var i = 0
        var j = 0
        while (i < a.size || j < b.size) {
            if (i < a.size && j < b.size && aa[i] == bb[j]) {
                closeRun()
                i++
                j++
                continue
            }
            // On a tie the added word is taken before the removed one, so each run lists its
            // removals and additions in order; comparing plain forms means a change of case or
            // punctuation alone never opens a run.
            if (j < b.size && (i == a.size || dp[i][j + 1] >= dp[i + 1][j])) {
                added += b[j]
                j++
            } else {
                removed += a[i]
                i++
            }
        }
        closeRun()
        return runs
    }

    // Distance between the two pronunciations relative to their length, or null
    // when the change is not worth learning.
    internal fun worth(before: String, after: String): Double? {
        // Fewer than three letters.
        if (after.count { it.isLetter() } < 3) return null
        // Only case or punctuation changed.
        if (before.plain() == after.plain()) return null
        // Plain lowercase Russian text: skipped when short, or when it is only
        // another ending of the same word.
        if (after.all { it.isCyrillicLower() || it == ' ' || it == '-' }) {
            if (after.length < 5) return null
            val beforeWord = before.plain()
            val afterWord = after.plain()
            val common = beforeWord.commonPrefixWith(afterWord).length
            // For "кошка" and "кошки": 4 common letters and one differing letter on each side, so
            // it is treated as an inflection.
            if (common >= 3 && beforeWord.length - common <= 3 && afterWord.length - common <= 3) return null
        }
        val a = sound(before)
        val b = sound(after)
        val gap = distance(a, b).toDouble()
        val size = maxOf(a.length, b.length)
        if (size == 0) return null
        // For "jon" heard and "John" sent: "ion" against "iohn" is one edit over 4 letters, giving
        // 0.25; lower means closer.
        val d = gap / size
        return d.takeIf { it <= 0.5 }
    }

    /**
     * Characters not listed, such as Latin letters and digits, pass unchanged; ъ and ь vanish.
     */
    private val TRANSLIT = mapOf(
        'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e",
        'ж' to "zh", 'з' to "z", 'и' to "i", 'й' to "i", 'к' to "k", 'л' to "l",
        'м' to "m", 'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s",
        'т' to "t", 'у' to "u", 'ф' to "f", 'х' to "h", 'ц' to "ts", 'ч' to "ch",
        'ш' to "sh", 'щ' to "sch", 'ъ' to "", 'ы' to "i", 'ь' to "", 'э' to "e",
        'ю' to "iu", 'я' to "ia",
    )

    // Rough pronunciation: transliterated, similar-sounding letters merged and
    // repeated letters collapsed.
    private fun sound(s: String): String {
        val out = StringBuilder()
        for (c in s.plain()) {
            out.append(TRANSLIT[c] ?: c)
        }
        // "ph" is replaced before single letters; repeats are collapsed last, so "anna" becomes
        // "ana".
        return out.toString()
            .replace("ph", "f").replace("c", "k").replace("x", "ks").replace("q", "k")
            .replace("w", "v").replace("y", "i").replace("j", "i")
            .fold(StringBuilder()) { dedup, char ->
                if (dedup.lastOrNull() != char) dedup.append(char)
                dedup
            }.toString()
    }

    // Levenshtein distance.
    private fun distance(a: String, b: String): Int {
        // Two rows of the edit table; an empty a yields b.length.
        var row = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            val next = IntArray(b.length + 1)
            next[0] = i
            for (j in 1..b.length) {
                val edit = if (a[i - 1] == b[j - 1]) 0 else 1
                next[j] = minOf(row[j] + 1, next[j - 1] + 1, row[j - 1] + edit)
            }
            row = next
        }
        return row[b.length]
    }

    /**
     * Bounds the alignment table to 401 × 401 entries.
     */
    private const val WORDS_MAX = 400
    /**
     * Up to 11 spans per side, so at most 121 pairings per run.
     */
    private const val RUN_MAX = 6

    // The question offering the words for the dictionary.
    fun offerText(words: List<String>): String =
        if (words.size == 1) "Добавить «${words[0]}» в словарь?"
        else "Добавить в словарь: ${words.joinToString(", ") { "«$it»" }}?"

    /**
     * Only all-lowercase ASCII matches, so "Alice" is kept and "alice" is not.
     */
    private val LOGIN = Regex("^[a-z0-9_.-]+$")

    // Lowercase letters and digits only, with ё read as е.
    private fun String.plain(): String = lowercase().replace('ё', 'е').filter { it.isLetterOrDigit() }
    private fun Char.isCyrillicLower(): Boolean = this in 'а'..'я' || this == 'ё'

    private const val TERM_MAX = 60
    private const val PREFIX = "Термины: "
}
