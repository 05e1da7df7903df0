package com.zenmerex.app.core.emoji

/**
 * Разобранный эмодзи-пикер. Файл — `emoji.tsv`: строки разделены табуляцией,
 * группы — `@<код> <заголовок>`, остальные строки — `эмодзи  имя  слова  вариант …`
 * (тексты по пробелу): имя — короткое, слова — ключевые, варианты — модификаторы
 * тона кожи.
 */
class EmojiCatalog(val groups: List<Group>) {

    class Group(val id: String, val title: String, val items: List<Emoji>)

    class Emoji(
        /** Сам символ; базовый в группе. */
        val text: String,
        /** Короткое имя. */
        val name: String,
        /** Ключевые слова строкой. */
        val words: String,
        /** Модификации тона кожи полностью; пусто — вариантов нет. */
        val tones: List<String>,
    ) {
        /** Слова имени для поиска: имя весит выше ключевых. */
        internal val nameWords: List<String> by lazy { words(name) }

        /** Имя и ключевые слова по порядку — основа префикс-поиска. */
        internal val index: List<String> by lazy { nameWords + words(words) }
    }

    /** Все эмодзи всех групп подряд. */
    private val all: List<Emoji> by lazy { groups.flatMap { it.items } }

    /** Эмодзи по символу: база и каждый тон — отдельной записью. */
    private val byText: Map<String, Emoji> by lazy {
        buildMap {
            for (emoji in all) {
                put(emoji.text, emoji)
                for (tone in emoji.tones) put(tone, emoji)
            }
        }
    }

    /** Представление символов каталога. */
    val presentation: EmojiPresentation by lazy {
        EmojiPresentation.of(all.asSequence().map { it.text })
    }

    /** Длина самого длинного ключа — потолок просмотра назад в [EmojiEditing]. */
    internal val longest: Int by lazy { byText.keys.maxOfOrNull { it.length } ?: 0 }

    /** Эмодзи по символу: в тексте могут лежать как базовый, так и тоновый вариант. */
    fun find(text: String): Emoji? = byText[text]

    /**
     * Ищет по словам запроса, в любом порядке, каждое — префикс слова эмодзи.
     * Совпадения с именем ранжируются выше совпадений со словом. Свежие
     * (из [recent]) встают первыми при равенстве. Запрос [words] режет на
     * слова — как каталог при разборе.
     */
    fun search(query: String, limit: Int = 120, recent: List<String> = emptyList()): List<Emoji> {
        val wanted = words(query)
        if (wanted.isEmpty()) return emptyList()
        val used = recent.mapNotNull { find(it) }.toSet()
        return all.mapNotNull { emoji -> score(wanted, emoji)?.let { emoji to it } }
            .sortedWith(compareByDescending<Pair<Emoji, Int>> { it.second }.thenByDescending { it.first in used })
            .map { it.first }
            .take(limit)
    }

    /** Счёт эмодзи за запрос: слово имени — 3, ключевое слово — 2, префикс — 1;
     *  слово запроса без совпадения — эмодзи не подходит. */
    private fun score(wanted: List<String>, emoji: Emoji): Int? {
        var result = 0
        for (word in wanted) {
            result += when {
                word in emoji.nameWords -> 3
                word in emoji.index -> 2
                emoji.index.any { it.startsWith(word) } -> 1
                else -> return null
            }
        }
        return result
    }

    companion object {
        /** Разбирает `emoji.tsv`; пустые строки и `#`-комментарии пропускает,
         *  эмодзи до первого заголовка группы (`@`) отбрасывает. */
        fun parse(text: String): EmojiCatalog {
            val groups = mutableListOf<Group>()
            var id: String? = null
            var title = ""
            var items = mutableListOf<Emoji>()
            fun close() {
                id?.let { groups += Group(it, title, items) }
            }
            for (line in text.lineSequence()) {
                if (line.isBlank() || line.startsWith("#")) continue
                if (line.startsWith("@")) {
                    close()
                    id = line.substring(1).substringBefore(' ')
                    title = line.substringAfter(' ', "")
                    items = mutableListOf()
                } else {
                    val parts = line.split('\t')
                    val name = if (1 < parts.size) parts[1] else ""
                    val words = if (2 < parts.size) parts[2] else ""
                    val tones = parts.getOrNull(3)?.split(' ')?.filter { it.isNotEmpty() } ?: emptyList()
                    items += Emoji(text = parts[0], name = name, words = words, tones = tones)
                }
            }
            close()
            return EmojiCatalog(groups)
        }

        /** Слова текста в нижнем регистре — отрезки букв и цифр; ё и е в
         *  поиске равны. */
        internal fun words(text: String): List<String> = letterRuns(text.lowercase().replace('ё', 'е'))
    }
}

/** Делит текст на отрезки из букв и цифр. */
internal fun letterRuns(text: String): List<String> {
    val words = mutableListOf<String>()
    val run = StringBuilder()
    for (c in text) {
        if (c.isLetterOrDigit()) run.append(c) else if (0 < run.length) {
            words += run.toString()
            run.clear()
        }
    }
    if (0 < run.length) words += run.toString()
    return words
}
