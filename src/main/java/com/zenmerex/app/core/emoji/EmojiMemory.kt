package com.zenmerex.app.core.emoji

/**
 * Память сетки эмодзи в строках: недавние — через пробел, свежие первыми;
 * тоны — «эмодзи=вариант» тоже через пробел. Здесь — только разбор и сборка.
 */
object EmojiMemory {

    /** Сколько недавних помнить. */
    const val RECENT_MAX = 32

    /** Недавние, свежие первыми. */
    fun recent(saved: String): List<String> = saved.split(' ').filter { it.isNotEmpty() }

    /**
     * [saved] с [emoji] в начале. Уже на месте — порядок не меняется.
     */
    fun used(saved: String, emoji: String): String {
        val current = recent(saved)
        if (emoji in current) return current.joinToString(" ")
        return (listOf(emoji) + current).take(RECENT_MAX).joinToString(" ")
    }

    /** Память тонов: эмодзи → выбранный вариант. */
    fun tones(saved: String): Map<String, String> = buildMap {
        for (pair in saved.split(' ')) {
            val parts = pair.split('=', limit = 2)
            if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
                put(parts[0], parts[1])
            }
        }
    }

    /**
     * Запоминает тон [variant] для [base]; вариант, равный [base], стирает
     * память о нём.
     */
    fun toned(saved: String, base: String, variant: String): String {
        val remembered = if (variant != base) mapOf(base to variant) else emptyMap()
        return (tones(saved) - base + remembered).entries.joinToString(" ") { "${it.key}=${it.value}" }
    }
}
