/*
 * Sends one id and result-at list downstream for each table map it receives.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.games.tables.TableItem
import kotlinx.coroutines.flow.FlowCollector

class TableResultsCollector2(private val collector: FlowCollector<List<Pair<String, Long?>>>) : FlowCollector<Map<String, TableItem>> {
    override suspend fun emit(value: Map<String, TableItem>) {
        // Tables with a null result are kept and paired with null, so the list is as long as the
        // map.
        collector.emit(value.values.map { it.id to it.result?.at })
    }
}
