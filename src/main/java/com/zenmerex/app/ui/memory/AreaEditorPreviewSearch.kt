/*
 * Runs a meaning-based island preview for the captured query sent and, if the live query still
 * matches, publishes the result into the editor's Compose states.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient

/** Поиск по смыслу: какие острова относятся к отправленному запросу. Устаревший ответ отбрасывается. */
internal class AreaEditorPreviewSearch(
    private val client: HappierClient,
    private val block: MemoryBlocks.Block,
    private val sent: String,
    private val queryState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val previewState: MutableState<MemoryBlocks.Preview?>,
    private val previewOfState: MutableState<String>,
    private val pickedState: MutableState<Set<String>>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val p = MemoryBlocks.preview(client, block.machineId, block.id, sent)
        // A reply for text the user has since changed is dropped, leaving the newer state
        // untouched.
        if (queryState.value.trim() != sent) return
        if (p == null) errorState.value = "Поиск по смыслу на этом компьютере ещё не готов — попробуйте позже."
        previewState.value = p
        previewOfState.value = sent
        // Every returned island starts picked; a null preview clears the picks to an empty set.
        pickedState.value = p?.islands?.map { it.id }?.toSet().orEmpty()
    }
}
