/*
 * Holds a film's nullable WikiFacts and KinopoiskRating plus a reading flag.
 */
package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.KinopoiskRating
import com.zenmerex.app.core.movies.WikiFacts

class FilmFacts(val facts: WikiFacts?, val kinopoisk: KinopoiskRating?, val reading: Boolean)
