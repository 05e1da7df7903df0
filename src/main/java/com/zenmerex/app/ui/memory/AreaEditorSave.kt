/*
 * Saves the area's trimmed name and parts and finds the area in the reply to record its id. If
 * enableFor is set, it also adds the area to that agent's open list in the block, then calls
 * onDone.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient

/** Сохранить раздел; если задан enableFor, открыть раздел этому агенту в связке. */
internal class AreaEditorSave(
    private val client: HappierClient,
    private val block: MemoryBlocks.Block,
    private val enableFor: String?,
    private val onDone: (MemoryBlocks.Area?, MemoryBlocks.Block?) -> Unit,
    private val nameState: MutableState<String>,
    private val idState: MutableState<String?>,
    private val partsState: MutableState<List<MemoryBlocks.Part>>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val name = nameState.value.trim()
        val resp = MemoryBlocks.saveArea(client, block.machineId, block.id, idState.value, name, partsState.value)
        // Finds nothing when idState is null or its id is absent from the reply; the name match
        // then decides.
        var area = resp.areas.firstOrNull { it.id == idState.value }
        // Нет совпадения по id — ищем раздел по нормализованному имени.
        if (area == null) {
            // Example: "My   Notes" becomes "my notes", which matches a stored "MY Notes".
            val n = name.lowercase().replace(Regex("\\s+"), " ")
            area = resp.areas.firstOrNull { it.name.lowercase().replace(Regex("\\s+"), " ") == n }
        }
        if (area != null) idState.value = area.id
        var updated: MemoryBlocks.Block? = null
        val found = area
        val agent = enableFor
        if (found != null && agent != null) {
            // The list is read fresh, so the check uses the current open lists.
            val cur = MemoryBlocks.list(client, block.machineId).firstOrNull { it.id == block.id }
            if (cur != null && found.id !in cur.openTo(agent)) {
                val newTo = (cur.openTo(agent) + found.id).distinct()
                updated = MemoryBlocks.setOpen(client, block.machineId, block.id, agent, newTo)
            } else {
                // If the area is already open or the block is missing (cur is null), onDone gets
                // cur unchanged.
                updated = cur
            }
        }
        onDone(found, updated)
    }
}
