/*
 * Wraps a pair flow as a Unit flow; collecting it collects the source through PairToUnitCollector.
 */
package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class PairToUnitFlow(
  private val source: Flow<Pair<*, *>>,
) : Flow<Unit> {
  override suspend fun collect(collector: FlowCollector<Unit>) {
    source.collect(PairToUnitCollector(collector))
  }
}
