package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.crypto.hJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * A set of [ChatTab]s.
 *
 * Tab ids are stable since tabs reorder freely; [nextId] only allocates new
 * ones.
 */
data class ChatTabs(val tabs: List<ChatTab>, val active: Int, val nextId: Int) {

    /**
     * Falls back to the first tab when the active id is not found. It throws on an empty list, so
     * a bar must always hold at least one tab.
     */
    val activeTab: ChatTab get() = tabs.firstOrNull { it.id == active } ?: tabs.first()

    /** Rewrites the active tab's layout. */
    fun update(change: (ChatPanes) -> ChatPanes): ChatTabs = updateTab(activeTab.id, change)

    /** Rewrites one tab's layout, whether or not it is the active tab. */
    fun updateTab(id: Int, change: (ChatPanes) -> ChatPanes): ChatTabs =
        copy(
            tabs = tabs.map { tab ->
                if (tab.id == id) tab.copy(panes = change(tab.panes)) else tab
            },
        )

    /**
     * Closes one pane without touching the rest of the layout. Closing the
     * last pane of a tab closes the whole tab instead (null when it was the
     * only tab); a stale [paneId] (already closed) is a no-op.
     */
    fun withoutPane(tabId: Int, paneId: Int): ChatTabs? {
        val tab = tabs.firstOrNull { it.id == tabId } ?: return this
        if (tab.panes.leaf(paneId) == null) return this
        if (tab.panes.leaves.size > 1) return updateTab(tabId) { it.close(paneId) }
        return close(tabId)
    }

    /**
     * Splices [dragged] — [own] when it belongs to this card bar, otherwise a
     * tab borrowed from elsewhere — into the active tab at [to]'s [side].
     * Null refuses the drop without mutating anything: dropping the active tab
     * onto itself, or a graft the layout rejects.
     */
    fun takeTab(dragged: ChatTab, own: Boolean, to: Int, side: DropSide): ChatTabs? {
        if (own && dragged.id == activeTab.id) return null
        // The graft is built from the active tab before anything else changes, so a rejected drop
        // leaves the bar untouched.
        val spliced = activeTab.panes.graft(to, side, dragged.panes) ?: return null
        // An own dragged tab is never the active one here, so closing it keeps the active id and
        // the update below lands on the same tab.
        val removed = if (own) close(dragged.id) ?: return null else this
        return removed.update { spliced }
    }

    /**
     * Shows [place]: focuses its pane inside the active tab if it is shown
     * there already, or retargets the focused pane.
     */
    fun navigate(place: String): ChatTabs {
        val panes = activeTab.panes
        if (panes.focusedLeaf.chat == place) return this
        val shown = panes.leaves.firstOrNull { it.chat == place }
        return update {
            if (shown != null) it.focus(shown.id) else it.withChat(it.focused, place)
        }
    }

    /**
     * [navigate] in reverse: the target moves to the focused pane. When
     * [place] is visible in another pane of the active tab, that pane takes
     * the focused pane's chat in exchange; otherwise the focused pane simply
     * switches to [place].
     */
    fun navigateHere(place: String): ChatTabs {
        val panes = activeTab.panes
        val focused = panes.focusedLeaf
        if (focused.chat == place) return this
        val visible = panes.leaves.firstOrNull { it.chat == place }
        return update {
            if (visible != null) {
                // Swap the two panes' chats.
                it.withChat(visible.id, focused.chat).withChat(it.focused, place)
            } else {
                it.withChat(it.focused, place)
            }
        }
    }

    fun select(id: Int): ChatTabs =
        if (tabs.any { it.id == id }) copy(active = id) else this

    /** Inserts [panes] at [index], then focuses it. */
    fun add(panes: ChatPanes, index: Int = tabs.size): ChatTabs {
        val tab = ChatTab(nextId, panes)
        val at = index.coerceIn(0, tabs.size)
        return ChatTabs(
            tabs = tabs.toMutableList().apply { add(at, tab) },
            active = tab.id,
            nextId = nextId + 1,
        )
    }

    /**
     * Closes a tab, keeping focus on a sensible neighbor. Returns null when
     * the last tab is closed.
     */
    fun close(id: Int): ChatTabs? {
        val index = tabs.indexOfFirst { it.id == id }
        // An unknown id leaves the bar unchanged.
        if (index < 0) return this
        if (tabs.size == 1) return null
        val remaining = tabs.filter { it.id != id }
        // If the active tab closes, the tab that slides into its slot takes focus, or the new last
        // tab when it was rightmost. Example: closing index 2 of 3 leaves 2 tabs, and the index
        // coerces to 1.
        val nextActive = if (active == id) remaining[index.coerceAtMost(remaining.lastIndex)].id
        else active
        return copy(tabs = remaining, active = nextActive)
    }

    /** Drag-to-reorder. */
    fun move(id: Int, index: Int): ChatTabs {
        val tab = tabs.firstOrNull { it.id == id } ?: return this
        val remaining = tabs.filter { it.id != id }
        // Clamped against the list after removal, so an index past the end appends.
        return copy(tabs = remaining.toMutableList().apply { add(index.coerceIn(0, size), tab) })
    }

    /** Wraparound focus stepping. */
    fun step(step: Int): ChatTabs {
        val current = tabs.indexOfFirst { it.id == activeTab.id }
        // mod is never negative, so stepping wraps both ways. Example: index 0, step -1, 3 tabs
        // gives 2.
        val index = (current + step).mod(tabs.size)
        return copy(active = tabs[index].id)
    }

    fun encode(): String =
        JsonObject(
            mapOf(
                "tabs" to JsonArray(
                    tabs.map {
                        JsonObject(
                            mapOf(
                                "id" to JsonPrimitive(it.id),
                                "panes" to JsonPrimitive(it.panes.encode()),
                            ),
                        )
                    },
                ),
                "active" to JsonPrimitive(active),
                "next" to JsonPrimitive(nextId),
            ),
        ).toString()

    companion object {
        fun single(chat: String): ChatTabs = of(ChatPanes.single(chat))

        /** One-tab bar around [panes]. */
        fun of(panes: ChatPanes): ChatTabs = ChatTabs(listOf(ChatTab(0, panes)), 0, 1)

        fun decode(text: String?): ChatTabs? = runCatching {
            // A missing or malformed top level or "tabs" array throws, and runCatching turns that
            // into null. A single bad tab entry is only skipped.
            val map = hJson.parseToJsonElement(text ?: return null) as JsonObject
            val tabs = (map["tabs"] as JsonArray).mapNotNull { element ->
                val obj = element as? JsonObject ?: return@mapNotNull null
                ChatTab(
                    id = (obj["id"] as? JsonPrimitive)?.intOrNull ?: return@mapNotNull null,
                    panes = ChatPanes.decode((obj["panes"] as? JsonPrimitive)?.content)
                        ?: return@mapNotNull null,
                )
            }
            if (tabs.isEmpty()) return null
            val wanted = (map["active"] as? JsonPrimitive)?.intOrNull
            ChatTabs(
                tabs = tabs,
                active = if (wanted != null && tabs.any { it.id == wanted }) wanted
                else tabs.first().id,
                nextId = maxOf((map["next"] as? JsonPrimitive)?.intOrNull ?: 0, tabs.maxOf { it.id } + 1),
            )
        }.getOrNull()
    }
}
