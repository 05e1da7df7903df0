/*
 * Turns every pair it receives into a Unit emission on the wrapped collector.
 */
package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class PairToUnitCollector(
  private val collector: FlowCollector<Unit>,
) : FlowCollector<Pair<*, *>> {
  override suspend fun emit(value: Pair<*, *>) {
    collector.emit(Unit)
  }
}
