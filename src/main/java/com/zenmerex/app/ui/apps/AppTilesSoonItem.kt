package com.zenmerex.app.ui.apps

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

// Grid item content for an app that is not available yet.
private class AppTilesSoonItem(
    private val items: List<SoonApp>,
    private val onSoon: (SoonApp) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val app = items[index]
        // The click hands onSoon the whole SoonApp captured for this index.
        SoonTile(app = app, onClick = { onSoon(app) })
    }
}
