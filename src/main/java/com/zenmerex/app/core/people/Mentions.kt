package com.zenmerex.app.core.people

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Упоминания (`@login`): распознавание в тексте, поиск кандидатов по вводу,
 * вставка выбранного логина и разметка для просмотра.
 */
object Mentions {

    /** Формат логина. */
    private const val LOGIN = "[a-z0-9_-]{2,32}"
    private val loginForm = Regex(LOGIN, RegexOption.IGNORE_CASE)

    /** Набираемый после `@` текст, похожий на логин. */
    private val login = Regex("[A-Za-z0-9_-]{0,32}")

    /** Scheme упоминания в markdown-ссылке. */
    const val SCHEME = "zenmerex-mention:"

    /**
     * `@` распознаётся, только если перед ним нет буквы, цифры, `_`, `@` или `.`,
     * а сразу после логина нет буквы, цифры, `_` или `-`.
     */
    private val mention = Regex(
        """(?<![\p{L}\p{N}_@.])@($LOGIN)(?![\p{L}\p{N}_-])""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Ищет владельца слова: сначала точное совпадение логина, иначе — логин
     * без хвостовых `-`. Возвращает участника и длину совпавшего логина.
     */
    private fun <T> whose(word: String, logins: Map<String, T>): Pair<T, Int>? {
        val lc = word.lowercase()
        // An exact login wins, so a login that really ends in `-` is matched whole before trailing
        // dashes are trimmed. For example, `@ann-` with only `ann` known gives `ann` with length
        // 3.
        logins[lc]?.let { return it to lc.length }
        val bare = lc.trimEnd('-')
        return logins[bare]?.let { it to bare.length }
    }

    /** Набираемое упоминание: позиция `@`, курсор и текст между ними. */
    data class Typing(val start: Int, val end: Int, val query: String)

    /** Упоминание, набираемое у курсора, или null. */
    fun typing(value: TextFieldValue): Typing? {
        if (!value.selection.collapsed) return null
        /**
         * Clamped so that a selection past the end of the text cannot break the backward scan.
         */
        val caret = value.selection.end.coerceIn(0, value.text.length)
        var i = caret
        /**
         * Walks back over letters, digits, `_` and `-` to the `@`. Non-Latin letters count, so the
         * query may be matched against display names.
         */
        while (i > 0 && (value.text[i - 1].isLetterOrDigit() || value.text[i - 1] == '_' || value.text[i - 1] == '-')) i--
        if (i == 0 || value.text[i - 1] != '@') return null
        /**
         * An `@` at the very start of the text is accepted. Otherwise it must follow whitespace or
         * opening punctuation, which rejects `name@host`.
         */
        if (i - 1 > 0 && !value.text[i - 2].isWhitespace() && value.text[i - 2] !in "([{«\"'—-") return null
        val q = value.text.substring(i, caret)
        if (!login.matches(q) && !q.all { it.isLetterOrDigit() || it == '_' || it == '-' }) return null
        return Typing(i - 1, caret, q)
    }

    /**
     * Кандидаты для подсказки: без себя, без дублей и без невалидных логинов.
     * Без запроса — по имени, иначе по рангу совпадения, затем по имени.
     */
    fun candidates(
        members: List<People.Member>,
        query: String,
        myId: String?,
        names: Map<String, String> = emptyMap(),
        limit: Int = Int.MAX_VALUE,
    ): List<People.Member> {
        fun nameOf(m: People.Member): String = People.nameOf(m, names) ?: ""
        val qq = query.trim().lowercase()
        // Drops ourselves and members whose username fails the login form. Duplicate ids keep
        // their first occurrence.
        val eligible = members.filter { it.id != myId && loginForm.matches(it.username) }.distinctBy { it.id }
        // Members without a name sort first, because their sort key is "".
        if (qq.isEmpty()) return eligible.sortedBy { nameOf(it).lowercase() }.take(limit)
        return eligible.map { it to rank(qq, names, it) }
            .filter { it.second < 9 }
            .sortedWith(compareBy({ it.second }, { nameOf(it.first).lowercase() }))
            .map { it.first }.take(limit)
    }

    /** Ранг 0 логин начинается · 1 имя слово начинается · 2 логин содержит · 3 имя содержит · 9 нет. */
    private fun rank(q: String, names: Map<String, String>, m: People.Member): Int {
        val login = m.username.lowercase()
        val name = People.nameOf(m, names).orEmpty().lowercase()
        return when {
            login.startsWith(q) -> 0
            // The name is split on whitespace, `-` and `.`, so `mar` ranks `Anna-Maria` as 1.
            name.split(Regex("[\\s\\-.]+")).any { it.startsWith(q) } -> 1
            login.contains(q) -> 2
            name.contains(q) -> 3
            else -> 9
        }
    }

    /**
     * Вставляет выбор: `@login ` (только логин). Курсор — сразу за вставкой.
     * Пробел не добавляется, если после уже стоит пробел или перевод строки.
     */
    fun insert(value: TextFieldValue, typing: Typing, member: People.Member): TextFieldValue {
        val suffix = value.text.substring(typing.end)
        // No space is added before an existing space or newline, which avoids doubling it.
        val token = "@${member.username}" + if (suffix.startsWith(" ") || suffix.startsWith("\n")) "" else " "
        val text = value.text.substring(0, typing.start) + token + suffix
        return TextFieldValue(text, TextRange(typing.start + token.length))
    }

    data class Found(val start: Int, val end: Int, val member: People.Member)

    /**
     * Упоминания в тексте по известным участникам (для подсветки в просмотре).
     * Неизвестный `@пользователь` остаётся обычным текстом.
     */
    fun find(text: String, members: List<People.Member>): List<Found> {
        if ('@' !in text) return emptyList()
        /**
         * If two members share a login in different case, the last one wins.
         */
        val byLogin = members.filter { it.username.isNotBlank() }.associateBy { it.username.lowercase() }
        return mention.findAll(text).mapNotNull { m ->
            val (member, len) = whose(m.groupValues[1], byLogin) ?: return@mapNotNull null
            // The end comes from the matched login length rather than the regex range, so trimmed
            // trailing dashes stay plain text.
            Found(m.range.first, m.range.first + 1 + len, member)
        }.toList()
    }

    /** Упоминание, направленное лично нам. */
    fun mentions(text: String, username: String?, logins: Collection<String> = emptyList()): Boolean {
        val myName = username?.takeIf { it.isNotBlank() } ?: return false
        if ('@' !in text) return false
        // Other logins are included so that `@ann-` resolves to a member `ann-`, not to our own
        // `ann`.
        val known = (logins.map { it.lowercase() } + myName.lowercase())
            .filter { it.isNotBlank() }.associateBy { it }
        return mention.findAll(text).any { m -> whose(m.groupValues[1], known)?.first == myName.lowercase() }
    }

    /** Упоминания → markdown-ссылки вида `[@login](zenmerex-mention:id)`. */
    fun linked(text: String, members: List<People.Member>): String {
        val found = find(text, members)
        if (found.isEmpty()) return text
        val sb = StringBuilder()
        var at = 0
        for (f in found) {
            // The link text keeps the original case from the text. The matches come in order and
            // never overlap.
            sb.append(text, at, f.start).append('[').append(text, f.start, f.end).append("](").append(SCHEME).append(f.member.id).append(')')
            at = f.end
        }
        return sb.append(text, at, text.length).toString()
    }
}
