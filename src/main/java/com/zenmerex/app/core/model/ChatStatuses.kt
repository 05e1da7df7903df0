package com.zenmerex.app.core.model

import com.zenmerex.app.core.assistants.AssistantSleep
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.sync.AssistantLinks
import kotlinx.serialization.json.JsonObject

/** Resolves the status a chat shows. Everything is computed locally from the
 *  [SessionInfo], the machine it runs on and its assistant assignment. */
object ChatStatuses {

    /** The assistant a chat is assigned to. */
    data class Assignment(
        /** Id of the assistant session the chat is assigned to. */
        val assistantId: String,
        /** True when the settings let that assistant answer for the owner. */
        val answersForOwner: Boolean,
    )

    /**
     * The grace window the assigned assistant gets before a fresh permission
     * request is shown to the owner.
     */
    val ASSISTANT_GRACE_MS: Long get() = 90_000L

    /**
     * Precedence: pending requests or undecided holds come first. Otherwise the order is asleep,
     * working, failed, paused, background, ready, offline, then idle.
     */
    fun of(
        s: SessionInfo,
        machine: MachineInfo?,
        assignment: Assignment?,
        now: Long,
    ): StatusView {
        // A negative pending count is shown as zero.
        val queued = s.pendingCount.coerceAtLeast(0)
        val base = StatusView(ChatStatus.Idle, assignment?.assistantId, queued = queued)

        // Undecided peer holds count as waiting, alongside permission requests.
        val pendingItems = s.permissionRequests
        // Holds that already carry a decision are ignored. Only undecided ones force the waiting
        // path.
        val ghost = PeerHolds.pending(s.agentState).any { it.decision == null }
        if (pendingItems.isEmpty() && !ghost) {
            // Sleep is checked before work, so a sleeping chat never shows as working.
            AssistantSleep.of(s, now)?.let {
                return base.copy(status = ChatStatus.Asleep, wakeAt = it.wakeAt)
            }
            if (s.isWorking) return base.copy(status = ChatStatus.Working)

            // An untracked chat only nudges when it has an assistant. Unread always nudges.
            val nudge = s.unread || (assignment != null && s.untracked)

            // A usage-limit hold outranks a failure.
            val held = s.usageLimitIssue != null
            // A failure, whether from a runtime issue or a latest turn of "failed", is hidden
            // while a usage-limit issue exists.
            if (!held && (s.currentRuntimeIssue != null || s.latestTurnStatus == "failed")) {
                return base.copy(status = ChatStatus.Failed, lit = nudge)
            }

            s.usageLimitIssue?.let { issue ->
                return base.copy(status = ChatStatus.Paused, pausedUntil = issue["usageLimit"]["resetAtMs"].long)
            }

            val tasks = s.backgroundTasks
            if (tasks != null && tasks > 0) {
                // Background tasks light the chat only when no assistant is assigned.
                return base.copy(status = ChatStatus.Background, lit = nudge && assignment == null, background = tasks)
            }
            // Only an unassigned chat lights up when it is ready.
            if (nudge) return base.copy(status = ChatStatus.Ready, lit = assignment == null)
            // Offline shows only when no other state applies.
            if (machine != null && (machine.revoked || MachineLink.offlineSince(machine, now) != null)) {
                // A revoked machine shows offline even when it is online.
                return base.copy(status = ChatStatus.Offline)
            }
            return base
        }

        // An assistant answering for the owner keeps fresh permission requests
        // off the owner's screen for the grace window.
        if (assignment != null && !ghost && assignment.answersForOwner) {
            // Every request must carry a timestamp and still be inside the window.
            val graceable = pendingItems.all { item ->
                item.createdAt > 0L && (now - item.createdAt) < ASSISTANT_GRACE_MS
            }
            // Every pending request must be younger than the window. For example, one created
            // 30_000 ms ago leaves 60_000 ms of grace. A createdAt of 0 or an undecided hold sends
            // the chat to NeedsYou.
            if (graceable) {
                return base.copy(status = ChatStatus.Working, graceWindow = true)
            }
        }

        // Something is waiting on the owner.
        return base.copy(
            status = ChatStatus.NeedsYou,
            lit = true,
            asksPermission = pendingItems.any { !it.isQuestion },
        )
    }

    /** The assistant a chat is assigned to, or null when it has none. */
    fun assignmentOf(s: SessionInfo, links: Map<String, AssistantLinks.Link>, sessions: Map<String, SessionInfo>, settings: JsonObject?): Assignment? {
        // Assistants themselves are never assigned.
        if (Assistants.isAssistant(s)) return null
        // The local link wins over the assignment recorded in the metadata.
        val owner = links[s.id]?.parentId
            ?: AssistantLinks.assignedBy(s.metadata)
            ?: return null
        // When the assistant's session is absent from sessions, answersForOwner falls back to
        // false.
        val backing = sessions[owner]
        return Assignment(
            assistantId = owner,
            answersForOwner = backing?.let { Assistants.avatarKey(it) }?.let { Assistants.answersForOwner(settings, it) } ?: false,
        )
    }

    /** The status that stands for a group of chats, picked by a fixed priority. */
    fun strongest(views: Collection<StatusView>): StatusView? = views.firstOrNull { it.status == ChatStatus.NeedsYou }
        ?: views.firstOrNull { it.status == ChatStatus.Failed }
        ?: views.firstOrNull { it.status == ChatStatus.Working }
        ?: views.firstOrNull { it.status == ChatStatus.Background }
        ?: views.firstOrNull { it.status == ChatStatus.Ready && it.lit }
}
