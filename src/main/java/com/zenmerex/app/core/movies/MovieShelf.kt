package com.zenmerex.app.core.movies

// A shelf shows one or more stored statuses. «Просмотренные» shows both
// Watched and Rewatch cards.
enum class MovieShelf(
    val title: String,
    val status: MovieStatus,
    val statuses: Set<MovieStatus> = setOf(status),
) {
    Want("Хочу посмотреть", MovieStatus.Want),
    /**
     * Rewatch cards therefore show on both this shelf and the Rewatch shelf.
     */
    Watched("Просмотренные", MovieStatus.Watched, setOf(MovieStatus.Watched, MovieStatus.Rewatch)),
    Rewatch("Посмотреть ещё раз", MovieStatus.Rewatch),
    Unsure("Не помню", MovieStatus.Unsure),
    Skip("Не смотрел", MovieStatus.Skip);

    /** True when [m] is marked and its state is one of [statuses]. */
    fun has(m: MovieItem): Boolean =
        !m.unmarked && m.state in statuses

    /** Seen cards order by the picker, the rest by last update, then title. */
    fun order(items: Collection<MovieItem>, sort: MovieSort): List<MovieItem> =
        if (seen) sort.sorted(items)
        else items.sortedWith(
            compareByDescending<MovieItem> { it.updatedAt }.thenBy { it.title }
        )

    /** True when every status on this shelf counts as seen. */
    val seen: Boolean
        get() = statuses.all(MovieStatus::seen)

    companion object {
        // Unknown or null names give null here, unlike MovieSort.of, which falls back to a
        // default.
        fun of(name: String?): MovieShelf? =
            entries.firstOrNull { it.name == name }
    }
}
