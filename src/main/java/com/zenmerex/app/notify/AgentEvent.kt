package com.zenmerex.app.notify

import com.zenmerex.app.core.model.QuestionSummary
import com.zenmerex.app.core.model.SessionInfo

/**
 * Something worth telling the user about, per session.
 */
sealed interface AgentEvent {
    /** The session this event is about. */
    val session: SessionInfo

    /**
     * caughtUp defaults to false. As this is a data class, two events that differ only in this
     * flag are not equal.
     */
    data class Message(override val session: SessionInfo, val caughtUp: Boolean = false) : AgentEvent

    data class Resolved(override val session: SessionInfo, val requestId: String) : AgentEvent

    /**
     * Names a single key, where Gone takes a set of keys.
     */
    data class Edited(override val session: SessionInfo, val key: String, val lines: List<NotificationThreads.Line>) : AgentEvent

    /** [keys] are the entries that went away; [left] are the lines still remaining. */
    data class Gone(override val session: SessionInfo, val keys: Set<String>, val left: List<NotificationThreads.Line>) : AgentEvent

    /** A request from the agent waiting on the user. */
    data class Request(
        override val session: SessionInfo,
        val requestId: String,
        val tool: String,
        val described: Pair<String, String>,
    ) : AgentEvent {
        /** Whether [tool] is the tool that asks the user a question. */
        val isQuestion: Boolean get() = QuestionSummary.isTool(tool)
    }

    /**
     * Has a requestId like Request but no tool or described, so isQuestion cannot be asked of it.
     */
    data class PeerHold(
        override val session: SessionInfo,
        val requestId: String,
        val sender: String,
        val preview: String,
    ) : AgentEvent

    /** End of a turn; [failed] tells whether it ended with an error. */
    data class Done(override val session: SessionInfo, val failed: Boolean, val more: Boolean = false, val caughtUp: Boolean = false) : AgentEvent

    /**
     * Carries only the session, so two instances for equal sessions compare equal.
     */
    data class Issue(override val session: SessionInfo) : AgentEvent

    data class ReadElsewhere(override val session: SessionInfo) : AgentEvent
}
