/*
 * Keeps a map from session id to failure key for hidden failures. The map starts from JSON text
 * and is passed to the save callback as JSON after each change.
 */
package com.zenmerex.app.core.inbox

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class InboxFailures(json: String? = null, private val save: (String) -> Unit = {}) {
    // Null, empty or malformed JSON all become an empty map instead of throwing.
    private val state = MutableStateFlow(runCatching {
        Json.decodeFromString<Map<String, String>>(json.orEmpty())
    }.getOrElse { emptyMap() })
    val hidden: StateFlow<Map<String, String>> = state

    // Each session holds one entry, so hiding a later failure of the same session replaces its
    // key.
    fun hide(failure: InboxModel.Failure) {
        state.value = state.value + (failure.session.id to failure.key)
        save(Json.encodeToString(state.value))
    }
}
