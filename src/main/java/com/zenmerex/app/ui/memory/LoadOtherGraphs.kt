/*
 * Starts one child coroutine per listed spot, except the current one, to load that spot's graph
 * and merge it into the shared map by key.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.loadOtherGraphs(
    spots: List<ConnectomeSpot>,
    keys: List<String>,
    spot: ConnectomeSpot?,
    client: HappierClient,
    graphs: MutableState<Map<String, Connectome.Graph>>,
) {
    for (other in spots) {
        if (other.key !in keys || other.key == spot?.key) continue
        launch {
            // A failed load is dropped silently, so that key stays absent from the map.
            runCatching { Connectome.graph(client, other.machineId, other.key) }
                .onSuccess { g ->
                    graphs.value = graphs.value + (other.key to g)
                }
        }
    }
}
