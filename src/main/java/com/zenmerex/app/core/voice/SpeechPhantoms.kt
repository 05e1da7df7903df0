package com.zenmerex.app.core.voice

/**
 * Removes phantom fragments from ASR output: stock phrases (video outros,
 * subtitle credits, caption strings) that the recognizer emits on silence.
 * If a known stock-phantom marker or a «Корректор» credit-roll starts a
 * sentence *near the ending* of a transcript, that trailing tail is cut.
 * Real speech that merely ENDS in e.g. «Спасибо» keeps it, and a marker
 * buried mid-text is left untouched.
 *
 * Before that, [collapseRepeats] shortens runs of the same sentence repeated
 * back to back, keeping at most [KEEP_REPEATS] copies.
 */
object SpeechPhantoms {
    // Longest tail (in chars) after a marker that still counts as the trailing phantom.
    private const val TAIL_MAX = 110
    private const val SENTENCE_ENDS = ".!?…"

    private val MARKERS = mapOf(
        "редактор субтитров" to TAIL_MAX,
        "субтитры сделал" to TAIL_MAX,
        "субтитры делал" to TAIL_MAX,
        "субтитры создавал" to TAIL_MAX,
        "субтитры подготовил" to TAIL_MAX,
        "субтитры предоставлены" to TAIL_MAX,
        "субтитры добавил" to TAIL_MAX,
        "субтитры подогнал" to TAIL_MAX,
        "captionmaker" to TAIL_MAX,
        "amara.org" to TAIL_MAX,
        "продолжение следует" to 5,
        "спасибо за просмотр" to 4,
        "спасибо за субтитры" to 4,
        "спасибо за внимание" to 4,
        "thanks for watching" to 4,
        "thank you for watching" to 4,
    )

    /** "[Кк]орректор …" credit-roll name; cut when it starts a sentence near the end. */
    private val CORRECTOR = Regex("[Кк]орректор [А-ЯЁA-Z]\\.\\s*[А-ЯЁA-Z][а-яёa-z]+")

    // Separators between word tokens.
    private val WORDS = Regex("[^A-Za-zА-Яа-яЁё0-9]+")

    fun isCaption(text: String): Boolean {
        val letters = text.filter { it.isLetter() }
        // The lowercase check rejects text whose letters have no case, which would otherwise pass
        // the uppercase check.
        return letters.length >= 5 && letters == letters.uppercase() && letters != letters.lowercase()
    }

    /**
     * Prompt-echo phantom: a transcript of at least three word-tokens, all of
     * which fall inside (prompt words ∪ «термины»), is an echo of the prompt.
     */
    fun echoesPrompt(text: String, prompt: String?): Boolean {
        if (prompt.isNullOrBlank()) return false
        val words = text.lowercase().replace('ё', 'е')
            .split(WORDS).filter { it.isNotEmpty() }
        if (words.size < 3) return false
        val vocab = prompt.lowercase().replace('ё', 'е')
            .split(WORDS).filter { it.isNotEmpty() }.toHashSet()
        // «термины» always counts as a prompt word.
        vocab += "термины"
        return words.all { it in vocab }
    }

    /**
     * Collapses a run of identical sentence units (terminator-delimited,
     * compared by letters, digits and spaces only), keeping at most
     * [KEEP_REPEATS] copies. Units without any such characters are always kept.
     */
    fun collapseRepeats(text: String): String {
        val units = Regex("[^.!?…]+[.!?…]*\\s*").findAll(text).map { it.value }.toList()
        // Fewer than three units cannot exceed two repeats, so the text is returned untrimmed.
        if (units.size < 3) return text
        val built = StringBuilder()
        var lastNorm: String? = null
        var run = 0
        for (u in units) {
            val norm = u.lowercase().filter { it.isLetterOrDigit() || it == ' ' }.trim()
            if (norm.isNotEmpty()) {
                run = if (norm == lastNorm) run + 1 else 1
            } else {
                run = 1
                lastNorm = null
            }
            if (norm.isNotEmpty()) lastNorm = norm
            // "Да. Да. Да. Нет." becomes "Да. Да. Нет."; a unit with no letters or digits resets
            // the run.
            if (norm.isEmpty() || run <= KEEP_REPEATS) built.append(u)
        }
        return built.toString().trim()
    }

    private const val KEEP_REPEATS = 2

    /** Trims the trailing ASR-phantom tail, if any; returns "" for a caption or a prompt echo. */
    fun strip(text: String, prompt: String? = null): String {
        var t = collapseRepeats(text.trim())
        // return@repeat only skips one pass; up to three passes peel stacked phantoms, and a pass
        // that finds nothing leaves the text unchanged.
        repeat(3) {
            val cut = cutAt(t) ?: return@repeat
            t = t.substring(0, cut).trim()
        }
        if (isCaption(t) || echoesPrompt(t, prompt)) return ""
        return t
    }

    private fun cutAt(t: String): Int? {
        val lower = t.lowercase()
        var cut: Int? = null
        for ((m, tail) in MARKERS) {
            val i = lower.lastIndexOf(m)
            // Tail counts the chars after the marker's end, so «Спасибо за просмотр!» (one char
            // after) is cut, while the same phrase followed by more than four chars is kept.
            if (i < 0 || !startsSentence(t, i) || t.length - i - m.length > tail) continue
            // The earliest qualifying marker wins, so everything from it onward goes in one cut.
            cut = minOf(cut ?: i, i)
        }
        CORRECTOR.findAll(t).lastOrNull()?.let { m ->
            if (startsSentence(t, m.range.first) && t.length - m.range.first <= TAIL_MAX) {
                cut = minOf(cut ?: m.range.first, m.range.first)
            }
        }
        return cut
    }

    /** True when [at] is the text start or follows a sentence-ender (spaces skipped),
     *  so a phrase buried mid-sentence is left untouched. */
    private fun startsSentence(t: String, at: Int): Boolean {
        var i = at - 1
        // Only plain spaces are skipped; a newline or tab before the marker means it does not
        // start a sentence.
        while (i >= 0 && t[i] == ' ') i--
        return i < 0 || t[i] in SENTENCE_ENDS
    }
}
