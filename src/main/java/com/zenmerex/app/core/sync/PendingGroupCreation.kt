package com.zenmerex.app.core.sync

import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.model.with
import kotlinx.serialization.json.JsonObject

/**
 * A group creation that still waits, as the account settings keep it under
 * [HappierClient.PENDING_GROUP_CREATIONS_KEY] by its creation uuid: what [HappierClient.createPeopleGroup]
 * was asked to make.
 */
internal data class PendingGroupCreation(
    val title: String,
    val memberIds: List<String>,
    val kind: String?,
    val bindings: Map<String, String>,
    val profiles: Map<String, TeamProfiles.Profile>,
    val connecting: List<String>,
)

/** This record as a [PendingGroupCreation]; missing fields are empty. */
internal fun JsonObject.pendingGroupCreation() = PendingGroupCreation(
    title = this["title"].str.orEmpty(),
    memberIds = this["memberIds"].arr.orEmpty().mapNotNull { it.str },
    kind = this["kind"].str,
    bindings = this["bindings"].obj.orEmpty().mapNotNull { (k, v) -> v.str?.let { k to it } }.toMap(),
    profiles = this["profiles"].obj.orEmpty().mapValues { TeamProfiles.Profile.of(it.value) },
    connecting = this["connecting"].arr.orEmpty().mapNotNull { it.str },
)

/**
 * Makes the group of [pending] under its creation uuid [key] (the relay finds the group a first try
 * already made), with the members still among the friends, then drops the record.
 */
internal suspend fun HappierClient.finishGroupCreation(key: String, pending: PendingGroupCreation) {
    val friends = friends()
    createPeopleGroup(
        pending.title, pending.memberIds.mapNotNull { id -> friends.firstOrNull { it.id == id } }, uuid = key,
        kind = pending.kind, memberBindings = pending.bindings, teamProfiles = pending.profiles, connectingTeams = pending.connecting,
    )
    updateAccountSettings { s -> s.with(PENDING_GROUP_CREATIONS_KEY, s[PENDING_GROUP_CREATIONS_KEY].obj?.let { JsonObject(it - key) }) }
}
