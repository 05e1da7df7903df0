package com.zenmerex.app.core.search

/**
 * One tokenizer and one stemmer for all search text — the query, the
 * searched text, the match-position marks and the snippets.
 *
 * One token shape (unicode letters and digits), one fold (Ё→Е, Latin
 * diacritics flattened), one light stemmer, used identically for the
 * searched text and the query.
 */
object SearchWords {

    /**
     * Language-blind: Russian and English are tokenized the same way.
     * Calls [each] with every maximal run of unicode letters and digits
     * in [text], folded, together with its start and end offsets.
     * Hyphenated words ("Java-исключение") yield two words.
     */
    fun words(text: String, each: (word: String, start: Int, end: Int) -> Unit) {
        var i = 0
        while (i < text.length) {
            if (!text[i].isWordChar()) {
                i++
                continue
            }
            val start = i
            while (i < text.length && text[i].isWordChar()) i++
            val word = buildString(i - start) {
                // Folding maps each char to exactly one char, so word length always equals end -
                // start.
                for (k in start until i) append(text[k].fold())
            }
            each(word, start, i)
        }
    }

    /** Distinct folded tokens of [text]. */
    fun wordSet(text: String): Set<String> = buildSet {
        words(text) { word, _, _ -> add(word) }
    }

    /** One searched word from the user's query. */
    data class Term(
        /** Exact folded form, matched as a prefix. */
        val prefix: String,
        /** Folded stem, when the word is long enough to stem. */
        val stem: String?,
    ) {
        /**
         * Whether a document word answers this term: it starts with
         * [prefix], or it starts with [stem] and is at most [STEM_REACH]
         * characters longer than the stem.
         */
        fun matches(word: String): Boolean =
            word.startsWith(prefix) ||
                stem != null &&
                word.length <= stem.length + STEM_REACH &&
                word.startsWith(stem)
    }

    /** Terms for a query — the one place a query is reduced to searchable form. */
    fun terms(query: String): List<Term> {
        val out = mutableListOf<Term>()
        words(query) { word, _, _ ->
            val stem = stem(word).takeIf { it != word && it.length >= MIN_STEM }
            val term = Term(prefix = word, stem = stem)
            // Repeated query words give equal data-class terms and are kept once, in first-seen
            // order.
            if (term !in out) out += term
        }
        return out
    }

    private const val MIN_STEM = 4
    const val STEM_REACH = 4

    /**
     * Character ranges of every word in [text] that answers any of
     * [terms] — what the result card paints.
     */
    fun marks(
        text: String,
        terms: List<Term>,
    ): List<IntRange> {
        // No terms means no marks, even for a non-empty text.
        if (terms.isEmpty()) return emptyList()
        val out = mutableListOf<IntRange>()
        words(text) { word, start, end ->
            if (terms.any { it.matches(word) }) out += start until end
        }
        return out
    }

    /**
     * A window around the first mark. All offsets are indices into the
     * ORIGINAL [text] obtained by whole-string ops (substring / replace /
     * plus), and Kotlin String length is UTF-16 — so mark ranges found
     * by the tokenizer above keep their exact offsets through here, for
     * any script, without a per-character map.
     */
    class Snippet(
        val text: String,
        val marks: List<IntRange>,
    )

    fun snippet(
        text: String,
        marks: List<IntRange>,
        length: Int = 160,
        before: Int = 32,
    ): Snippet {
        /**
         * With no marks the window starts at the beginning of text.
         */
        val firstMark = marks.firstOrNull()?.first ?: 0
        var start = (firstMark - before).coerceAtLeast(0)
        if (start > 0 && text[start - 1] != ' ') {
            // Start on a word boundary, not mid-token.
            val space = text.indexOf(' ', start)
            // Moves only to a space that lies before the first mark, so the mark always stays
            // inside the window; a -1 from indexOf is never in range.
            if (space in start..<firstMark) start = space + 1
        }
        val end = (start + length).coerceAtMost(text.length)
        val lead = if (start > 0) "…" else ""
        /**
         * Each replace swaps one char for one char, so body keeps the length of the substring and
         * mark offsets still line up.
         */
        val body = text.substring(start, end).replace('\n', ' ').replace('\r', ' ').replace('\t', ' ')
        val tail = if (end < text.length) "…" else ""
        /**
         * For start 40, "…" makes shift -39, so mark 50..54 becomes 11..15.
         */
        val shift = lead.length - start
        /**
         * Marks that cross either window edge are dropped, not clipped.
         */
        return Snippet(
            text = lead + body + tail,
            marks =
                marks
                    .filter { it.first >= start && it.last < end }
                    .map { it.first + shift..it.last + shift },
        )
    }

    /**
     * A LIGHT stemmer — suffix rules, not real morphology.
     *
     * Words containing any of а–я go to the Russian rules, words made
     * only of a–z go to the English rules, anything else is returned
     * unchanged, as are words shorter than five characters.
     */
    fun stem(word: String): String {
        if (word.length < 5) return word
        // Only lowercase а–я are checked; words from [words] are already folded, so ё has become
        // е.
        return if (word.any { it in 'а'..'я' }) {
            russian(word)
        } else if (word.all { it in 'a'..'z' }) {
            english(word)
        } else {
            word
        }
    }

    private fun english(w: String): String =
        when {
            // "sses" must be checked before "ss": "classes" becomes "class", while "glass" and
            // "bus" stay unchanged.
            w.endsWith("sses") -> w.dropLast(2)
            // "ponies" becomes "poni".
            w.endsWith("ies") -> w.dropLast(2)
            w.endsWith("ss") || w.endsWith("us") -> w
            w.endsWith("s") -> w.dropLast(1)
            else -> w
        }

    // Suffix lists for the Russian stemmer; cuts only happen after the first vowel.
    private const val VOWELS = "аеиоуыэюя"
    private val GERUND1 = listOf("вшись", "вши", "в")
    private val GERUND2 = listOf("ившись", "ывшись", "ивши", "ывши", "ив", "ыв")
    private val ADJECTIVE =
        listOf(
            "ими",
            "ыми",
            "его",
            "ого",
            "ему",
            "ому",
            "ее",
            "ие",
            "ые",
            "ое",
            "ей",
            "ий",
            "ый",
            "ой",
            "ем",
            "им",
            "ым",
            "ом",
            "их",
            "ых",
            "ую",
            "юю",
            "ая",
            "яя",
            "ою",
            "ею",
        )
    private val PARTICIPLE1 = listOf("ем", "нн", "вш", "ющ", "щ")
    private val PARTICIPLE2 = listOf("ивш", "ывш", "ующ")
    private val REFLEXIVE = listOf("ся", "сь")
    private val VERB1 =
        listOf(
            "ете",
            "йте",
            "ешь",
            "нно",
            "ла",
            "на",
            "ли",
            "ем",
            "ло",
            "но",
            "ет",
            "ют",
            "ны",
            "ть",
            "й",
            "л",
            "н",
        )
    private val VERB2 =
        listOf(
            "ейте",
            "уйте",
            "ила",
            "ыла",
            "ена",
            "ите",
            "или",
            "ыли",
            "ило",
            "ыло",
            "ено",
            "ует",
            "уют",
            "ены",
            "ить",
            "ыть",
            "ишь",
            "ей",
            "уй",
            "ил",
            "ыл",
            "им",
            "ым",
            "ен",
            "ят",
            "ит",
            "ыт",
            "ую",
            "ю",
        )
    private val NOUN =
        listOf(
            "иями",
            "ями",
            "ами",
            "иях",
            "ием",
            "иям",
            "ией",
            "ев",
            "ов",
            "ие",
            "ье",
            "еи",
            "ии",
            "ей",
            "ой",
            "ий",
            "ям",
            "ем",
            "ам",
            "ом",
            "ах",
            "ях",
            "ию",
            "ью",
            "ия",
            "ья",
            "а",
            "е",
            "и",
            "й",
            "о",
            "у",
            "ы",
            "ь",
            "ю",
            "я",
        )
    private val SUPERLATIVE = listOf("ейше", "ейш")

    private fun russian(word: String): String {
        // Cuts apply only after the first vowel; head is never touched, and a word with no vowel
        // in VOWELS comes back unchanged.
        val rv = word.indexOfFirst { it in VOWELS }
        if (rv < 0) return word
        val head = word.substring(0, rv + 1)
        var tail = word.substring(rv + 1)

        // Cuts the longest matching suffix of the list, at most one.
        fun cut(
            list: List<String>,
            mustFollow: Boolean,
        ): Boolean {
            // Sorting longest-first makes the longest matching suffix win, so "ами" is cut whole
            // rather than just "и".
            for (suffix in list.sortedByDescending { it.length }) {
                if (!tail.endsWith(suffix)) continue
                if (mustFollow) {
                    val before = tail.length - suffix.length - 1
                    // A mustFollow suffix is cut only when а or я precedes it inside the tail;
                    // that letter stays in the stem.
                    if (before < 0 || (tail[before] != 'а' && tail[before] != 'я')) continue
                }
                tail = tail.dropLast(suffix.length)
                return true
            }
            return false
        }

        fun adjectival(): Boolean {
            // An adjectival ending is required before any participle suffix is tried.
            cut(ADJECTIVE, mustFollow = false) || return false
            // A longer participle suffix needs no preceding letter; a shorter one needs а or я
            // before it.
            if (!cut(PARTICIPLE2, mustFollow = false)) cut(PARTICIPLE1, mustFollow = true)
            return true
        }

        // Gerund first; otherwise reflexive, then adjectival, verb or noun.
        if (!cut(GERUND2, mustFollow = false)) {
            if (!cut(GERUND1, mustFollow = true)) {
                cut(REFLEXIVE, mustFollow = false)
                if (!adjectival()) {
                    if (!cut(VERB2, mustFollow = false)) {
                        if (!cut(VERB1, mustFollow = true)) cut(NOUN, mustFollow = false)
                    }
                }
            }
        }
        // The trailing steps run whichever branch cut above, or none.
        if (tail.endsWith("и")) tail = tail.dropLast(1)
        if (cut(SUPERLATIVE, mustFollow = false)) {
            if (tail.endsWith("нн")) tail = tail.dropLast(1)
        } else {
            if (tail.endsWith("нн") && tail.length - 1 >= 1) tail = tail.dropLast(1)
            if (tail.endsWith("ь")) tail = tail.dropLast(1)
        }
        return head + tail
    }

    fun Char.isWordChar(): Boolean = isLetterOrDigit()

    /**
     * Lowercases, maps ё to е and folds Latin diacritics: "café" and
     * "cafe" are the same search.
     */
    fun Char.fold(): Char {
        val lower = lowercaseChar()
        // Lowercasing first makes Ё and ё both fold to е.
        if (lower == 'ё') return 'е'
        // Chars from À through ſ that are absent from LATIN pass through lowercased but otherwise
        // unchanged.
        if (lower in 'À'..'ſ') return LATIN[lower] ?: lower
        return lower
    }

    private val LATIN: Map<Char, Char> =
        buildMap {
            val from = "àáâãäåāăąçćĉċčďđèéêëēĕėęěĝğġģĥħìíîïĩīĭįıĵķĺļľŀłñńňņòóôõöøōŏőŕŗřśŝşšţťŧùúûüũūŭůűųŵýÿŷźżž"
            val to = "aaaaaaaaacccccddeeeeeeeeegggghhiiiiiiiiijklllllnnnnooooooooorrrsssstttuuuuuuuuuuwyyyzzz"
            // from and to pair by index, so both strings must stay the same length.
            for (i in from.indices) put(from[i], to[i])
        }
}
