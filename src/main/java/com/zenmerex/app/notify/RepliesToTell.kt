package com.zenmerex.app.notify

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo

/**
 * The agent replies in a session that should be told now, or `null` when there is nothing to
 * tell: a peer posted and the agent hasn't answered yet, the session was read since, or the turn
 * a call was last placed on still stands. Whatever is returned is marked as told, so each reply
 * counts once.
 */
internal suspend fun AgentEventWatcher.repliesToTell(
    s: SessionInfo,
    wait: Boolean,
): List<ChatItem.AgentText>? {
    // Read before freshReplies suspends, so readSince checks against the count at entry.
    val shown = NotificationThreads.readCount(s.id)
    // The newest row already told (or last viewed), so an already-told reply isn't replayed.
    val told = listOfNotNull(toldSeq(s.id) ?: s.lastViewedSessionSeq, toldEver[s.id]).maxOrNull()
    // The newest agent reply already told.
    val toldReply = toldReplySeq(s.id)
    val turn = freshReplies(s, told, wait)
    if (turn.peerTurn && turn.replies.isEmpty()) return null // a peer posted and the agent hasn't answered yet
    val replies = turn.replies
    val newest = replies.mapNotNull { it.seq }.maxOrNull()
    // With no new reply, the session's own seq is the point checked for a read since.
    if (readSince(s, shown, newest ?: s.seq)) return null
    // Standing call: while nothing new replied and the last told reply is past the turn's start,
    // keep the call up rather than ringing again.
    val turnStart = turn.turnStart
    if (wait && turn.replies.isEmpty() && toldReply != null && turnStart != null && toldReply > turnStart) {
        return null
    }
    // With no reply, the newest row seen is marked instead, e.g. newestRow 40 and seq 42 marks 42,
    // so this turn isn't told again.
    markTold(s.id, newest ?: maxOf(turn.newestRow, s.seq))
    if (newest != null) markToldReply(s.id, newest)
    return turn.replies
}
