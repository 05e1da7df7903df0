/*
 * Orders PlayItems by at, largest first, by swapping compareValues arguments.
 */
package com.zenmerex.app.core.player

private val rebuildMusicAtDescending = Comparator<PlayItem> { a, b -> compareValues(b.at, a.at) }
