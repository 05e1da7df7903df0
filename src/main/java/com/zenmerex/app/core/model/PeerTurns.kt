package com.zenmerex.app.core.model

import com.zenmerex.app.core.assistants.Assistants
import kotlinx.serialization.json.JsonPrimitive

/**
 * Attributes agent text to peer conversations: replies owed to a peer whose message opened a turn,
 * and messages the agent sent to other assistant chats through delegation tools. [Lead] keeps the
 * turn boundaries that frame the rows of a window.
 */
object PeerTurns {

    /** At most this many pages of older rows are fetched by [Lead.reach], each of [OPENING_ROWS] rows. */
    const val OPENING_PAGES = 5
    const val OPENING_ROWS = 150

    /**
     * Whether the latest turn is being answered to a peer: its last opening or agent text is agent
     * text addressed to someone, or a user message from a sender that expects a reply.
     */
    fun answering(items: List<ChatItem>): Boolean {
        val open = items.lastOrNull {
            it is ChatItem.User || it is ChatItem.AgentText || (it is ChatItem.Note && it.opensTurn)
        }
        // `&&` binds tighter than `||`, so agent text counts only when it is addressed to someone.
        return open is ChatItem.AgentText && open.to != null ||
            (open as? ChatItem.User)?.from?.goesBack == true
    }

    private fun opens(i: ChatItem) = i is ChatItem.User || (i is ChatItem.Note && i.opensTurn)

    /**
     * Addresses agent text that answers a peer's message to that peer, until the next turn opens or
     * a turn mark ends it. A peer message only claims the replies when no turn is already under way.
     */
    fun fold(items: List<ChatItem>): List<ChatItem> {
        // With no sender expecting a reply, the same list is returned unchanged.
        if (items.none { it is ChatItem.User && it.from?.goesBack == true }) return items
        val out = ArrayList<ChatItem>(items.size)
        var owed: SenderRef? = null
        var lived = false
        for (i in items) {
            when {
                // A peer message claims the replies only while no turn is live. Here a turn stays
                // live from its first opening, agent text, tool or receipt until a turn mark, so a
                // peer message arriving mid-turn does not take over replies meant for someone
                // else.
                i is ChatItem.User && i.from?.goesBack == true && !lived -> {
                    owed = i.from
                    out += i
                }
                owed == null -> {
                    if (i is ChatItem.TurnMark) lived = false
                    else if (opens(i) || i is ChatItem.AgentText || i is ChatItem.Tool || i is ChatItem.Receipt) lived = true
                    out += i
                }
                // A new opening ends what is owed and marks the turn live, so a peer message
                // arriving next does not claim the replies.
                opens(i) -> {
                    out += i; owed = null; lived = true
                }
                i is ChatItem.TurnMark -> {
                    out += i; owed = null
                }
                i is ChatItem.AgentText -> {
                    // Agent text owed to a peer is addressed to that peer, and its attachments are
                    // dropped.
                    out += i.copy(to = owed, media = emptyList())
                }
                else -> out += i
            }
        }
        return out
    }

    /** Ids of the sessions that belong to assistants. */
    fun assistantChats(sessions: Collection<SessionInfo>): Set<String> =
        sessions.filter(Assistants::isAssistant).mapTo(HashSet()) { it.id }

    fun chatIn(chats: Set<String>, self: String?): (String) -> String? = { target ->
        // An exact id wins; otherwise a prefix names a chat only when exactly one id starts with it.
        // The session itself is never the chat reached.
        val chat = target.takeIf { it in chats } ?: chats.singleOrNull { it.startsWith(target) }
        chat?.takeIf { it != self }
    }

    fun sends(items: List<ChatItem>, sessions: Map<String, SessionInfo>, self: String?): List<ChatItem> =
        sends(items, chatIn(assistantChats(sessions.values), self))

    /**
     * Turns each delegation tool call that sent a message to a chat [assistantChat] resolves into
     * agent text addressed to that chat.
     */
    fun sends(items: List<ChatItem>, assistantChat: (String) -> String?): List<ChatItem> {
        if (items.none { it is ChatItem.Tool }) return items
        return items.map { i ->
            if (i !is ChatItem.Tool) return@map i
            val (key, msg) = sent(i) ?: return@map i
            val chat = assistantChat(key) ?: return@map i
            // The text reuses the tool's key, time and seq, so it takes the call's place in the
            // order.
            ChatItem.AgentText(key = i.key, text = msg, streaming = false, createdAt = i.at, seq = i.seq, to = SenderRef(chat, null, true, null))
        }
    }

    /** What a completed send call delivered: the session reached and the message itself. */
    private fun sent(t: ChatItem.Tool): Pair<String, String>? {
        val (action, input) = Delegations.actionOf(t.name, t.input) ?: return null
        if (action !in Delegations.MESSAGE_ACTIONS) return null
        // The message is passed inline, or named by the file it was read from.
        val msg = (input["message"].str ?: input["text"].str)?.trim()?.takeIf { it.isNotEmpty() }
            ?: (input["messageFile"].str)?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { "Сообщение из файла «${it.substringAfterLast('/').substringAfterLast('\\')}»" }
                ?: return null
        // A call that errored, or was interrupted before any output, sent nothing.
        if (t.isError || (t.interrupted && t.output == null)) return null
        val result = t.output?.let { Delegations.resultObject(JsonPrimitive(it)) }
        // A result reporting failure yields no reply.
        if (result != null && (result["ok"].bool == false || result["type"].str == "error" || result["errorCode"].str != null)) return null
        // The session reached: as the result names it, else as the input did.
        val reached = result?.get("sessionId").str?.takeIf { it.isNotBlank() } ?: input["sessionId"].str?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return reached to msg
    }

    /** Whether a row opens a turn (a user text) or ends one (a ready event). */
    private fun boundary(r: RawMessage): Boundary? {
        val body = r.body ?: return null
        val c = body["content"]
        return when {
            body["role"].str == "user" && c["type"].str == "text" -> Boundary.Start
            c["type"].str == "event" && c["data"]["type"].str == "ready" -> Boundary.End
            else -> null
        }
    }

    private enum class Boundary { Start, End }

    /**
     * The latest turn boundaries seen: the row that opened the turn and, once it ended, the row
     * that closed it.
     */
    class Lead {
        private var start: RawMessage? = null
        private var end: RawMessage? = null
        private var looked = false

        /** Records the boundaries among [rows] in seq order; a new start clears the end. */
        fun advance(rows: List<RawMessage>) {
            // Sorting by seq lets the latest boundary win whatever order the rows arrive in.
            rows.sortedBy { it.seq }.forEach { r ->
                when (boundary(r)) {
                    Boundary.Start -> {
                        start = r
                        // Clearing the end means `rows()` yields an end only once the current turn
                        // has closed.
                        end = null
                    }
                    Boundary.End -> end = r
                    null -> {}
                }
            }
        }

        /**
         * When nothing is known yet and the rows ahead of the window's first boundary hold agent
         * text, pages back through older rows until one holds a boundary, the pages run out or
         * [OPENING_PAGES] pages are spent. The search runs only once.
         */
        suspend fun reach(
            window: List<RawMessage>,
            older: suspend (before: Long, limit: Int) -> Pair<List<RawMessage>, Boolean>,
        ) {
            if (start != null || end != null || looked) return
            // Only the rows ahead of the window's first boundary need one from further back.
            val sorted = window.sortedBy { it.seq }
            val head = sorted.indexOfFirst { boundary(it) != null }.let { if (it < 0) sorted else sorted.subList(0, it) }
            if (ChatNormalizer.normalize(head).none { it is ChatItem.AgentText }) return
            var before = sorted.first().seq
            repeat(OPENING_PAGES) {
                val (page, more) = older(before, OPENING_ROWS)
                // Rows at or after `before` are dropped in case the page overlaps rows already
                // seen. Sorting newest first means the boundary nearest the window is the one
                // found.
                val turn = page.filter { it.seq < before }.sortedByDescending { it.seq }
                // Only the nearest boundary is recorded. Because a single row is passed, it sets
                // either the start or the end, never both.
                turn.firstOrNull { boundary(it) != null }?.let { looked = true; advance(listOf(it)); return }
                // The history is exhausted, and a later call will not search again.
                if (!more || turn.isEmpty()) {
                    looked = true
                    return
                }
                // The next page ends below the oldest row seen. For example, with `before` at 1000
                // and a page holding seqs 850 to 999, `before` becomes 850.
                before = turn.last().seq
            }
            // All pages are spent, at most 5 × 150 = 750 rows, so the search is not tried again.
            looked = true
        }

        /** The remembered boundary rows. */
        fun rows(): List<RawMessage> = listOfNotNull(start, end)
    }
}
