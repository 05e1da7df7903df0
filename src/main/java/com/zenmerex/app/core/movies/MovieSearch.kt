package com.zenmerex.app.core.movies

// Fuzzy word matching for search boxes. near() catches a word that is a close
// misspelling of a word in the text. Digits never fuzz — "2017" is not "2027".
object MovieSearch {
    /** What a query found about the card it was tested against. */
    enum class Match { Exact, Near, None }

    // Whitespace characters, Unicode space separators included.
    private const val SPACE =
        "\\t\\n\\x0B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF"
    private val SPLIT = Regex("[$SPACE,]+")
    private val SPACES = Regex("[$SPACE]+")
    /**
     * Strips only a final parenthesised group with no parentheses nested in it, plus the
     * whitespace around it: "Кино (Film)" becomes "Кино".
     */
    private val BRACKETS = Regex("[$SPACE]*\\([^()]*\\)[$SPACE]*$")

    /** Lowercase, fold «ё» and «э» to «е», keep only letters and digits. */
    fun norm(s: String): String =
        s.lowercase().replace('ё', 'е').replace('э', 'е').filter { it.isLetterOrDigit() }

    /** norm() without the «э» fold. */
    fun idName(s: String): String =
        s.lowercase().replace('ё', 'е').filter { it.isLetterOrDigit() }

    /** Query words, normalized. */
    fun words(query: String): List<String> =
        query.split(SPLIT).map(::norm).filter { it.isNotEmpty() }

    /** A title with its «(original)» tail cut off. */
    fun article(title: String): String {
        val head = title.replace(BRACKETS, "").trim()
        // A title that is only a bracket group, such as "(Film)", would cut down to nothing, so
        // the whole title is kept.
        return head.ifEmpty { title }
    }

    /** Normalized word tokens of any number of strings. */
    fun tokens(names: Collection<String>): List<String> =
        names.flatMap { it.split(SPACES) }.map(::norm).filter { it.isNotEmpty() }

    /** True when [w] is a close misspelling of one of [tokens]. */
    fun near(tokens: List<String>, w: String): Boolean {
        val slack = slack(w)
        // Zero slack means no fuzz, so words with digits or under four letters skip the distance
        // loop entirely.
        if (slack <= 0) return false
        // Prefix mode lets a misspelled word hit the start of a longer token: "кашмар" is one edit
        // from the "кошмар" in "кошмарный".
        return tokens.any { distance(w, it, slack, whole = false) <= slack }
    }

    /**
     * How well [hay] answers [word], exact containment first. Fuzzy needs a
     * four-letter word; shorter ones never search by similar tokens.
     */
    fun match(hay: String, word: String): Match {
        val w = norm(word)
        if (w.isEmpty()) return Match.None
        // norm() drops spaces from both sides, so an exact hit may run across a word boundary of
        // the text.
        if (norm(hay).contains(w)) return Match.Exact
        return if (near(tokens(listOf(hay)), w)) Match.Near else Match.None
    }

    /** Allowed edits for a word: digits 0, short words 0, long words 1, very long words 2. */
    private fun slack(w: String): Int {
        if (w.any(Char::isDigit)) return 0
        return when {
            w.length < 4 -> 0
            w.length < 8 -> 1
            else -> 2
        }
    }

    /**
     * Edits between [w] and the whole of [t] (whole=true) or the closest
     * prefix of [t] (whole=false), an adjacent transposition counting as one edit.
     * Answers k+1 once the distance must exceed [k].
     */
    private fun distance(w: String, t: String, k: Int, whole: Boolean): Int {
        val n = w.length
        val m = t.length
        // A token shorter than n-k needs more than k deletions, and so does any prefix of it.
        if (m < n - k) return k + 1
        // Only whole mode rejects long tokens, because prefix mode may stop at any column.
        if (whole && m > n + k) return k + 1

        // prev2, prev, cur — only the damerau rows.
        var prev2 = IntArray(m + 1)
        // Row zero is the distance from an empty word to each prefix of t, which is j.
        var prev = IntArray(m + 1) { it }
        for (i in 1..n) {
            val cur = IntArray(m + 1)
            cur[0] = i
            var low = i
            for (j in 1..m) {
                var d = minOf(
                    prev[j] + 1,
                    cur[j - 1] + 1,
                    prev[j - 1] + if (w[i - 1] == t[j - 1]) 0 else 1,
                )
                // A swapped pair such as "мтарица" against "матрица" counts as one edit, not two.
                if (i > 1 && j > 1 &&
                    w[i - 1] == t[j - 2] && w[i - 2] == t[j - 1]
                ) d = minOf(d, prev2[j - 2] + 1)
                cur[j] = d
                low = minOf(low, d)
            }
            // Each cell is at most one more than the cell two rows up, so once a row is all above
            // k no later row can come back to k.
            if (low > k) return k + 1
            prev2 = prev
            prev = cur
        }
        // Prefix mode takes the best cell of the last row, which is the closest prefix of t.
        return if (whole) prev[m] else prev.min()
    }

    /**
     * True when two name lists point at one film: the years, when both are
     * known, differ by at most one, and either list's names are [within] the other's.
     */
    fun alike(
        aNames: List<String>,
        aYear: Int?,
        bNames: List<String>,
        bYear: Int?,
    ): Boolean {
        val a = aYear
        val b = bYear
        // 1999 against 2000 passes and 1999 against 2001 fails. A missing year on either side
        // skips the check.
        if (a != null && b != null && kotlin.math.abs(a - b) > 1) return false
        // Both directions are tried, so "Матрица" is alike to "Матрица Перезагрузка" whichever
        // list holds the longer name.
        return within(aNames, bNames) || within(bNames, aNames)
    }

    /**
     * True when every word of some name in [a] equals a token of [b] or is
     * within edit distance of one.
     */
    private fun within(a: List<String>, b: List<String>): Boolean {
        val bt = tokens(b)
        return a.any { name ->
            val ws = words(name)
            // Without this, a name with no words would pass, because all() is true on an empty
            // list.
            ws.isNotEmpty() && ws.all { w ->
                val k = slack(w)
                bt.any { it == w || (k > 0 && distance(w, it, k, whole = true) <= k) }
            }
        }
    }

    /**
     * Filter [items] by a space-separated query, every word must land either
     * as an exact substring or a near miss. Returns inputs unchanged for blank queries.
     */
    fun filter(items: List<MovieItem>, query: String): List<MovieItem> {
        val queryWords = words(query)
        if (queryWords.isEmpty()) return items
        return items.filter { m ->
            val parts = listOfNotNull(
                m.title, m.original, m.year?.toString(),
                m.director, m.cast, m.note, m.genres,
            )
            val hay = norm(parts.joinToString(" "))
            // Tokens are built only when some query word misses exact containment.
            val toks = lazy { tokens(parts) }
            queryWords.all { w -> hay.contains(w) || near(toks.value, w) }
        }
    }
}
