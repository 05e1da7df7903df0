package com.zenmerex.app.core.movies

enum class MovieSort(val title: String) {
    Watched("По дате"),
    Rating("По оценке");

    /**
     * Latest watch date first, then latest created, then title; [Rating] puts
     * higher ratings ahead of that order.
     */
    fun sorted(items: Collection<MovieItem>): List<MovieItem> {
        // A missing watch date compares as an empty string, so undated cards come last.
        val recency = compareByDescending<MovieItem> { it.watched.orEmpty() }
            .thenByDescending { it.createdAt }
            .thenBy { it.title }
        return when (this) {
            Watched -> items.sortedWith(recency)
            // Unrated cards count as 0 and rank below any positive rating.
            Rating -> items.sortedWith(
                compareByDescending<MovieItem> { it.rating ?: 0 }.then(recency)
            )
        }
    }

    companion object {
        /**
         * An unknown or null name falls back to Watched.
         */
        fun of(name: String?): MovieSort =
            entries.firstOrNull { it.name == name } ?: Watched
    }
}
