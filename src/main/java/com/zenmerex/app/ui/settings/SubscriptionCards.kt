package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.zenmerex.app.core.accounts.LimitCards
import com.zenmerex.app.core.sync.HappierClient

/**
 * The subscription cards of every agent that has readings or connected accounts: the computers'
 * own readings ([LimitCards.ownReading]) and the accounts added in the app, built by
 * [LimitCards.build]. Reads the usage again when it is stale.
 */
@Composable
fun rememberSubscriptionCards(client: HappierClient): List<LimitCards.Card> {
    val machines by client.machines.collectAsState()
    val usage by client.usage.collectAsState()
    val accounts by client.accounts.state.collectAsState()
    LaunchedEffect(client) { runCatching { client.refreshUsageIfStale() } }
    return remember(machines, usage, accounts) {
        val agents = (usage.values.map { it.providerId } + accounts.accounts.map { it.service.agentId }).distinct()
        agents.flatMap { agentId ->
            val readings = usage.values.filter { it.providerId == agentId }
            val mine = accounts.forAgent(agentId)
            val added = mine.map { it.profileId }.toSet()
            LimitCards.build(
                agentId,
                machines.values,
                direct = { machineId -> LimitCards.ownReading(readings.filter { it.machineId == machineId }, added) },
                accounts = mine,
                accountUsage = mine.mapNotNull { a ->
                    readings.filter { it.accountSubjectId == a.profileId }.maxByOrNull { it.fetchedAt }?.let { a.key to it }
                }.toMap(),
            )
        }
    }
}
