package com.zenmerex.app.core.settings

/**
 * Поиск по настройкам.
 * Индекс Entry (название + путь в настройках + назначение); здесь — нормализация и ранжирование.
 */
object SettingsIndex {
    /** Куда ведёт запись при открытии. */
    sealed interface Target {
        data class Assistant(val session: String, val page: String) : Target
        data class App(val page: String, val sub: String? = null) : Target
    }

    data class Entry(val title: String, val path: List<String>, val target: Target, val words: List<String> = emptyList()) {
        val where: String get() = path.joinToString("")
    }

    /** Нижний регистр, «ё» → «е», всё кроме букв и цифр — пробелы, пробелы схлопываются. */
    fun norm(s: String): String =
        s.lowercase().map { if (it == 'ё') 'е' else if (it.isLetterOrDigit()) it else ' ' }
            .joinToString("").split(' ').filter(String::isNotEmpty).joinToString(" ")

    /** Записи, чьи слова начинаются со всех слов запроса, лучшие вперёд: название начинается
     *  с запроса → все слова в названии → в названии и ключевых словах → с учётом пути;
     *  дальше — короче путь, затем короче название. */
    fun search(entries: List<Entry>, query: String, limit: Int = 40): List<Entry> {
        val q = norm(query)
        if (q.isEmpty()) return emptyList()
        val words = q.split(' ')
        return entries.mapNotNull { e ->
            val title = norm(e.title)
            val titleW = e.title.wordsOf()
            val wordsW = e.words.flatMap { it.wordsOf() }
            val ownW = (wordsW + e.path.flatMap { it.wordsOf() })
            val all = titleW + ownW
            if (words.any { w -> all.none { it.startsWith(w) } }) return@mapNotNull null
            val rank = when {
                title.startsWith(q) -> 0
                words.all { w -> titleW.any { it.startsWith(w) } } -> 1
                words.all { w -> (titleW + wordsW).any { it.startsWith(w) } } -> 2
                else -> 3
            }
            rank to e
        }.sortedWith(compareBy({ it.first }, { it.second.path.size }, { it.second.title.length }))
            .map { it.second }
            .distinctBy { it.title to it.target }
            .take(limit)
    }

    private fun String.wordsOf(): List<String> = norm(this).split(' ')
}
