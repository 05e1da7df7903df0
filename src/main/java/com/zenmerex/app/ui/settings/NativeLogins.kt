package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.accounts.AccountChoices
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Per-(machine, agent) native-CLI account/login probe, cached for a few minutes.
 * Probes via [AgentTools.detect].
 */
internal object NativeLogins {
    /**
     * Key is "machineId|agentId"; value is (probe time in ms, login). A null login is cached too,
     * so "not found" also counts as fresh.
     */
    private val known = MutableStateFlow<Map<String, Pair<Long, AccountChoices.NativeLogin?>>>(emptyMap())
    private const val TTL = 5L * 60_000

    suspend fun of(client: HappierClient, machineId: String, agentId: String): AccountChoices.NativeLogin? {
        val key = "$machineId|$agentId"
        // A fresh entry is returned even when its login is null.
        known.value[key]?.takeIf { System.currentTimeMillis() - it.first < TTL }?.let { return it.second }
        // Inactive or unknown machine: fall back to whatever was cached last, without probing.
        val m = client.machines.value[machineId]
        if (m == null || !m.active) return known.value[key]?.second
        // Any probe failure becomes null and is cached below, so it is not retried for five
        // minutes.
        val found = try {
            AgentTools.detect(client, machineId, only = listOf(agentId))[agentId]
        } catch (_: Throwable) { null }
        val login = found?.let { AccountChoices.NativeLogin(it.account, it.loggedIn) }
        known.value = known.value + (key to (System.currentTimeMillis() to login))
        return login
    }
}
