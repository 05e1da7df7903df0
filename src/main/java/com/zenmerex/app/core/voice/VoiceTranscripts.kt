/*
 * Keeps, per voice message id, the state of its transcription in a StateFlow map, plus a separate
 * set of ids whose finished text is folded away. load() merges the texts kept in the file into the
 * map, and states set before it finishes win over the kept ones. put() records a Done text and
 * rewrites the file with every Done text then in the map, while Working and Failed live only in
 * memory. With a null file nothing is read or written.
 */
package com.zenmerex.app.core.voice

import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.platform.writeReplacing
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * What is known of each voice message's words, by the message's id. Finished texts are kept in
 * [file], so a voice message is transcribed once.
 */
class VoiceTranscripts(private val file: File?) {
    sealed interface State {
        data object Working : State
        data class Done(val text: String) : State
        data class Failed(val message: String, val action: SttAction? = null) : State
    }

    private val _states = MutableStateFlow<Map<String, State>>(emptyMap())
    val states: StateFlow<Map<String, State>> = _states

    /** Done texts the reader folded away. */
    private val _folded = MutableStateFlow<Set<String>>(emptySet())
    val folded: StateFlow<Set<String>> = _folded

    /** Reads the kept texts; states set since stay as they are. */
    suspend fun load() {
        val f = file ?: return
        val kept = withContext(Dispatchers.IO) {
            // A missing or unreadable file, or JSON that is not an object, gives null, and load
            // returns with the map unchanged.
            runCatching { HJson.parseToJsonElement(f.readText()) as? JsonObject }.getOrNull()
        } ?: return
        // Only string values become Done; JSON null and non-string values are dropped.
        val texts = kept.mapNotNull { (id, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { id to State.Done(it) } }
        // The right-hand map wins on equal keys, so a kept "a" = Done("hi") does not replace a
        // current "a" = Working.
        _states.update { now -> texts.toMap() + now }
    }

    /**
     * Null for ids that are Working, Failed or unknown.
     */
    fun text(id: String): String? = (_states.value[id] as? State.Done)?.text

    fun working(id: String) = _states.update { it + (id to State.Working) }

    fun failed(id: String, message: String, action: SttAction?) =
        _states.update { it + (id to State.Failed(message, action)) }

    suspend fun put(id: String, text: String) {
        _states.update { it + (id to State.Done(text)) }
        val f = file ?: return
        // Taken after the update, so the new text is included, and the whole file is rewritten
        // from all Done states.
        val done = _states.value.mapNotNull { (k, s) -> (s as? State.Done)?.let { k to JsonPrimitive(it.text) } }.toMap()
        // A failed write is swallowed; the Done state stays in memory.
        withContext(Dispatchers.IO) { runCatching { f.writeReplacing(JsonObject(done).toString()) } }
    }

    fun fold(id: String, folded: Boolean) = _folded.update { if (folded) it + id else it - id }
}
