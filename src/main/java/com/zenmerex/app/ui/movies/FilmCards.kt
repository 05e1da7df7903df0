/*
 * Pairs the sync client with a callback that opens a film link.
 */
package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.FilmLinks
import com.zenmerex.app.core.sync.HappierClient

class FilmCards(
    val client: HappierClient,
    val open: (FilmLinks.Link) -> Unit
)
