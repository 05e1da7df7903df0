package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.TimelineGrouping
import java.time.ZoneId

/**
 * Bubble grouping and day markers for chat items, looked up by item key as a [Look].
 */
object BubbleRuns {

    /**
     * 5 × 60 × 1000 = 300,000 ms, which is five minutes.
     */
    const val GROUP_MS = 5 * 60 * 1000L

    /**
     * Author key of a same-author run. Notes, memory traces, receipts, empty user items and
     * rejected or unbubbled agent replies have none and so join no run.
     */
    private fun author(i: ChatItem, answersInBubbles: Boolean): String? = when (i) {
        is ChatItem.User -> i.from?.let { "chat:${it.sessionId}" }
            ?: if (i.text.isNotBlank() || i.forward != null) "me" else null
        is ChatItem.AgentText -> i.takeIf { answersInBubbles && it.rejection == null }
            ?.let { "agent${it.to?.let { t -> ">${t.sessionId}" }.orEmpty()}" }
        else -> null
    }

    /**
     * Items with no known time give 0, which becomes a null time below. A NoteGroup takes its
     * first note's time, so an empty group throws.
     */
    private fun at(i: ChatItem): Long = when (i) {
        is ChatItem.User -> i.createdAt
        is ChatItem.AgentText -> i.createdAt
        is ChatItem.Note -> i.at
        is ChatItem.NoteGroup -> i.notes.first().at
        is ChatItem.MemoryTrace -> i.at
        is ChatItem.Receipt -> i.at
        else -> 0L
    }

    /** An item's place in its bubble run and, if it starts a day, that day. */
    class Look(
        val group: BubbleGroup,
        val day: Long?,
    )

    /** Items that are neither grouped nor start a day get no entry. */
    fun of(
        items: List<ChatItem>,
        answersInBubbles: Boolean,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Map<String, Look> {
        /**
         * Entries go in item order, and the result is read back by the same index, so the two
         * lists must stay aligned.
         */
        val looks = TimelineGrouping.of(
            items.map { TimelineGrouping.Entry(at(it).takeIf { t -> t > 0 }, author(it, answersInBubbles)) },
            zone,
        )
        return buildMap {
            items.forEachIndexed { index, it ->
                val l = looks[index]
                val g = BubbleGroup(l.top, l.bottom)
                // An item whose group equals the no-argument BubbleGroup and that starts no day is
                // left out.
                if (l.day != null || g != BubbleGroup())
                    // If two items share a key, the later one replaces the earlier entry.
                    put(it.key, Look(group = g, day = l.day))
            }
        }
    }
}
