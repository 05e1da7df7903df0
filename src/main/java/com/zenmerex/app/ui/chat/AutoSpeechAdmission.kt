package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ChatItem

/**
 * Decides which finished agent reply, if any, to speak automatically for a surface.
 *
 * A row is admitted only when it is newer than the surface's **floor**, not already **seen** on
 * that surface, not yet spoken in its session, not streaming, not blank, has no rejection and no
 * `to`, and only while auto speech is enabled, the surface is visible and it is ready. When
 * several rows qualify, they are joined into one utterance carried on the newest one. While
 * disabled or hidden, the floor advances and every row is marked seen without speaking.
 */
class AutoSpeechAdmission {
    private class Surface(val session: String?, var floor: Long?, val seen: MutableSet<String>)

    private val surfaces = LinkedHashMap<Any, Surface>()
    // Session/key pairs already spoken; adding a pair marks that row as spoken.
    private val spoken = mutableSetOf<Pair<String?, String>>()

    /** A surface appeared. Its current agent rows count as seen; [seq] becomes its floor. */
    fun enter(token: Any, session: String?, seq: Long?, items: List<ChatItem>) {
        surfaces[token] = Surface(session, seq, items.filterIsInstance<ChatItem.AgentText>().mapTo(mutableSetOf()) { it.key })
    }

    fun leave(token: Any) { surfaces.remove(token) }

    /** Record that [key] was spoken in [session]. */
    fun spoken(session: String?, key: String) { spoken += session to key }

    /**
     * The row to speak now for [token]'s surface, or null.
     */
    fun next(
        token: Any,
        items: List<ChatItem>,
        seq: Long?,
        enabled: Boolean,
        visible: Boolean,
        ready: Boolean,
    ): ChatItem.AgentText? {
        // Tokens never entered, or already left, never speak.
        val s = surfaces[token] ?: return null
        val agentText = items.filterIsInstance<ChatItem.AgentText>()
        // Seed the floor from the first known seq; rows up to it count as seen.
        if (s.floor == null) {
            if (seq == null) return null
            s.floor = seq
            // Rows without a seq count as 0 here and in the fresh filter.
            s.seen += agentText.filter { (it.seq ?: 0L) <= seq }.map { it.key }
        }
        val floor = s.floor ?: return null
        // Disabled or hidden: advance the floor and mark every row seen, never speak.
        if (!enabled || !visible) {
            // The floor never moves backward, even when seq drops or is null.
            s.floor = maxOf(floor, seq ?: floor)
            s.seen += agentText.map { it.key }
            return null
        }
        // Not ready yet: wait without touching the floor or the seen set.
        if (!ready) return null
        val fresh = agentText.filter {
            // spoken.add runs last, so only rows passing every other check are recorded. It
            // returns false for a pair already present, so a row is admitted once per session
            // across all surfaces.
            !it.streaming && it.text.isNotBlank() && (it.rejection == null && it.to == null) && (it.seq ?: 0L) > floor && it.key !in s.seen && spoken.add(s.session to it.key)
        }
        // Every finished row scanned now counts as seen.
        s.seen += agentText.filter { !it.streaming }.map { it.key }
        val newest = fresh.lastOrNull() ?: return null
        // Fresh rows "A" and "B" become one "A\n\nB" carried on B's key and seq.
        return newest.copy(text = fresh.joinToString("\n\n") { it.text })
    }
}
