package com.zenmerex.app.core.movies

/** Имя режиссёра или актёра в заданной роли. */
data class MovieName(
    val role: MovieRole,
    val name: String,
) {
    /**
     * Назван ли [film] в этой роли: все слова имени входят в одно из нормализованных имён
     * фильма. Имя без слов не находит ничего.
     */
    fun matches(film: FoundMovie): Boolean {
        val wanted = MovieSearch.words(name).takeIf { it.isNotEmpty() } ?: return false
        // Each wanted word must occur in the same normalized name; words from different names
        // don't combine.
        return role.of(film).any { raw -> MovieSearch.norm(raw).let { norm -> wanted.all { it in norm } } }
    }
}
