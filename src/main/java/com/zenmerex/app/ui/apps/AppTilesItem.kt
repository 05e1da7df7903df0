/*
 * Draws the tile at a grid index, taking its mark from the map and lighting it when its space is
 * the open one; taps report that space.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.zenmerex.app.ui.shell.Space
import com.zenmerex.app.ui.shell.SpaceMark

// Grid item content for a mini app tile.
private class AppTilesItem(
    private val items: List<MiniApp>,
    private val marks: Map<Space, SpaceMark>,
    private val openSpace: Space?,
    private val onOpen: (Space) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // Indexes must be within items, or this lookup throws.
        val app = items[index]
        // Apps missing from marks show SpaceMark.None, and a null openSpace lights no tile.
        AppTile(
            app = app,
            mark = marks[app.space] ?: SpaceMark.None,
            lit = app.space == openSpace,
            onClick = { onOpen(app.space) },
        )
    }
}
