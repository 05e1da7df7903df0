/*
 * Models a game participant, either a human or an assistant, and converts it to and from a JSON
 * object. from accepts only a kind of human or assistant, and an assistant must also carry an
 * assistant key. Any other fields are kept in extra, so toJson writes them back alongside the
 * known ones.
 */
package com.zenmerex.app.core.games

import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class GamePlayer(
    val kind: String,
    val name: String? = null,
    val assistant: String? = null,
    val agent: String? = null,
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    val isAssistant: Boolean get() = kind == ASSISTANT

    /**
     * Extra goes in first so the known fields overwrite same-named entries, and a null known field
     * also removes any copy left in extra.
     */
    fun toJson(): JsonObject = JsonObject(buildMap {
        putAll(extra)
        put("kind", JsonPrimitive(kind))
        if (name != null) put("name", JsonPrimitive(name)) else remove("name")
        if (assistant != null) put("assistant", JsonPrimitive(assistant)) else remove("assistant")
        if (agent != null) put("agent", JsonPrimitive(agent)) else remove("agent")
    })

    companion object {
        const val HUMAN = "human"
        const val ASSISTANT = "assistant"

        // A blank name is stored as null here and in assistant, so toJson leaves the key out.
        fun human(name: String?): GamePlayer =
            GamePlayer(kind = HUMAN, name = name?.ifBlank { null })

        fun assistant(key: String, name: String?, agent: String? = null): GamePlayer =
            GamePlayer(
                kind = ASSISTANT,
                name = name?.ifBlank { null },
                assistant = key,
                agent = agent,
            )

        fun from(json: JsonElement?): GamePlayer? {
            val obj = json.obj ?: return null
            val kind = obj["kind"].str?.takeIf { it == HUMAN || it == ASSISTANT } ?: return null
            if (kind == ASSISTANT && obj["assistant"].str == null) return null
            return GamePlayer(
                kind = kind,
                name = obj["name"].str,
                assistant = obj["assistant"].str,
                agent = obj["agent"].str,
                extra = obj - setOf("kind", "name", "assistant", "agent"),
            )
        }
    }
}
