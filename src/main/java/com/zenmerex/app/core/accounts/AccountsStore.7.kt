package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonElement

class AccountsStore(private val api: Api) {
    // Keeps the agent's automatic group in step with its rotation: creates the group when
    // missing, otherwise adds, patches and disables members and updates the group policy,
    // re-reading the group after each member or policy change.
    internal suspend fun syncAutoGroup(agentId: String, enable: Boolean) {
        // Without a subscription for the agent there is nothing to sync, so the method returns
        // silently.
        val service = AccountService.subscriptionOf(agentId) ?: return
        val list = rotation(agentId)
        val current = Ref.ObjectRef<JsonElement>().apply { element = readAutoGroup(service) }
        val gid = "zenmerex-auto"
        // Auto-switch stays on once the stored group has it on, so passing enable = false never
        // turns it off.
        val autoSwitch = enable || current.element.get("policy").get("autoSwitch").getBool() == true
        val policy = jsonOf("strategy" to "priority", "autoSwitch" to autoSwitch)
        if (current.element == null) {
            // The remembered policy is cleared before the create and set only after the create
            // returns.
            rememberAutoPolicy(service, null)
            val wanted = list
            call {
                api.createGroup(
                    service.id,
                    jsonOf(
                        "groupId" to gid,
                        "displayName" to "ZenmeRex: переключение по лимиту",
                        "policy" to policy,
                        "members" to wanted.mapIndexed { idx, a ->
                            jsonOf("profileId" to a.profileId, "priority" to (idx + 1) * 10, "enabled" to true)
                        },
                        "activeProfileId" to wanted.firstOrNull()?.profileId,
                    ),
                )
            }
            rememberAutoPolicy(service, autoSwitch)
            return
        }
        // A group without a generation is treated as generation 0.
        val generation = Ref.LongRef().apply { element = current.element.get("generation").getLong() ?: 0L }
        // Members are keyed by profileId, with a missing id keyed as ""; if an id repeats, the
        // last entry wins.
        val members = current.element.get("members").getArr().orEmpty().associateBy { it.get("profileId").getStr().orEmpty() }
        for ((i, account) in list.withIndex()) {
            // Priorities step by 10 in rotation order, so the third account gets 30.
            val priority = (i + 1) * 10
            val found = members[account.profileId]
            if (found == null) {
                call { api.addMember(service.id, gid, jsonOf("profileId" to account.profileId, "priority" to priority, "enabled" to true, "expectedGeneration" to generation.element)) }
                // Each change is followed by a re-read, so the next request sends the updated
                // expectedGeneration.
                syncAutoGroupReread(current, this, service, generation)
            } else if (found["enabled"].getBool() == false || found["priority"].getLong() != priority.toLong()) {
                call { api.patchMember(service.id, gid, account.profileId, jsonOf("priority" to priority, "enabled" to true, "expectedGeneration" to generation.element)) }
                syncAutoGroupReread(current, this, service, generation)
            }
        }
        val wantedIds = list.map { it.profileId }.toSet()
        // This loop walks the members from the first read, not from the re-read group.
        for ((id, member) in members) {
            if (wantedIds.contains(id)) continue
            // A member with no enabled flag counts as enabled and gets disabled.
            if (member["enabled"].getBool() != false) {
                call { api.patchMember(service.id, gid, id, jsonOf("enabled" to false, "expectedGeneration" to generation.element)) }
                syncAutoGroupReread(current, this, service, generation)
            }
        }
        // The policy is compared against the group as last re-read.
        val latestAuto = enable || current.element.get("policy").get("autoSwitch").getBool() == true
        if (current.element.get("policy").get("autoSwitch").getBool() == latestAuto &&
            current.element.get("policy").get("strategy").getStr() == "priority"
        ) {
            return
        }
        rememberAutoPolicy(service, null)
        call {
            api.patchGroup(
                service.id,
                gid,
                jsonOf(
                    "policy" to jsonOf("strategy" to "priority", "autoSwitch" to latestAuto),
                    "expectedGeneration" to generation.element,
                ),
            )
        }
        rememberAutoPolicy(service, latestAuto)
        syncAutoGroupReread(current, this, service, generation)
    }
}
