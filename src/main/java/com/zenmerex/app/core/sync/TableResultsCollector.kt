/*
 * Turns each table map into a list of id and result-at pairs, in the map's iteration order.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.games.tables.TableItem
import kotlinx.coroutines.flow.FlowCollector

class TableResultsCollector(private val collector: FlowCollector<List<Pair<String, Long?>>>) : FlowCollector<Map<String, TableItem>> {
    override suspend fun emit(value: Map<String, TableItem>) {
        // A table with no result still appears in the list, paired with null.
        collector.emit(value.values.map { it.id to it.result?.at })
    }
}
