/*
 * Reads and writes the Compose state holders of the memory area editor, and runs editor actions in
 * a coroutine. runArea sets busy and clears the error before launching. The action then either
 * finishes or its failure becomes error text, and busy is reset afterwards in both cases. Callers
 * own the state holders and pass them in.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.net.ErrorText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each reader returns only the holder's current value, with no copy or default.
 */
private fun readArea(state: MutableState<MemoryBlocks.Areas>): MemoryBlocks.Areas = state.value

internal fun readText(state: MutableState<String>): String = state.value

internal fun readParts(state: MutableState<List<MemoryBlocks.Part>>): List<MemoryBlocks.Part> = state.value

internal fun readDraft(state: MutableState<String>): String = state.value

internal fun readStatus(state: MutableState<String>): String = state.value

private fun readPreview(state: MutableState<MemoryBlocks.Preview>): MemoryBlocks.Preview = state.value

private fun readQuery(state: MutableState<String>): String = state.value

private fun readSelected(state: MutableState<Set<String>>): Set<String> = state.value

private fun readFilter(state: MutableState<String>): String = state.value

private fun readChosen(state: MutableState<Set<String>>): Set<String> = state.value

private fun readError(state: MutableState<String?>): String? = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setErrorText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Runs one editor action and shows the failure when it fails. The message of the app's own
// failures is shown as it is; anything else goes through the shared mapping.
internal fun runArea(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    what: suspend () -> Unit,
) {
    // Both are set before launch, so the busy flag and the cleared error show at once, before the
    // coroutine starts.
    writeBusy(busy, true)
    setErrorText(error, null)
    scope.launch {
        runCatching { what() }
            .onFailure {
                // A typed failure whose message is null still goes through the shared mapping.
                val typed = (it is Connectome.Failed || it is MemoryBlocks.NameTaken) &&
                    it.message != null
                setErrorText(error, if (typed) it.message else ErrorText.of(it, "не получилось"))
            }
        // This runs after success or a caught failure alike, since runCatching absorbs the
        // exception.
        writeBusy(busy, false)
    }
}

/**
 * Only reorders the arguments for MemoryBlocks.islandWords.
 */
internal fun islandWords(words: (String) -> String, island: MemoryBlocks.Island): String =
    MemoryBlocks.islandWords(island, words)

// Calls the action with no arguments unless an action is already running.
private fun runIfIdle(busy: MutableState<Boolean>, action: (String?, String?) -> Unit) {
    // The action receives null for both parameters, and a call made while busy is dropped, not
    // queued.
    if (!busy.value) action(null, null)
}
