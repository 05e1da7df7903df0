package com.zenmerex.app.core.sync

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.kv.SealedKvItems

private class AllTablesMerge : suspend (Map<String, SealedKvItems.Stored<TableItem>>, Map<String, TableItem>, Map<String, TableItem>) -> Map<String, TableItem> {
    override suspend fun invoke(
        p1: Map<String, SealedKvItems.Stored<TableItem>>,
        p2: Map<String, TableItem>,
        p3: Map<String, TableItem>
    ): Map<String, TableItem> {
        val map3 = p1.mapValues { v -> v.value.item }
        // Later maps win on key clashes: p3 overrides the stored p1 items, which override p2.
        return p2 + map3 + p3
    }
}
