package com.zenmerex.app.core.movies

/**
 * Состояние фильма: одно из пяти значений с ключом хранения и подписью.
 */
enum class MovieStatus(val key: String, val title: String) {
    /** Посмотрен. */
    Watched("watched", "Смотрел"),

    /** Хочет посмотреть. */
    Want("want", "Хочу"),

    /** Хочет ещё раз. */
    Rewatch("rewatch", "Ещё раз"),

    /** Не помнит. */
    Unsure("unsure", "Не помню"),

    /** Не смотрел. */
    Skip("skip", "Не смотрел");

    /** Фильм посмотрен: [Watched] или [Rewatch]. */
    val seen: Boolean get() = this == Watched || this == Rewatch

    /**
     * Keys must match exactly, so null, an empty key or a differently cased one yields no status.
     */
    companion object {
        /** Состояние по ключу хранения; неизвестный/пустой → без состояния. */
        fun of(key: String?): MovieStatus? = entries.firstOrNull { it.key == key }
    }
}
