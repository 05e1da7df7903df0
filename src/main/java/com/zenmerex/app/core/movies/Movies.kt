package com.zenmerex.app.core.movies

import java.net.URLEncoder

/**
 * Ссылка на страницу фильма в кинопоиске: прямая, когда известен веб-id, иначе —
 * поиск.
 */
fun kinopoiskUrl(id: Long?, title: String, year: Int?) = if (id != null) {
    "https://www.kinopoisk.ru/film/$id/"
} else {
    // Year joins the title after a space when present; form encoding turns that space into plus.
    val q = URLEncoder.encode(listOfNotNull(title, year?.toString()).joinToString(" "), "UTF-8")
    "https://www.kinopoisk.ru/index.php?kp_query=$q"
}

/** Страница фильма на imdb по его титул-id. */
fun imdbUrl(id: String) = "https://www.imdb.com/title/$id/"
