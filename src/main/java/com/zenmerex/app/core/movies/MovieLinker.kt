package com.zenmerex.app.core.movies

import kotlin.math.abs

/**
 * Связывает пункты списка с уже загруженным [LoadedCatalog]: дополняет их справочными полями
 * и `wikidata`.
 */
object MovieLinker {

    /** Сколько лет вышедшая версия может отстоять от года выхода в списке. */
    const val YEAR_SLACK = 1

    /** Результат сопоставления пункта с каталогом. */
    sealed interface Link {
        /** Найден единственный фильм. */
        data class Found(val film: FoundMovie) : Link

        /** Несколько равновероятных выпусков; приложение не может угадать фильм списка. */
        data class Choose(val films: List<FoundMovie>) : Link

        /** В каталоге подходящего фильма нет. */
        data object None : Link
    }

    /** Итог [linkAll]: сколько пунктов связано, сколько требуют выбора и сколько не найдено. */
    data class Report(val linked: Int, val choose: Int, val none: Int)

    /** Разрешает бесплатно по id, иначе раздумывает по названию/году. */
    fun resolve(item: MovieItem, catalog: LoadedCatalog): Link {
        // Уже установленный дескриптор бесплатен и однозначен.
        item.wikidata?.let { wd -> catalog.film(wd)?.let { return Link.Found(it) } }

        // Далее внешние id, которые несёт пункт: каждый сам указывает на фильм каталога.
        //
        // Оба id разрешаются отдельно и объединяются без повторов: id, который не попадает
        // в каталог, не отменяет совпадение по другому.
        val byId = listOfNotNull(
            item.imdbId?.let(catalog::byImdb),
            item.kinopoiskId?.let(catalog::byKinopoisk),
        ).distinctBy { it.wikidata ?: it }

        // Однозначно только тогда, когда все найденные по id фильмы совпадают.
        if (byId.size == 1) return Link.Found(byId[0])
        // Id указывают на разные фильмы — выбор за пользователем.
        if (byId.size > 1) return Link.Choose(byId)

        // Иначе ищем по нормализованным названию и оригинальному названию.
        val names = listOfNotNull(item.title, item.original).map { MovieSearch.norm(it) }
        /**
         * The title and the original title can find the same film twice. It is kept once, keyed by
         * wikidata or, without one, by title plus year.
         */
        val sameTitle = names.filter { it.isNotEmpty() }.distinct()
            .flatMap { n -> catalog.named(n) }
            .distinctBy { it.wikidata ?: (it.title + it.year) }
            // Фильм с другим известным id — не тот же, даже при совпадении названия.
            .filterNot { catalogFilm ->
                (catalogFilm.kinopoiskId != null && item.kinopoiskId != null &&
                    catalogFilm.kinopoiskId != item.kinopoiskId) ||
                    (catalogFilm.imdbId != null && item.imdbId != null && catalogFilm.imdbId != item.imdbId)
            }

        // Если год пункта известен, берём фильмы с близким годом; фильмы без года добавляются
        // к выбору.
        val y = item.year
        if (y != null) {
            // Close means within YEAR_SLACK: a list year of 1999 accepts catalog years 1998 to
            // 2000.
            val close = sameTitle.filter { it.year != null && abs(it.year - y) <= YEAR_SLACK }
            if (close.isEmpty()) {
                // Ничего близкого по году; остаются только фильмы без года.
                val unknownDate = sameTitle.filter { it.year == null }
                // Undated films cannot be ruled out by year, so they become the choice. If there
                // are none, nothing matches.
                return if (unknownDate.isEmpty()) Link.None else Link.Choose(unknownDate)
            }
            // Any undated film could be the same one, so even an exact-year match is not taken as
            // certain.
            if (sameTitle.any { it.year == null }) {
                return Link.Choose(close + sameTitle.filter { it.year == null })
            }
            val exact = close.filter { it.year == y }
            return when {
                // A single exact year wins over other close years. Two or more exact years, or
                // several close ones with no exact one, go to the user.
                exact.size == 1 -> Link.Found(exact[0])
                // Точного совпадения по году нет, но близкий фильм единственный.
                exact.isEmpty() && close.size == 1 -> Link.Found(close[0])
                else -> Link.Choose(close) // несколько близких — выбор за пользователем
            }
        }

        // Года у пункта нет — выбирать пользователю.
        return if (sameTitle.isEmpty()) Link.None else Link.Choose(sameTitle)
    }

    /**
     * Переносит поля найденного [film] в [item]; уже заполненные поля пункта сохраняются,
     * кроме `wikidata`, который берётся из фильма.
     */
    fun apply(item: MovieItem, film: FoundMovie): MovieItem {
        // Only wikidata prefers the film's value; every other field keeps what the item already
        // has.
        val wikidata = film.wikidata ?: item.wikidata
        val imdb = item.imdbId ?: film.imdbId
        val kp = item.kinopoiskId ?: film.kinopoiskId
        val genres = item.genres ?: film.genres
        val year = item.year ?: film.year
        val director = item.director ?: film.director
        val cast = item.cast ?: film.cast
        // Оригинальное название берётся из фильма, только если оно отличается от названия пункта.
        val original = item.original
            ?: film.original?.takeIf { MovieSearch.norm(it) != MovieSearch.norm(item.title) }

        // A linked item is no longer marked as absent from the catalog.
        return item.copy(
            original = original,
            year = year,
            director = director,
            cast = cast,
            kinopoiskId = kp,
            wikidata = wikidata,
            imdbId = imdb,
            genres = genres,
            notInCatalog = false,
        )
    }

    /**
     * Однозначно разрешаемые пункты списка получают дескриптор и справочные поля; неоднозначные
     * и ненайденные только учитываются в [Report]. Идемпотентен: уже связанные пункты пропускает.
     *
     * Возвращает связанные пункты и [Report].
     */
    fun linkAll(items: Collection<MovieItem>, catalog: LoadedCatalog): Pair<List<MovieItem>, Report> {
        // Only newly linked items are returned. Skipped, ambiguous and unfound items are not in
        // the result.
        val out = ArrayList<MovieItem>()
        var choose = 0
        var none = 0
        for (item in items) {
            // Пропускаем уже связанные и помеченные как отсутствующие в каталоге.
            if (item.wikidata != null || item.notInCatalog) continue
            when (val link = resolve(item, catalog)) {
                is Link.Found -> {
                    // Связываем только фильм с `wikidata`; без него пункт считается не найденным.
                    if (link.film.wikidata != null) out += apply(item, link.film) else none++
                }
                is Link.Choose -> choose++
                Link.None -> none++
            }
        }
        // Skipped items are counted nowhere, so the three totals can add up to less than
        // items.size.
        return out to Report(out.size, choose, none)
    }
}
