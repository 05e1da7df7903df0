package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonObject

/** Group chats of people: their title, picture, history setting and who may do what in them. */
object PeopleGroups {
    /** What the reader may do in a group: [owner] made it, [manage] is an admin, [add] may invite. */
    data class Rights(val owner: Boolean, val manage: Boolean, val add: Boolean)

    /** A service line of a group (a join, a leave, a rename) shown in place of a message. */
    data class Service(val text: String)

    /** The kind a group made from the assistants' page carries in its people metadata. */
    private const val KIND_ASSISTANTS = "assistants"

    /** The title as it is kept: spaces folded and trimmed, at most [People.NAME_MAX] characters; `null` when empty. */
    fun normalizeTitle(title: String): String? =
        title.replace(Regex("\\s+"), " ").trim().take(People.NAME_MAX).trim().takeIf { it.isNotEmpty() }

    fun historyLabel(visible: Boolean): String = if (visible) "Видна" else "Скрыта"

    fun historyHint(visible: Boolean): String =
        if (visible) "Новые участники видят прежние сообщения" else "Новые участники видят только новые сообщения"

    /** The group's picture, as its people metadata names it; `null` when it has none. */
    fun photo(metadata: JsonObject?): PeopleFiles.Ref? {
        val raw = metadata[People.META]["photo"] ?: return null
        val ref = PeopleFiles.parseRef(raw) ?: return null
        return ref.copy(kind = PeopleFiles.Kind.Image, mime = ref.mime ?: "image/jpeg")
    }

    /** A group made from the assistants' page. */
    fun madeInAssistants(metadata: JsonObject?): Boolean =
        getStr(metadata[People.META]["kind"]) == KIND_ASSISTANTS

    /** An admin may make another member an admin; the creator and the reader themselves are left alone. */
    fun mayPromote(rights: Rights, member: People.Member, myId: String?, creatorId: String?): Boolean =
        rights.manage && member.id != myId && member.id != creatorId && !member.admin

    /**
     * An admin may remove another member, but not the creator, and only the creator removes admins.
     */
    fun mayRemove(rights: Rights, member: People.Member, myId: String?, creatorId: String?, onlineIds: Set<String>): Boolean =
        rights.manage && member.id != myId && member.id != creatorId && (!member.admin || rights.owner)
}
