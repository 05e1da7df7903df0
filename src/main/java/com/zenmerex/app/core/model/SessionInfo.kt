package com.zenmerex.app.core.model

import com.zenmerex.app.core.crypto.ContentCipher
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A session row with the derived values the UI reads from its metadata and
 * agent state.
 */
data class SessionInfo(
    val id: String,
    val seq: Long,
    val active: Boolean,
    val activeAt: Long,
    val createdAt: Long,
    val updatedAt: Long,
    val archivedAt: Long?,
    val thinking: Boolean,
    val metadata: JsonObject?,
    val metadataVersion: Long,
    val agentState: JsonObject?,
    val agentStateVersion: Long,
    val cipher: ContentCipher?,
    val encryptionMode: String,
    val pendingCount: Int,
    val pendingVersion: Long?,
    val runtimeActivityState: String?,
    val latestTurnStatus: String?,
    val pendingPermissionRequestCount: Int,
    val lastViewedSessionSeq: Long?,
    val runtimeIssue: JsonObject? = null,
    val thinkingAt: Long? = null,
    val latestTurnStatusObservedAt: Long? = null,
    val latestTurnId: String? = null,
    val signalsStaleAt: Long = 0L,
    val peerReadCursors: Map<String, Long?>? = null,
    val accessLevel: String? = null,
    val pendingBlockedCount: Int = 0,
    val runtimeActivityActiveCount: Int = 0,
    val runtimeActivityObservedAt: Long? = null,
) {

    /** Highest peer read cursor; 0 when there is none. */
    val peerReadSeq: Long
        get() = peerReadCursors?.values?.maxOfOrNull { it ?: 0L } ?: 0L

    /** The current runtime issue when it reports a usage limit; null for startup
     *  issues and anything else. */
    val usageLimitIssue: JsonObject?
        get() {
            val issue = currentRuntimeIssue ?: return null
            return issue.takeUnless {
                // Startup issues are excluded, whether they are recognised by code or by
                // sanitizedPreview, even when their source says usage_limit.
                StartupIssue.of(issue["code"]?.str) != null ||
                    StartupIssue.of(issue["sanitizedPreview"]?.str) != null
            }?.takeIf {
                // && binds tighter than ||, so the usageLimit object counts only when source is
                // absent. An empty or missing usageLimit does not count.
                it["source"]?.str == "usage_limit" ||
                    it["code"]?.str == "usage_limit" ||
                    it["source"]?.str == null &&
                    !(it["usageLimit"]?.obj?.isEmpty() ?: true)
            }
        }

    /** Agent from the metadata flavor, falling back to the runtime descriptor's provider. */
    val agent: AgentKind? get() = AgentKind.of(metadata?.get("flavor")?.str)
        ?: AgentKind.of(metadata?.get("agentRuntimeDescriptorV1")
            ?.get("providerId")?.str)
    val path: String? get() = metadata?.get("path")?.str
    val machineId: String? get() = metadata?.get("machineId")?.str
    val host: String? get() = metadata?.get("host")?.str
    val cliVersion: String? get() = metadata?.get("version")?.str
    val runnerBuild get() = runnerBuildOf(metadata?.get("happyLibDir")?.str)

    /** True when the metadata carries a directSessionV1 entry. */
    val isDirect: Boolean get() = metadata?.get("directSessionV1") != null

    /** Whether this session is a Codex Guardian review. */
    val isGuardianReview: Boolean get() =
        agent == AgentKind.codex && CodexGuardianReview.hasMetadata(metadata)

    /** Archived sessions and Guardian reviews. */
    val inArchive: Boolean get() = archivedAt != null || isGuardianReview

    val title: String
        get() {
            // Guardian reviews always get this fixed title, even when they carry a summary or
            // name.
            if (isGuardianReview) return "Проверка разрешения Codex"
            metadata?.get("summary")?.get("text")?.str
                ?.takeIf { it.isNotBlank() }?.let { return it }
            metadata?.get("name")?.str?.takeIf { it.isNotBlank() }?.let { return it }
            // The last path segment is used as the title. "/home/u/proj" gives "proj", and a
            // trailing slash leaves it blank, which gives "Чат".
            return path?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "Чат"
        }

    val lastActivityAt: Long get() = updatedAt

    /** New messages since the last viewed sequence. */
    val unread: Boolean
        get() = lastViewedSessionSeq != null && seq > lastViewedSessionSeq

    /** Messages exist but nothing has been viewed yet. */
    val untracked: Boolean
        get() = lastViewedSessionSeq == null && seq > 0L

    /** Slash command names without the leading '/', deduplicated. */
    val slashCommands: List<String>
        get() = (metadata?.get("slashCommands")?.arr ?: emptyList())
            .mapNotNull { it.str ?: it["name"]?.str }
            .map { it.removePrefix("/") }.distinct()

    /** Live work: a fresh in-progress turn status, or a fresh thinking signal
     *  while the turn has not ended. */
    val isWorking: Boolean get() {
        // An inactive session is never working, whatever its turn status or thinking flag says.
        if (!active) return false
        val now = System.currentTimeMillis()
        if (latestTurnStatus == "in_progress" && latestTurnStatusObservedAt != null) {
            // A fresh status counts; otherwise the activity heartbeat counts when
            // it is at least as new as the status.
            if (isWorkSignalFresh(now, latestTurnStatusObservedAt)) return true
            // The heartbeat stands in for a stale in_progress status only if it is not older than
            // that status observation.
            if (activeAt >= latestTurnStatusObservedAt &&
                isWorkSignalFresh(now, activeAt)
            ) return true
        }
        // An ended turn overrides the thinking flag.
        if (latestTurnStatus in ENDED_TURN) return false
        if (thinking) {
            // Without a thinkingAt stamp, the session heartbeat dates the thinking flag.
            val signalAt = thinkingAt ?: activeAt
            if (isWorkSignalFresh(now, signalAt)) return true
        }
        return false
    }

    /**
     * Signals at or before signalsStaleAt are ignored, so markedStale can silence them. With the
     * 120_000 ms window, a signal 119_999 ms old is fresh and one 120_000 ms old is not.
     */
    private fun isWorkSignalFresh(now: Long, at: Long?): Boolean =
        at != null && at > 0L && at > signalsStaleAt &&
            now - at < ACTIVITY_STALE_AFTER_MS

    /** Tasks still running in the background after the turn ended; 0 while the
     *  session is working or when the activity signals are stale. */
    val backgroundTasks: Int get() {
        // Background tasks are reported only after live work ends, so the two states never show at
        // once.
        if (!active || isWorking) return 0
        if (runtimeActivityState != "active" || runtimeActivityActiveCount <= 0) return 0
        val now = System.currentTimeMillis()
        // Either the session heartbeat or the runtime activity observation is enough to count as
        // fresh.
        val activityFresh = isActivityFresh(now, activeAt) ||
            isActivityFresh(now, runtimeActivityObservedAt)
        if (!activityFresh) return 0
        return runtimeActivityActiveCount
    }

    /**
     * Unlike isWorkSignalFresh, this ignores signalsStaleAt, so marking a session stale does not
     * hide its background tasks.
     */
    private fun isActivityFresh(now: Long, at: Long?): Boolean =
        at != null && at > 0L && now - at < ACTIVITY_STALE_AFTER_MS

    /** Newest timestamp any work signal could have produced. */
    private val lastWorkSignalAt: Long
        get() = maxOf(thinkingAt ?: activeAt, latestTurnStatusObservedAt ?: 0L)

    /** A session that still claims work whose signals are no longer fresh gets
     *  signalsStaleAt moved up to its last work signal; returns the patched copy,
     *  or null when there is nothing to do. */
    fun markedStale(now: Long): SessionInfo? {
        val claimsWork = active && (
            latestTurnStatus == "in_progress" ||
                thinking && latestTurnStatus !in ENDED_TURN
            )
        if (!claimsWork || isWorking) return null
        // When signalsStaleAt already covers the last signal, returning null keeps repeated calls
        // from producing new copies.
        if (signalsStaleAt >= lastWorkSignalAt) return null
        // Signals with at equal to signalsStaleAt no longer count as fresh. Taking at least
        // lastWorkSignalAt makes every current signal stale, even if now lags behind it. With
        // lastWorkSignalAt 5_000 and now 3_000, the result is 5_000. Only signals newer than this
        // can make the session working again.
        return copy(signalsStaleAt = now.coerceAtLeast(lastWorkSignalAt))
    }

    /** Current runtime issue, or null when it belongs to another provider or a
     *  turn status observed more than 5 s later supersedes it. A «failed» last
     *  turn keeps the issue. */
    val currentRuntimeIssue: JsonObject?
        get() {
            val issue = runtimeIssue ?: return null
            issue["provider"]?.str?.let {
                // Provider filtering applies only when the agent is known. With no agent, an issue
                // naming any provider is kept.
                if (agent != null && it != agent?.id) return null
            }
            // An issue without occurredAt, or a session with no observed turn status, always keeps
            // the issue.
            val occurredAt = issue["occurredAt"]?.long ?: return issue
            val statusAt = latestTurnStatusObservedAt ?: return issue
            // An issue counts as superseded only when the turn status was observed more than 5 s
            // after it occurred. With occurredAt 10_000, a statusAt of 15_001 drops it and 15_000
            // keeps it. A "failed" status never drops it.
            if (statusAt > occurredAt + 5_000 && latestTurnStatus != "failed") return null
            return issue
        }

    /** The models metadata: sessionModelsV1, else acpSessionModelsV1. */
    private val modelsSource: JsonObject?
        get() = metadata?.get("sessionModelsV1")?.obj
            ?: metadata?.get("acpSessionModelsV1")?.obj

    /** Advertised models from the models metadata. */
    val models: List<ModelInfo>
        get() = modelsSource?.let(::parseModels).orEmpty()

    /** Model override first, then the applied model, then the advertised
     *  currentModelId. */
    val currentModelId: String?
        get() = metadata?.get("modelOverrideV1")?.get("modelId")?.str
            ?: metadata?.get("sessionAppliedModelV1")?.get("modelId")?.str
            ?: modelsSource?.get("currentModelId")?.str

    /** Applied model first, then the advertised currentModelId. */
    val appliedModelId: String?
        get() = metadata?.get("sessionAppliedModelV1")?.get("modelId")?.str
            ?: modelsSource?.get("currentModelId")?.str

    /** Reasoning effort: the config-option override if set, else the current
     *  model's effort option. */
    val effort: String?
        get() {
            metadata?.get("sessionConfigOptionOverridesV1")
                ?.get("overrides")?.get("reasoning_effort")?.get("value")
                ?.strAny?.let { return it }
            val current = models.findModel(currentModelId)?.effortOption?.currentValue
            return current
        }

    /** Permission mode from the metadata, "default" when absent. */
    val permissionMode: String
        get() = metadata?.get("permissionMode")?.str ?: "default"

    /** Provider-reported spend from the metadata. */
    val spend: ChatSpend?
        get() = ChatSpend.of(metadata)

    /** The applied permission mode when there is one, else the selected mode. */
    val effectivePermissionMode: String
        get() = appliedPermission?.get("mode")?.str ?: permissionMode

    /** Why the applied permission differs from the selected one (its `lowered`
     *  field); null when they agree or nothing is applied. */
    val permissionLoweredBy: String?
        get() {
            val applied = appliedPermission ?: return null
            // Both modes go through canonicalPermissionMode first, so two spellings that map to
            // the same value count as agreeing.
            if (canonicalPermissionMode(applied["mode"]?.str) ==
                canonicalPermissionMode(permissionMode)) return null
            return applied["lowered"]?.str
        }

    /** The applied-permission stamp, only while active, for the current agent
     *  and with a mode set. */
    private val appliedPermission: JsonElement?
        get() {
            val applied = metadata?.get("homeagentAppliedPermissionModeV1") ?: return null
            if (!active) return null
            // When the agent is unknown, only a stamp with no provider passes this check.
            if (applied["provider"]?.str != agent?.id) return null
            if (applied["mode"]?.str == null) return null
            return applied
        }

    /** Available session modes from sessionModesV1; entries without an id are skipped. */
    val modes: List<ModeInfo>
        get() = (metadata?.get("sessionModesV1")?.get("availableModes")?.arr ?: emptyList())
            .mapNotNull { item ->
                val id = item["id"]?.str ?: return@mapNotNull null
                // The display name falls back to the id.
                ModeInfo(id, item["name"]?.str ?: id, item["description"]?.str)
            }

    /** Active session mode: the override first, then sessionModesV1.currentModeId. */
    val currentModeId: String?
        get() = metadata?.get("sessionModeOverrideV1")?.get("modeId")?.str
            ?: metadata?.get("sessionModesV1")?.get("currentModeId")?.str

    /** Permission requests in the agent state, oldest first. */
    private val agentStateRequests: List<PermissionRequest>
        get() = (agentState?.get("requests")?.obj?.map { (id, value) ->
            PermissionRequest(id, value["tool"]?.str ?: "tool",
                value["arguments"]?.obj, value["createdAt"]?.long ?: 0L)
        }?.sortedBy { it.createdAt } ?: emptyList())

    /** Pending permission requests while the session is active. */
    val permissionRequests: List<PermissionRequest>
        get() = if (active) agentStateRequests else emptyList()

    /** Requests left in the agent state after the session went inactive. */
    val abandonedRequests: List<PermissionRequest>
        get() = if (active) emptyList() else agentStateRequests

    /** The session waits for the user: a permission request in the agent state,
     *  or pending requests counted by the daemon while active. */
    val awaitsAnswer: Boolean
        get() = permissionRequests.isNotEmpty() ||
            active && pendingPermissionRequestCount > 0

    /** Provider accepts mid-turn guidance into the current response. */
    val steerAvailable: Boolean
        get() = agentState?.get("capabilities")?.get("inFlightSteerAvailable")?.bool ?: false

    /**
     * Falls back to the inFlightSteer flag when inFlightSteerSupported is absent. The result is
     * false when neither is present.
     */
    val steerSupported: Boolean
        get() = agentState?.get("capabilities")?.get("inFlightSteerSupported")?.bool
            ?: agentState?.get("capabilities")?.get("inFlightSteer")?.bool ?: false

    /** The agent state reports the session as controlled by the user. */
    val controlledByUser: Boolean
        get() = agentState?.get("controlledByUser")?.bool == true

    /** The primary goal item, else the last goal that was not cancelled. */
    val goal: SessionGoal?
        get() {
            val workState = metadata?.get("sessionWorkStateV1")
            val goals = (workState?.get("items")?.arr ?: emptyList())
                .filter { it["kind"]?.str == "goal" }
            // A primary goal that matches is returned even when it is cancelled. Only the fallback
            // skips cancelled goals.
            val item = (goals.firstOrNull {
                it["id"]?.str == workState?.get("primaryItemId")?.str
            } ?: goals.lastOrNull { it["status"]?.str != "cancelled" }) ?: return null
            // A goal without a title yields null rather than falling back to another goal. Each
            // capability is true unless it is explicitly false.
            return SessionGoal(
                title = item["title"]?.str ?: return null,
                status = item["status"]?.str ?: "unknown",
                statusReason = item["statusReason"]?.str,
                tokenBudget = item["tokenBudget"]?.long,
                tokensUsed = item["tokensUsed"]?.long,
                timeUsedSeconds = item["timeUsedSeconds"]?.long,
                canEdit = item["goalCapabilities"]?.get("canEdit")?.bool != false,
                canStop = item["goalCapabilities"]?.get("canStop")?.bool != false,
                canClear = item["goalCapabilities"]?.get("canClear")?.bool != false,
            )
        }

    /** Whether the agent reports support for setting a session goal. */
    val goalSupported: Boolean
        get() = true == agentState?.get("capabilities")?.get("sessionGoalSetSupported")?.bool
}

/** Window within which a work or activity signal counts as fresh. */
private const val ACTIVITY_STALE_AFTER_MS = 120_000L
