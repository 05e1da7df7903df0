package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class SetValuesCollector(
    private val collector: FlowCollector<Set<String>>,
) : FlowCollector<Map<String, String>> {
    /**
     * Forwards only the map's distinct values; keys are dropped, duplicates collapse.
     */
    override suspend fun emit(value: Map<String, String>) = collector.emit(value.values.toSet())
}
