/*
 * Orders PlayItems by their at value, smallest first, using compareValues.
 */
package com.zenmerex.app.core.player

private val rebuildMusicAtAscending = Comparator<PlayItem> { a, b -> compareValues(a.at, b.at) }
