package com.zenmerex.app.ui.memory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.ui.common.GroupRow

/** A search hit row at index [i], placed in a [GroupRow] sized by [hits]. */
@Composable
internal fun LazyItemScope.HitItemContent(
    items: List<Connectome.Hit>,
    hits: List<Connectome.Hit>,
    graph: Connectome.Graph,
    onOpen: (Connectome.Hit) -> Unit,
    i: Int,
) {
    val r = items[i]
    // The row comes from items, but its group position is counted against hits.size.
    GroupRow(i, hits.size) {
        HitRowContent(r, graph, onOpen)
    }
}
