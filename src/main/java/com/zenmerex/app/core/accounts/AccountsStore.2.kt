package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Holds the connected accounts derived from the profile and settings, plus per-account usage.
class AccountsStore(
  relay: Api,
  private val profile: StateFlow<JsonElement?>,
  private val settings: StateFlow<JsonObject?>,
  scope: CoroutineScope,
  private val now: () -> Long = System::currentTimeMillis,
) {
  /** Relay calls made on behalf of this store. */
  private val api: Api = object : Api by relay {}

  /** Per-agent auto-switch policy; `null` until it has been read. */
  private val autoSwitchPolicies = MutableStateFlow(ConnectedAccounts.AGENTS.associateWith { null as Boolean? })

  // We keep the remote values fetched separately on top of the live profile, so that they don't
  // get lost between refreshes.
  private val _state = MutableStateFlow(compute(profile.value, settings.value))
  val state: StateFlow<ConnectedAccounts.State> = _state
  private fun compute(
    p: JsonElement?,
    s: JsonObject?,
  ): ConnectedAccounts.State =
    if (p == null) {
      ConnectedAccounts.State(loaded = false)
    } else {
      ConnectedAccounts.parse(p, s)
    }.copy(autoSwitchPolicies = autoSwitchPolicies.value)

  init {
    scope.launch {
      // The policies value is ignored because compute reads it directly. It is combined only so a
      // policy change triggers a recompute.
      combine(profile, this@AccountsStore.settings, autoSwitchPolicies) { p, s, _ -> compute(p, s) }
        .collect { _state.value = it }
    }
    scope.launch {
      profile.collect { p ->
        val new = p != null
        // Launched separately so a slow refresh doesn't hold up later profile emissions.
        if (new && !state.value.isLoggedIn) launch { refresh() }
      }
    }
  }

  private fun recompute() {
    _state.value = compute(profile.value, settings.value)
  }

  private val _usage = MutableStateFlow<Map<String, ProviderUsage>>(emptyMap())
  val usage: StateFlow<Map<String, ProviderUsage>> = _usage

  @Volatile
  private var usageAt = 0L

  // This refreshes the usage for the linked accounts. Each account refreshes on its own; one
  // account failing never stops the others, and nothing is reported.
  suspend fun refreshUsage(maxAgeMs: Long = 60_000L) {
    // usageAt is stamped before any fetch, so calls within maxAgeMs return early even if every
    // fetch fails. With maxAgeMs 60_000 and a stamp at 10_000, calls before 70_000 do nothing.
    if (now() - usageAt < maxAgeMs) return
    usageAt = now()
    for (account in state.value.accounts) {
      val u =
        runCatching {
          api.usage(account.service.id, account.profileId, account.service.agentId)
        }.getOrNull() ?: continue
      // A failing account keeps its last stored usage instead of being cleared.
      _usage.update { it + (account.key to u) }
    }
  }

  /** Reloads the profile, then the auto-switch policies. */
  suspend fun refresh() {
    api.refreshProfile()
    refreshAutoSwitchPolicies()
  }

  /**
   * Read every provider's `zenmerex-auto` group, so each account card knows whether its own
   * auto-switch envelope is on. A failing read marks that provider's policy unknown and is
   * rethrown, which stops the remaining reads.
   */
  internal suspend fun refreshAutoSwitchPolicies() {
    for (agent in ConnectedAccounts.AGENTS) {
      // Agents without a subscription service keep a null policy.
      val service = AccountService.subscriptionOf(agent) ?: continue
      readAutoGroup(service)
    }
  }

  private fun rememberAutoPolicy(
    service: AccountService,
    enabled: Boolean?,
  ) {
    autoSwitchPolicies.update { it + (service.agentId to enabled) }
    // Writes state at once, so callers see the policy without waiting for the combine collector.
    recompute()
  }

  private suspend fun readAutoGroup(service: AccountService): JsonElement? =
    try {
      val group = api.group(service.id, "zenmerex-auto")
      // A missing group or flag counts as off (false). Null is kept for a read that threw.
      rememberAutoPolicy(service, group?.get("policy")?.get("autoSwitch").getBool() ?: false)
      group
    } catch (e: Exception) {
      // `null` rather than the last value.
      rememberAutoPolicy(service, null)
      throw e
    }
}
