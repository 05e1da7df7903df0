/*
 * Holds fixed lookup tables for speech-recognition model ids: a sort rank, a display title and a
 * short speed-and-quality hint. Every function is a pure lookup on its argument.
 */
package com.zenmerex.app.core.voice

/**
 * Справочник моделей распознавания: порядок, подписи и пояснения о скорости и качестве.
 */
object SttModels {
    /**
     * Each id's index here is its sort key, and ids not in the list get 100. Example:
     * ["large-v3","foo","tiny","tiny"] dedupes to keys 6, 100 and 1, giving
     * ["tiny","large-v3","foo"].
     */
    private val ORDER = listOf("", "tiny", "base", "small", "medium", "large-v3-turbo", "large-v3")

    /** Уник по id, упорядочено по «умности» (неизвестные ниже — в конце, как пришли). */
    fun ordered(ids: Collection<String>): List<String> =
        ids.distinct().sortedBy { ORDER.indexOf(it).let { i -> if (i < 0) 100 else i } }

    /**
     * Ids not listed are returned unchanged as their own title.
     */
    fun title(id: String): String = when (id) {
        "tiny" -> "Whisper tiny"
        "base" -> "Whisper base"
        "small" -> "Whisper small"
        "medium" -> "Whisper medium"
        "large-v3-turbo" -> "Whisper large-v3-turbo"
        "large-v3" -> "Whisper large-v3"
        "gigaam-v3" -> ""
        else -> id
    }

    /**
     * Returns null for any id not listed here, including models the server reports that this table
     * does not know.
     */
    fun hint(id: String): String? = when (id) {
        "tiny" -> "Самая быстрая, качество заметно ниже · <1 с"
        "base" -> "Быстрая, качество ниже small · ~1,5 с"
        "small" -> "Понимает английские термины и словарь · ~2–4 с на 20 с речи"
        "medium" -> "Точнее small, со словарём · ~11 с на 20 с речи"
        "large-v3-turbo" -> "Точная, со словарём · ~14 с на 20 с речи"
        "large-v3" -> "Самая точная и самая медленная · ~19 с"
        "gigaam-v3" -> "Лучшая для чисто русской речи, словарь не использует · ~3 с"
        else -> null
    }
}
