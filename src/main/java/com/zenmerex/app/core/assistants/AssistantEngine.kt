package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.modelName
import com.zenmerex.app.core.neural.NeuralCatalog
import com.zenmerex.app.core.neural.NodeNeural
import com.zenmerex.app.core.neural.ProviderSelection
import com.zenmerex.app.core.sync.AgentTools
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * The assistant catalogue for a cage session, and the progress of a pending
 * switch: [Progress.Working] until the unit reports the switch, then
 * [Progress.Done], [Progress.Postponed] or [Progress.Failed].
 */
object AssistantEngine {

    /** The assistants a session can switch between, in display order. */
    val PROVIDERS: List<AgentKind> = listOf(AgentKind.claude, AgentKind.codex)

    /** The assistants installed in the node's cage: [PROVIDERS] first, then any other known
     *  agents in entry order. Falls back to [PROVIDERS] when the node lists none we know. */
    fun agentsOn(node: NodeNeural?): List<AgentKind> {
        // Names that AgentKind.of does not know are dropped; if none remain, PROVIDERS is used.
        val installed = node?.agentsIn { it.cage }
            ?.mapNotNull { AgentKind.of(it) }
            ?.takeIf { it.isNotEmpty() }
            ?: return PROVIDERS
        // Both filters run over fixed lists, so duplicate names in the node give no duplicates
        // here.
        return PROVIDERS.filter { it in installed } + AgentKind.entries.filter { it in installed && it !in PROVIDERS }
    }

    /** One assistant selection: the agent, the model the transcript keeps, the
     *  connected account it logs in as, and — when it is bring-your-own — the
     *  provider the cage is pointed at. */
    data class Choice(
        val agentId: String,
        val modelId: String?,
        val account: ConnectedAccounts.Choice? = null,
        val provider: ProviderSelection? = null,
    )

    sealed interface Progress {
        data object None : Progress
        data object Working : Progress
        data object Postponed : Progress
        data object Done : Progress
        data class Failed(val note: String?) : Progress
        data class Refused(val text: String) : Progress
    }

    /** How long to wait on a switch the unit never answered. */
    const val WAIT_MS = 12 * 60 * 1000L

    /** The assistants pickable on this unit: available and not signed out.
     *  null [found] ⇒ all of [agents]. */
    fun usable(found: Map<String, AgentTools.Found>?, agents: List<AgentKind> = PROVIDERS): List<AgentKind> {
        if (found == null) return agents
        // A missing entry is excluded, but an unknown (null) loggedIn still counts as usable; only
        // an explicit false removes it.
        return agents.filter { found[it.id]?.let { f -> f.available && f.loggedIn != false } == true }
    }

    /** The assistant the session is on, or null when it has no agent. The model is the applied
     *  one, else the current one; a blank or `default` model counts as none. */
    fun current(s: SessionInfo): Choice? {
        val agent = s.agent ?: return null
        val provider = ProviderSelection.from(s.metadata?.get("homeagentProviderV1"))
        return Choice(
            agentId = agent.id,
            // Prefer the applied model over the current one.
            modelId = (s.appliedModelId ?: s.currentModelId)?.takeIf { it.isNotBlank() && !it.equals("default", true) },
            account = null,
            provider = provider,
        )
    }

    /** Whether [picked] differs from [now] in agent, model or provider, or names an account
     *  other than [nowAccount]. */
    fun isSwitch(now: Choice?, picked: Choice, nowAccount: ConnectedAccounts.Choice? = null): Boolean {
        // Comparing with account and provider cleared checks agent and model only; a null now
        // always counts as a switch.
        if (now?.copy(account = null, provider = null) != picked.copy(account = null, provider = null)) return true
        // Providers are compared by key alone, so selections sharing a key are not a switch.
        if (now?.provider?.key != picked.provider?.key) return true
        // A null picked account means keep the current one and never forces a switch by itself.
        if (picked.account != null && picked.account != nowAccount) return true
        return false
    }

    /** The connected account the session is signed in with, read from its metadata;
     *  Native when none is recorded. */
    fun accountOf(s: SessionInfo): ConnectedAccounts.Choice = ConnectedAccounts.choiceOfSession(s.metadata) ?: ConnectedAccounts.Choice.Native

    /** The switch target a choice asks for, as JSON. */
    fun target(c: Choice): JsonObject {
        // Connected services are only sent when no provider is set.
        val account = c.account?.takeIf { c.provider == null }
        return jsonOf(
            "agentId" to c.agentId,
            "modelId" to c.modelId,
            "zenmerexProvider" to (c.provider?.toJson() ?: JsonNull),
            *(if (account != null) {
                // The key is left out entirely, not sent as null, when there is no account or a
                // provider is set.
                arrayOf<Pair<String, Any?>>("connectedServices" to ConnectedAccounts.bindings(c.agentId, account))
            } else {
                emptyArray<Pair<String, Any?>>()
            }),
        )
    }

    /** The assistants present on this unit but not signed in. null [found] ⇒ none. */
    fun signedOut(found: Map<String, AgentTools.Found>?, agents: List<AgentKind> = PROVIDERS): List<AgentKind> {
        return agents.filter { kind ->
            if (found == null) return@filter false
            val f = found[kind.id] ?: return@filter false
            // Unavailable agents are neither usable nor signed out.
            f.available && f.loggedIn == false
        }
    }

    /** The choice the launcher should start from: [wanted] when its agent is still usable,
     *  else the first usable assistant. */
    fun choiceFor(usable: List<AgentKind>, wanted: Choice?): Choice? = wanted
        ?.takeIf { usable.any { k -> k.id == it.agentId } }
        ?: usable.firstOrNull()?.let { Choice(it.id, null) }

    /** Render a choice as an "Agent · provider · model · account" hint; each part after the
     *  agent appears only when set. */
    fun label(c: Choice, catalog: List<ModelInfo>, account: String? = null): String {
        // An unknown agent id is shown as it is.
        var s = AgentKind.of(c.agentId)?.title ?: c.agentId
        c.provider?.let { s += " · ${NeuralCatalog.provider(it.key)?.name ?: it.key}" }
        c.modelId?.let { s += " · ${catalog.modelName(it)}" }
        if (account != null) s += " · $account"
        return s
    }

    /** The progress of a switch [request], judged by the last context refresh [entry] and the
     *  session's activity. Gives up waiting after [WAIT_MS] without a report. */
    fun progress(request: SwitchRequests.Request?, entry: ContextRefresh.Entry?, session: SessionInfo, nowMs: Long): Progress {
        if (request == null) return Progress.None
        // A refusal wins over any refresh entry.
        request.refused?.let { return Progress.Refused(it) }
        // Only a switch refresh from around the request's time answers it.
        val done = entry?.takeIf { it.reason == "switch" && it.at >= request.at - 60_000L }
        // A refresh counts only if its reason is "switch" and it is no older than 60 s before the
        // request, so one at request.at − 30,000 still answers it.
        if (done == null) {
            // After WAIT_MS (12 × 60 × 1000 = 720,000 ms) with no matching refresh, the request is
            // treated as gone and shows no progress rather than failing; for a request at 0, a now
            // of 720,001 gives None.
            if (nowMs - request.at > WAIT_MS) return Progress.None
            return Progress.Working
        }
        if (done.outcome == "postponed") return Progress.Postponed
        if (done.outcome == "failed") return Progress.Failed(done.note)
        // Done only once the session has been active again since the switch.
        if (done.outcome == "done" && session.active && session.activeAt > done.at) return Progress.Done
        // An unknown outcome, or "done" before the session has been active again, keeps showing
        // Working.
        return Progress.Working
    }
}
