package com.zenmerex.app.core.movies

/**
 * Подсказки имён режиссёров и актёров, собранные из фильмов каталога и отсортированные
 * по популярности.
 */
class MovieNames(films: List<FoundMovie>) {

    private class Entry(val name: MovieName, val fame: Long, val tokens: List<String>)

    // Одна запись на (роль, нормализованное имя): написание берётся из первого встреченного
    // фильма, вес — число фильмов с этим именем плюс их популярность.
    private val entries: List<Entry>

    init {
        /**
         * Insertion order keeps first-seen names ahead among equal weights, because the descending
         * sort is stable.
         */
        val acc = LinkedHashMap<Pair<MovieRole, String>, Pair<String, Long>>()
        for (f in films) for (role in MovieRole.entries) for (raw in role.of(f)) {
            val n = raw.trim()
            if (n.isEmpty()) continue
            val key = role to MovieSearch.norm(n)
            if (key.second.isEmpty()) continue
            val prev = acc[key]
            // For example, a name in two films with fame 10 and 5 gets 1+10 + 1+5 = 17.
            acc[key] = (prev?.first ?: n) to ((prev?.second ?: 0L) + 1L + f.fame)
        }
        /**
         * Tokens come from the first spelling only, so later spellings of the same key are not
         * searched.
         */
        entries = acc.map { (key, v) ->
            Entry(MovieName(key.first, v.first), v.second, MovieSearch.tokens(listOf(v.first)))
        }.sortedByDescending { it.fame }
    }

    /**
     * Подсказки для [query]: сначала имена, где каждое слово запроса начинает какое-то слово
     * имени, затем нечёткий добор до [limit]. Имена из [except] пропускаются; запрос без слов
     * даёт пустой список.
     */
    fun suggest(query: String, limit: Int = 6, except: Collection<MovieName> = emptyList()): List<MovieName> {
        val terms = MovieSearch.words(query)
        if (terms.isEmpty()) return emptyList()
        val taken = except.toHashSet()
        val out = ArrayList<MovieName>(limit)
        // prefix-all: каждое слово запроса начинает какое-то слово имени; порядок — по популярности.
        outer@ for (e in entries) {
            if (e.name in taken) continue
            for (t in terms) if (e.tokens.none { it.startsWith(t) }) continue@outer
            out += e.name
            if (out.size >= limit) return out
        }
        // Нечёткий добор: слово запроса подходит и тогда, когда оно близко к одному из слов имени.
        outer@ for (e in entries) {
            // Names already added by the prefix pass are not repeated.
            if (e.name in taken || e.name in out) continue
            for (t in terms) {
                if (e.tokens.any { it.startsWith(t) }) continue
                if (MovieSearch.near(e.tokens, t)) continue
                // The name fails only when some term matches neither by prefix nor nearly.
                continue@outer
            }
            out += e.name
            if (out.size >= limit) break
        }
        return out
    }
}
