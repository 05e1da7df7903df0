package com.zenmerex.app.core.sync

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

/** Maps the upstream settings flow to the keys of its pending group creations. */
internal class PendingKeysFlow(
    private val upstream: Flow<JsonObject>,
    private val client: HappierClient,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collect subscribes to upstream afresh and emits one key set per settings value.
        upstream.collect(PendingKeysCollector(collector, client))
    }
}
