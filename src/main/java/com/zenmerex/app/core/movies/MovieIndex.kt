package com.zenmerex.app.core.movies

/**
 * Индекс имеющихся у нас фильмов, чтобы найденные фильмы сверялись
 * со своей полкой.
 *
 * Сначала точное совпадение по `wikidata`, затем кандидаты по `kinopoiskId`
 * и по нормализованному названию, каждый из которых проверяется
 * [MovieImport.sameFilm].
 */
class MovieIndex(items: Collection<MovieItem>) {

    private val byWikidata = HashMap<Long, MovieItem>()
    private val byKinopoisk = HashMap<Long, MutableList<MovieItem>>()
    private val byName = HashMap<String, MutableList<MovieItem>>()

    init {
        for (item in items) {
            // The first item with a given wikidata id wins. Because find returns that item without
            // calling sameFilm, later duplicates stay unreachable by this key.
            item.wikidata?.let { byWikidata.putIfAbsentCompat(it, item) }
            item.kinopoiskId?.let { byKinopoisk.getOrPut(it) { ArrayList() }.add(item) }
            for (name in names(item.title, item.original)) {
                byName.getOrPut(name) { ArrayList() }.add(item)
            }
        }
    }

    /** Фильм из нашей локальной полки, если он уже там есть. */
    fun find(film: FoundMovie): MovieItem? {
        film.wikidata?.let { byWikidata[it]?.let { m -> return m } }

        // Кандидаты по внешнему id и по названию сверяются одним и тем же способом.
        val candidates = film.kinopoiskId?.let { byKinopoisk[it] }.orEmpty() +
            names(film.title, film.original).flatMap { byName[it].orEmpty() }
        // Kinopoisk candidates are checked before name candidates, and the first one that passes
        // sameFilm is returned. An item found by both keys is simply checked twice.
        return candidates.firstOrNull { MovieImport.sameFilm(it, film) }
    }

    private companion object {
        /**
         * Dropping nulls and names that normalize to empty keeps untitled items from all sharing
         * one empty key.
         */
        fun names(vararg n: String?): List<String> =
            n.filterNotNull().map { MovieSearch.norm(it) }.filter { it.isNotEmpty() }.distinct()

        fun <K, V> HashMap<K, V>.putIfAbsentCompat(k: K, v: V) {
            if (!containsKey(k)) put(k, v)
        }
    }
}
