package com.zenmerex.app.core.movies

/** По поиску можно идти и через «фильмы с ним» — по режиссёру, составу, студии. */
enum class MovieRole(val title: String) {
    Actor("актёр"),
    Director("режиссёр"),
    Studio("студия");

    /**
     * Имена, которые можно нажать: каждое ведёт на свои фильмы. [FoundMovie] хранит их одной
     * строкой через «, » — здесь это разнимается обратно.
     */
    fun of(film: FoundMovie): List<String> = when (this) {
        Actor -> film.cast?.split(", ") ?: emptyList()
        Director -> film.director?.split(", ") ?: emptyList()
        // A non-empty studios list wins. Otherwise the single studio is used, or nothing.
        Studio -> film.studios.ifEmpty { listOfNotNull(film.studio) }
    }

    companion object {
        /**
         * Matches the enum name such as "Actor", not the title. Null or unknown gives null.
         */
        fun of(name: String?): MovieRole? = entries.find { it.name == name }
    }
}
