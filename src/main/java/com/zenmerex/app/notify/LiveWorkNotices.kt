package com.zenmerex.app.notify

import com.zenmerex.app.core.assistants.AssignmentNotices
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.IdleNotices
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.plans.PlanNotices

/**
 * Which completed-work messages arrived live on the all-chat user stream. Cursors are kept per
 * session for one account and one connection generation; source keys already reported are
 * remembered in a bounded set so each one is announced once.
 */
class LiveWorkNotices(private val account: String) {
    /**
     * Starts at -1, so any first epoch from 0 up needs a baseline.
     */
    private var connection = -1L
    private val through = LinkedHashMap<String, Long>()
    private val sources = LinkedHashSet<String>()

    /** Baselines are connection-scoped: a newer epoch needs a fresh one. */
    fun needsBaseline(epoch: Long): Boolean = synchronized(this) { epoch > connection }

    fun baseline(epoch: Long, sessions: Collection<SessionInfo>) = synchronized(this) {
        // Baselines from an older connection are ignored; the same epoch may re-baseline.
        if (epoch < connection) return@synchronized
        connection = epoch
        val next = LinkedHashMap<String, Long>(sessions.size.coerceAtLeast(16))
        // A cursor never moves backwards, and sessions missing from the new list lose theirs.
        for (session in sessions) next[session.id] = maxOf(session.seq, through[session.id] ?: 0L)
        through.clear(); through.putAll(next)
    }
    /** A targeted delta establishes its cursor without creating a historical OS alert. */
    fun snapshot(epoch: Long, session: SessionInfo) = synchronized(this) {
        // Ignored unless it belongs to the current connection.
        if (epoch == connection) through[session.id] = maxOf(session.seq, through[session.id] ?: 0L)
    }

    /** Returns a notice only for a fresh work message from an avatar session, once per source key. */
    fun message(
        epoch: Long,
        session: SessionInfo,
        row: RawMessage,
        now: Long,
    ): WorkNotice? = synchronized(this) {
        if (epoch != connection) return null
        // A session with no cursor yet was never baselined, so its rows are never announced.
        val previous = through[session.id] ?: return null
        if (row.seq <= previous) return null
        // The cursor advances before the filters below, so a rejected row is not looked at again.
        through[session.id] = row.seq
        // Only untouched rows created in the last 120 s and not in the future count as live.
        if (row.id.isBlank() || row.createdAt <= 0 || row.createdAt > now || now - row.createdAt > 120_000 ||
            row.updatedAt > row.createdAt) return null
        val avatar = Assistants.avatarKey(session)
        if (avatar == null || Assistants.isTeamDouble(session)) return null
        val body = row.body ?: return null
        if (body["role"].str != "user" || body["content"].get("type").str != "text") return null
        // Test the typed meta itself, not the human-facing prose prefix.
        if (AssignmentNotices.parse(body["meta"]) != null) return null
        val idle = IdleNotices.parse(body["meta"])
        if (idle?.peer != null) return null       // collaboration progress, not the avatar's own run
        val plan = if (idle == null) PlanNotices.parse(body["meta"]) else null
        val notice = idle?.let {
            WorkNotice(account, session.id, avatar, row.id, WorkNotice.Kind.Assignment,
                it.sessionId, it.outcome, row.createdAt, IdleNotices.line(it), "idle:${it.sessionId}:${row.id}")
        } ?: plan?.let {
            // A plan without an id shares the "watch" source.
            val source = it.id ?: "watch"
            WorkNotice(account, session.id, avatar, row.id, WorkNotice.Kind.Plan, source,
                it.kind, row.createdAt, PlanNotices.line(it), "plan:$source:${it.kind}:${it.at ?: row.id}")
        } ?: return null
        // Prefixing the session id lets the same source key be announced once per session.
        val key = "${session.id}:${notice.sourceKey}"
        if (!sources.add(key)) return null
        // Evicts in insertion order, oldest first, keeping at most 256 keys.
        while (sources.size > 256) sources.remove(sources.first())
        return notice
    }
}
