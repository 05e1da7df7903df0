package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.settings.AccountPins
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object Assistants {

    /** Store the chosen avatar PACK name for a key, preserving
     *  other avatars + the shared v. pack=null clears it. */
    fun withAvatar(settings: JsonObject, key: String, pack: String?): JsonObject {
        // A missing or non-object registry starts from empty instead of failing.
        val reg = settings["homeagentAssistantsV1"] as? JsonObject ?: JsonObject(emptyMap())
        val regMap = reg.toMutableMap()
        val av = regMap["avatars"] as? JsonObject ?: JsonObject(emptyMap())
        val avMap = av.toMutableMap()
        // A null pack leaves an empty object under the key rather than removing it.
        avMap[key] = JsonObject(if (pack == null) emptyMap() else mapOf("pack" to JsonPrimitive(pack)))
        regMap["v"] = JsonPrimitive(1)
        regMap["avatars"] = JsonObject(avMap)
        val settingsMap = settings.toMutableMap()
        settingsMap["homeagentAssistantsV1"] = JsonObject(regMap)
        return JsonObject(settingsMap)
    }

    // ── Pinning (account-level) ──

    private val pins = AccountPins("pinned", "homeagentAssistantsV1")

    /** The pinned assistant keys. */
    fun pinnedKeys(settings: JsonObject?): List<String> = pins.keys(settings)

    fun isPinned(settings: JsonObject?, key: String): Boolean = pins.contains(settings, key)

    /** A settings object with [key] pinned (or unpinned). */
    fun withPinned(settings: JsonObject, key: String, pinned: Boolean): JsonObject =
        pins.withPinned(settings, key, pinned)

    /** The poppable assistant for a session, or null when it isn't one. */
    fun of(session: SessionInfo, settings: JsonObject? = null): Assistant? {
        val slug = assistantSlug(session) ?: return null
        return Assistant(
            session,
            slug,
            avatarOf(settings, session),
            nameOf(settings, session),
            roleOf(settings, session),
        )
    }

    /**
     * [s] is one of MY OWN chats: an owned session (no access level or
     * "owner"), NOT a People chat and NOT a team double.
     */
    fun isOwnChat(s: SessionInfo): Boolean {
        // A null access level counts as owned.
        val own = s.accessLevel == null || s.accessLevel == "owner"
        return own && !People.isChat(s) && !isTeamDouble(s)
    }

    /**
     * My own assistants, grouped and ordered by [list].
     */
    fun own(sessions: Collection<SessionInfo>, settings: JsonObject? = null): List<Assistant> =
        list(sessions.filter { isOwnChat(it) }, settings)

    /**
     * Assistant chats poppable as bubbles: one per (machine,path) — an assistant's
     * chat is the latest-active session at that path — ordered pinned-first
     * then most-recently-active.
     */
    fun list(sessions: Collection<SessionInfo>, settings: JsonObject? = null): List<Assistant> {
        val pinned = pinnedKeys(settings)
        return sessions
            .filter { it.archivedAt == null && isAssistant(it) }
            .groupBy { "${it.machineId ?: ""}|${RemotePath.norm(it.path ?: "")}" }
            .mapNotNull { (_, group) ->
                of(group.maxWith(compareBy<SessionInfo> { it.lastActivityAt }
                    .thenBy { it.createdAt }), settings)
            }
            .sortedWith(
                compareBy<Assistant> { it.slug !in pinned }
                    .thenByDescending { it.chatSession.lastActivityAt }
                    .thenBy { it.slug },
            )
    }

}
