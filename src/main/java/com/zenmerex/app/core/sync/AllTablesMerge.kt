package com.zenmerex.app.core.sync

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.kv.SealedKvItems

private class AllTablesMerge : suspend (Map<String, SealedKvItems.Stored<TableItem>>, Map<String, TableItem>, Map<String, TableItem>) -> Map<String, TableItem> {
    override suspend fun invoke(
        stored: Map<String, SealedKvItems.Stored<TableItem>>,
        base: Map<String, TableItem>,
        overrides: Map<String, TableItem>
    ): Map<String, TableItem> {
        val storedItems = stored.mapValues { v -> v.value.item }
        // Later maps win on key clashes: overrides beat the stored items, which beat base.
        return base + storedItems + overrides
    }
}
