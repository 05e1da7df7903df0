/*
 * Holds the assistant the user is still editing as an immutable record, turns it into a versioned
 * JSON object and back, and keeps it as a pref string under one fixed key. save writes an empty
 * string for an empty draft, and load parses whatever is stored, so text that fails to parse comes
 * back as a default draft.
 */
package com.zenmerex.app.core.assistants

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import kotlinx.serialization.json.JsonObject

/**
 * Draft of the assistant the user is editing, persisted in prefs under [KEY].
 */
data class AssistantDraft(
    val name: String = "",
    val about: String = "",
    val own: String? = null,
    val machine: String? = null,
    val avatar: String? = null,
    val memoryMode: Assistants.MemoryMode = Assistants.MemoryMode.Own,
    val agent: String? = null,
    val model: String? = null,
) {
    /**
     * machine, agent and model are not checked, so a draft with only those set still counts as
     * empty, and save drops them.
     */
    val isEmpty get() =
        name.isBlank() && about.isBlank() && own.isNullOrBlank() &&
            avatar == null && memoryMode == Assistants.MemoryMode.Own

    /**
     * "v" marks the format version, and parse does not read it.
     */
    fun toJson(): String = hJson.encodeToString(
        JsonObject.serializer(),
        jsonOf(
            "v" to 1,
            "name" to name,
            "about" to about,
            "own" to own,
            "machine" to machine,
            "avatar" to avatar,
            "memoryMode" to memoryMode.id,
            "agent" to agent,
            "model" to model,
        ),
    )

    companion object {
        const val KEY = "__newAssistant"

        // Falls back to an empty draft when the text cannot be parsed.
        fun parse(text: String): AssistantDraft = runCatching {
            // The cast throws for JSON that is not an object, such as an array, and runCatching
            // turns that into the default draft.
            val o = hJson.parseToJsonElement(text) as JsonObject
            AssistantDraft(
                name = getStr(o["name"]).orEmpty(),
                about = getStr(o["about"]).orEmpty(),
                own = getStr(o["own"]),
                machine = getStr(o["machine"]),
                avatar = getStr(o["avatar"]),
                memoryMode = Assistants.memoryMode(getStr(o["memoryMode"])),
                agent = getStr(o["agent"]),
                model = getStr(o["model"]),
            )
        }.getOrDefault(AssistantDraft())

        fun load(prefs: AppPrefs): AssistantDraft = parse(prefs.draft(KEY))
        fun save(prefs: AppPrefs, draft: AssistantDraft) {
            // An empty draft is stored as an empty string.
            prefs.setDraft(KEY, if (draft.isEmpty) "" else draft.toJson())
        }
        // Writes the same empty string that save uses for an empty draft.
        fun clear(prefs: AppPrefs) = prefs.setDraft(KEY, "")
    }
}
