package com.zenmerex.app.core.movies

/**
 * Краткие справочные данные о фильме: кусок текста, миниатюра, ссылка на
 * страницу и язык.
 */
data class WikiFacts(
    val extract: String?,
    val imageUrl: String?,
    val pageUrl: String?,
    val lang: String?,
)
