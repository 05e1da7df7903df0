package com.zenmerex.app.core.sync

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

/**
 * Reacts to each sessions/settings pair. Settings whose names and roles still need
 * migrating are updated first; otherwise section migrations start for due assistants
 * on active machines, and drifted sessions are renamed to their derived names, at
 * most once a minute per session.
 */
internal class TitleCollector(
        private val scope: CoroutineScope,
        private val owner: AssistantTitles,
) : FlowCollector<Pair<Map<String, SessionInfo>, JsonObject?>> {
    override suspend fun emit(value: Pair<Map<String, SessionInfo>, JsonObject?>) {
        val (map, config) = value
        if (config == null) return
        val migrated = Assistants.migrateNameRoles(config, map.values)
        if (migrated != config) {
            try {
                // The update migrates the live settings and sessions rather than this snapshot,
                // which may be stale by then.
                owner.client.updateAccountSettings { current ->
                    Assistants.migrateNameRoles(current, owner.client.sessions.value.values)
                }
            } catch (error: Throwable) {
                AppLog.w("AssistantTitles", "name and role transition", error)
            }
            // Nothing else runs for this pair while its settings still need migrating.
            return
        }
        for (assistant in Assistants.list(map.values, config)) {
            val key = Assistants.avatarKey(assistant.session) ?: continue
            val machine = owner.client.machines.value[assistant.session.machineId]
                ?: continue
            if (!machine.active) continue
            val due = AssistantTitles.due(config, assistant, key, machine)
                ?: continue
            // add fails while the tag is already claimed, so each tag has at most one running
            // retry.
            if (!owner.migrating.add(due.tag)) continue
            scope.launch { owner.retrySections(assistant, key, due) }
        }
        val now = System.currentTimeMillis()
        val due = AssistantTitles.drifted(map.values, config).filter { info ->
            (owner.tried[info.id] ?: 0L) < now - 60_000L
        }
        if (due.isEmpty()) return
        delay(2_000L)
        for (info in due) {
            // After the pause, the session and settings are read again, so renames use current
            // values.
            val session = owner.client.sessions.value[info.id] ?: continue
            val target = Assistants.nameOf(
                owner.client.accountSettings.value, session)
            if (session.title != target && target.isNotBlank()) {
                // Marked before the attempt, so a failing rename waits a minute before the next one.
                owner.tried[info.id] = System.currentTimeMillis()
                try {
                    owner.client.rename(info.id, target)
                } catch (error: Throwable) {
                    AppLog.w("AssistantTitles", "title of ${info.id}", error)
                }
            }
        }
    }
}
