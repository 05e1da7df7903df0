package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SetValuesFlow(
    private val source: Flow<Map<String, String>>,
) : Flow<Set<String>> {
    /**
     * Each collection re-collects source and emits every map's distinct values.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        source.collect(SetValuesCollector(collector))
    }
}
