/*
 * Presents a flow of table maps as a flow of id and result-at lists by passing every source map
 * through TableResultsCollector.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.games.tables.TableItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TableResultsFlow(private val flow: Flow<Map<String, TableItem>>) : Flow<List<Pair<String, Long?>>> {
    /**
     * Each collector gets its own collection of the source flow.
     */
    override suspend fun collect(collector: FlowCollector<List<Pair<String, Long?>>>) = flow.collect(TableResultsCollector(collector))
}
