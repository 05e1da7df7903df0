package com.zenmerex.app.core.people

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonObject

object OwnAssistants {
    /** Face-URL scheme for an own assistant: a face URL is `assistant:<pack>`. */
    const val FACE_SCHEME = "assistant:"

    /** The pack of an `assistant:<pack>` face URL; null for any other face URL. */
    fun packOf(url: String?) = url?.takeIf { it.startsWith(FACE_SCHEME) }?.removePrefix(FACE_SCHEME)

    /** The face URL for [pack]; a null [pack] gives the bare scheme. */
    fun faceUrl(pack: String?) = FACE_SCHEME + (pack ?: "")

    /**
     * Member id → assistant avatar key, read from `zenmerexMyAssistantsV1`. Only entries with a non-blank
     * `assistant` and a `claim` are kept.
     */
    fun botKeys(settings: JsonObject?): Map<String, String> {
        // A missing or non-object setting yields an empty map, so no member counts as a bot.
        val mine = settings["homeagentMyAssistantsV1"] as? JsonObject ?: emptyMap()
        return mine.entries.mapNotNull { (id, entry) ->
            val assistant = getStr(entry["assistant"])?.takeIf { !it.isBlank() }
            // Only the presence of `claim` is checked, not its value.
            if (assistant != null && getStr(entry["claim"]) != null) id to assistant else null
        }.toMap()
    }

    /** Member id → the listed assistant whose avatar key that member claims. */
    fun bots(settings: JsonObject?, sessions: Collection<SessionInfo>): Map<String, Assistants.Assistant> {
        val keys = botKeys(settings)
        if (keys.isEmpty()) return emptyMap()
        // If two assistants share an avatar key, the later one in the list wins.
        val byAvatar = Assistants.list(sessions, settings).associateBy { Assistants.avatarKey(it.session) }
        return keys.mapNotNull { (id, avatar) ->
            byAvatar[avatar]?.let { id to it }
        }.toMap()
    }

    /** The member id claiming assistant [a], or null. */
    fun botOf(settings: JsonObject?, a: Assistants.Assistant): String? {
        val avatar = Assistants.avatarKey(a.session) ?: return null
        // If several members claim the same avatar, the first entry in map order is returned.
        return botKeys(settings).entries.firstOrNull { it.value == avatar }?.key
    }

    /** A group counts when it was made in assistants; a 1:1 chat counts when one of [bots] is a member. */
    fun isOwnChat(s: SessionInfo, bots: Set<String>, myId: String? = null): Boolean {
        if (!People.isChat(s)) return false
        // Groups are judged by metadata alone, whatever [bots] holds.
        if (People.isGroup(s)) return PeopleGroups.madeInAssistants(s.metadata)
        return bots.isNotEmpty() && isBotChat(s, bots)
    }

    /** A 1:1 chat with one of [bots] among its members. */
    fun isBotChat(s: SessionInfo, bots: Set<String>): Boolean =
        People.isChat(s) && !People.isGroup(s) && People.members(s.metadata).any { bots.contains(it.id) }

    fun chats(sessions: Collection<SessionInfo>, settings: JsonObject?, myId: String? = null): List<SessionInfo> =
        People.visibleChats(sessions, settings).filter {
            // Only groups pass, so 1:1 bot chats never appear here; use [ownBusiness] for those.
            People.isGroup(it) && isOwnChat(it, botKeys(settings).keys, myId)
        }

    fun ownBusiness(sessions: Collection<SessionInfo>, settings: JsonObject?): List<SessionInfo> {
        // Read once, rather than once per chat as in [chats].
        val bots = botKeys(settings).keys
        return People.visibleChats(sessions, settings).filter { isOwnChat(it, bots) }
    }

    /** The visible 1:1 chat with the member claiming [a], or null. */
    fun botChat(sessions: Collection<SessionInfo>, settings: JsonObject?, a: Assistants.Assistant): SessionInfo? {
        val bot = botOf(settings, a) ?: return null
        return People.visibleChats(sessions, settings).firstOrNull { isBotChat(it, setOf(bot)) }
    }

    /** The assistant behind a bot chat, found through the first member that claims one. */
    fun assistantOfBotChat(s: SessionInfo, settings: JsonObject?, sessions: Collection<SessionInfo>): Assistants.Assistant? {
        val keys = botKeys(settings)
        // Returns early so the assistant list is only built for a real bot chat.
        if (keys.isEmpty() || !isBotChat(s, keys.keys)) return null
        val bots = bots(settings, sessions)
        // Null when the claimed avatar matches no listed assistant.
        return People.members(s.metadata).firstNotNullOfOrNull { bots[it.id] }
    }

    fun chatTitle(s: SessionInfo, myId: String?, names: Map<String, String>): String =
        People.chatName(s, myId, names)
}
