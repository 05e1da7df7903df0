package com.zenmerex.app.notify

import java.util.concurrent.ConcurrentHashMap

/**
 * The rolling conversation kept on each session's notification/watch feed card — a transient
 * cache, NOT the chat history. Each session's recent messages, newest last, bounded at [MAX].
 * Appends are DEDUPED by the push's stable `key` so a re-push of the same message doesn't add
 * a line (the append must not be a push-counter); key-less lines are deduped against the last
 * line's text.
 *
 * My own lines are kept too ([Line.mine]) so the card shows the real back-and-forth.
 *
 * Reading the chat CLEARS a session's card ([clear]) and bumps [readCount], on which the
 * receiver can purge now-empty feed cards.
 */
object NotificationThreads {
    /** Most lines remembered per session; older ones fall off. */
    const val MAX = 6

    /** One remembered message. [from] is the sender's NAME (lines can be mine, so the speaker
     *  must be named); [at] is the message's time in millis. */
    data class Line(
        val text: String,
        val at: Long,
        val key: String? = null,
        val from: String? = null,
        /** The peer's stable person id — [from] is only a DISPLAY NAME. */
        val fromId: String? = null,
        /** True for my own replies/confirms — context only, never an unanswered thread. */
        val mine: Boolean = false,
    ) {
        /** The same line with the "from: " prefix stripped — the messenger draws the name as a
         *  bubble header, so "Name: text" there would stutter. Only the first prefix is removed. */
        val words: String get() = from?.let { text.removePrefix("$it: ") } ?: text
    }

    /**
     * Each value is an immutable list replaced whole inside compute, so a reader always gets a
     * complete snapshot, never a half-applied append.
     */
    private val threads = ConcurrentHashMap<String, List<Line>>()
    /**
     * Counts survive clear and are never removed, so readCount only ever grows per session.
     */
    private val reads = ConcurrentHashMap<String, Long>()

    /** Append (bounded). A [key]'d push is dropped when the key is already present (seen re-pushes);
     *  a key-less line is dropped when it duplicates the LAST line's text. */
    fun add(
        sessionId: String,
        text: String,
        at: Long = System.currentTimeMillis(),
        key: String? = null,
        from: String? = null,
        fromId: String? = null,
        mine: Boolean = false,
    ): List<Line> =
        threads.compute(sessionId) { _, cur ->
            val c = cur.orEmpty()
            // Keys are only checked within the last MAX lines. After 6 newer lines push it out, a
            // re-pushed key is added again. A key-less line compares text with the last line
            // whatever that line's key.
            if (if (key != null) c.any { it.key == key } else c.lastOrNull()?.text == text) c
            else (c + Line(text, at, key, from, fromId, mine)).takeLast(MAX)
        }!!

    /**
     * An unknown or cleared session gives an empty list, never null.
     */
    fun lines(sessionId: String): List<Line> = threads[sessionId].orEmpty()

    /** How many times the chat has been read — the receiver's trigger to tidy up. */
    fun readCount(sessionId: String): Long = reads[sessionId] ?: 0

    /** The user read the chat: its card is seen, and so is every message in it; bumps
     *  [readCount] so the receiver can sweep cards that have emptied themselves. */
    fun clear(sessionId: String) {
        // Lines go before the count bumps, so a receiver reacting to the new count already sees an
        // empty card.
        threads.remove(sessionId)
        // The first read sets 1; later reads add 1.
        reads.merge(sessionId, 1L) { a, b -> a + b }
    }

    /** Drop the messages matching [keys] (same [Line.key] identity); the session is removed when
     *  nothing is left. null when none of them was remembered (nothing to push). */
    fun drop(sessionId: String, keys: Set<String>): List<Line>? {
        var changed = false
        threads.computeIfPresent(sessionId) { _, cur ->
            val kept = cur.filter { it.key == null || it.key !in keys }
            changed = kept.size != cur.size
            // Returning null from computeIfPresent removes the session entry.
            kept.ifEmpty { null }
        }
        // A drop that empties the session returns an empty list rather than null; null means
        // nothing matched.
        return lines(sessionId).takeIf { changed }
    }

    /** An already-remembered line's text CHANGED — replace the wording under the SAME key, so the
     *  message's own entry swaps in place. null when nothing remembered changed. */
    fun retell(sessionId: String, key: String, text: String): List<Line>? {
        var changed = false
        threads.computeIfPresent(sessionId) { _, cur ->
            cur.map { if (it.key == key && it.text != text) { changed = true; it.copy(text = text) } else it }
        }
        return lines(sessionId).takeIf { changed }
    }
}
