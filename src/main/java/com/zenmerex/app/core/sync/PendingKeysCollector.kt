/*
 * Turns each settings object into the set of keys under its pending-group-creations entry and
 * emits that set downstream, once per upstream value.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.obj
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

/** Collector mapping the upstream settings value to its pending-group-creation keys. */
internal class PendingKeysCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val client: HappierClient,
) : FlowCollector<JsonObject> {
    override suspend fun emit(value: JsonObject) {
        // If obj gives null for the entry, an empty set is still emitted, so downstream sees that
        // no creations remain.
        downstream.emit((value[client.PENDING_GROUP_CREATIONS_KEY].obj ?: emptyMap()).keys.toSet())
    }
}
