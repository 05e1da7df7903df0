/*
 * Handles each emitted Unit by refreshing the client's state, with a shared boolean ref marking
 * whether this is the first emission. Memory votes refresh in the background whenever wanted. A
 * full refresh runs on every later emission, and on the first only when a baseline is needed.
 * Later emissions also reload the profile, names, member cards and each domain, then bump the
 * people version.
 */
package com.zenmerex.app.core.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class ReconnectCollector(
    private val first: Ref.BooleanRef,
    private val client: HappierClient,
    private val launchScope: CoroutineScope,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        val reopened = first
        val client = client
            // The flag is read before it is cleared, so only the first emit sees true and every
            // later one is treated as a reconnect.
            val initial = reopened.element
            reopened.element = false
            if (client.memoryVotesWanted()) client.scope.launch { client.refreshMemoryVotes() }
            // The first connection only refreshes when live work notices still need a baseline.
            if (!initial || client.liveWorkNotices.needsBaseline(client.socket.connection)) {
                client.refreshAll()
                if (!initial) {
                    client.profileMayHaveChanged()
                    // Reload the cached names on reconnect.
                    if (client._names.value.isNotEmpty()) client.scope.launch { client.loadNames() }
                    // Failures are ignored so the remaining domains still reload.
                    runCatching { client.flushMemberCards() }
                    runCatching { client.plans.load() }
                    runCatching { client.movies.load() }
                    runCatching { client.games.load() }
                    runCatching { client.tables.load() }
                    runCatching { client.tasks.load() }
                    runCatching { client.achievements.load() }
                    runCatching { client.inbox.load() }
                    // This runs after every load attempt, including failed ones, so the version
                    // rises by one per reconnect, for example from 3 to 4.
                    client._peopleVersion.update { it + 1 }
                }
            }
    }

}
