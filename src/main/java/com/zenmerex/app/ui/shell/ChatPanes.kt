package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.crypto.HJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The shell's pane layout: a tree of chat viewports, which chat fills which viewport, how the
 * space is divided and which viewport is focused.
 *
 * Immutable: every edit returns a new value.
 */
data class ChatPanes(
    val root: PaneNode,
    /** The focused viewport's node id. */
    val focused: Int,
    /** The next node id to hand out. */
    val nextId: Int,
) {
    /** Every leaf, in document order. */
    val leaves: List<PaneLeaf>
        get() = buildList {
            fun walk(node: PaneNode) {
                if (node is PaneLeaf) add(node) else (node as PaneSplit).children.forEach { walk(it) }
            }
            walk(root)
        }

    /**
     * Falls back to the first leaf when focused names no leaf.
     */
    val focusedLeaf: PaneLeaf get() = leaf(focused) ?: leaves.first()
    val canSplit: Boolean get() = leaves.size < MAX

    fun leaf(id: Int): PaneLeaf? = leaves.find { it.id == id }

    fun focus(id: Int): ChatPanes = if (leaf(id) != null) copy(focused = id) else this

    /** Point one viewport at a different chat. */
    fun withChat(id: Int, chat: String): ChatPanes =
        copy(root = map(root) { (it as? PaneLeaf)?.takeIf { l -> l.id == id }?.copy(chat = chat) ?: it })

    /**
     * Open [chat] in a new viewport carved out of [id] on [side]. At the [MAX] cap, or on
     * [DropSide.Center], the chat replaces the one in [id] instead of splitting.
     */
    fun split(id: Int, side: DropSide, chat: String): ChatPanes {
        // Center, the cap and an unknown id all fall back to replacing the chat. withChat and
        // focus both ignore an id that matches no leaf.
        if (side == DropSide.Center || !canSplit || leaf(id) == null) return withChat(id, chat).focus(id)
        val fresh = PaneLeaf(id = nextId, chat = chat)
        val vertical = side == DropSide.Top || side == DropSide.Bottom
        val before = side == DropSide.Left || side == DropSide.Top
        // Two ids are always reserved: nextId for the new leaf and nextId + 1 for a wrapping
        // split, even when the same-axis branch adds no split.
        val next = copy(root = splitInsert(id, vertical, before, fresh, root), nextId = nextId + 2)
        return next.copy(focused = fresh.id)
    }

    private fun splitInsert(id: Int, vertical: Boolean, before: Boolean, fresh: PaneLeaf, node: PaneNode): PaneNode =
        when (node) {
            is PaneLeaf -> if (node.id != id) node else
                PaneSplit(id = nextId + 1, vertical = vertical,
                    children = if (before) listOf(fresh, node) else listOf(node, fresh),
                    weights = listOf(0.5f, 0.5f))
            is PaneSplit -> {
                val at = node.children.indexOfFirst { it is PaneLeaf && it.id == id }
                // Only a direct leaf child on the same axis is slotted in place. Otherwise
                // recursion reaches the leaf, which gets wrapped in a new split.
                if (at >= 0 && node.vertical == vertical) {
                    // Same axis: slot next to the target instead of nesting - keeps the tree flat.
                    val kids = node.children.toMutableList()
                    val weights = node.weights.toMutableList()
                    // The target gives up half its share, so the weights keep their sum: [0.5,
                    // 0.5] split at index 0 becomes [0.25, 0.25, 0.5].
                    val half = weights[at] / 2f
                    weights[at] = half
                    kids.add(if (before) at else at + 1, fresh)
                    weights.add(if (before) at else at + 1, half)
                    node.copy(children = kids, weights = weights)
                } else {
                    node.copy(children = node.children.map { splitInsert(id, vertical, before, fresh, it) })
                }
            }
        }

    /**
     * Move the chat at [from] onto [to]'s region. [DropSide.Center] exchanges the two chats
     * between their viewports; an edge closes [from] and splits its chat in beside [to].
     */
    fun move(from: Int, to: Int, side: DropSide): ChatPanes {
        val a = leaf(from) ?: return this
        val b = leaf(to) ?: return this
        if (from == to) return this
        if (side == DropSide.Center) {
            // Both viewports keep their ids and weights; only the chats trade places.
            return withChat(from, b.chat).withChat(to, a.chat).focus(to)
        }
        // Closing first frees a slot, so a move at the MAX cap still splits instead of replacing.
        // The to leaf survives because from != to.
        return close(from).split(to, side, a.chat)
    }

    /**
     * Splice [other]'s whole tree onto [to]'s region, renumbering its nodes. [DropSide.Center]
     * replaces [to]; an edge splits it. Returns null when [to] is missing or the result would
     * exceed [MAX] viewports.
     */
    fun graft(to: Int, side: DropSide, other: ChatPanes): ChatPanes? {
        leaf(to) ?: return null
        // Center drops to's leaf, so 5 + 4 - 1 = 8 is still allowed.
        if (leaves.size + other.leaves.size - (if (side == DropSide.Center) 1 else 0) > MAX) return null
        var next = nextId
        val map = LinkedHashMap<Int, Int>()
        // Every node needs a new id - the two layouts' id spaces overlap.
        fun renumber(node: PaneNode): PaneNode = when (node) {
            is PaneLeaf -> PaneLeaf(id = next++, chat = node.chat).also { map[node.id] = it.id }
            is PaneSplit -> node.copy(id = next++, children = node.children.map(::renumber))
        }
        val incoming = renumber(other.root)
        // This id is taken even on Center, where it goes unused.
        val joint = next++
        val vertical = side == DropSide.Top || side == DropSide.Bottom
        val before = side == DropSide.Left || side == DropSide.Top
        val joined = map(root) { n ->
            if (n !is PaneLeaf || n.id != to) n
            else if (side == DropSide.Center) incoming
            else PaneSplit(joint, vertical,
                children = if (before) listOf(incoming, n) else listOf(n, incoming),
                weights = listOf(0.5f, 0.5f))
        }
        // Focus follows other's focus. The map holds leaves in document order, so the fallback is
        // the first incoming leaf.
        return ChatPanes(joined, map[other.focused] ?: map.values.first(), next)
    }

    /** Remove a viewport; its space goes to its siblings. The last viewport never closes. */
    fun close(id: Int): ChatPanes {
        if (leaves.size <= 1 || leaf(id) == null) return this
        fun rm(node: PaneNode): PaneNode? = when (node) {
            is PaneLeaf -> node.takeIf { it.id != id }
            is PaneSplit -> {
                val kept = node.children.mapIndexedNotNull { i, c -> rm(c)?.let { it to node.weights[i] } }
                when (kept.size) {
                    0 -> null
                    // A split left with one child is replaced by that child.
                    1 -> kept.first().first
                    else -> {
                        // Sibling weights redistribute over whatever survived.
                        val total = kept.sumOf { it.second.toDouble() }.toFloat()
                        // Weights are renormalised to sum to 1: removing the first of [0.25, 0.25,
                        // 0.5] leaves [0.25, 0.5] / 0.75, about [0.33, 0.67].
                        node.copy(children = kept.map { it.first }, weights = kept.map { it.second / total })
                    }
                }
            }
        }
        val next = copy(root = rm(root) ?: root)
        // If the focused viewport was closed, focus moves to the first remaining leaf.
        return if (next.leaf(focused) != null) next else next.copy(focused = next.leaves.first().id)
    }

    /** Drag a divider: push the boundary between child [index] and [index]+1 by [delta] of the axis. */
    fun resize(splitId: Int, index: Int, delta: Float): ChatPanes = copy(root = map(root) { n ->
        if (n !is PaneSplit || n.id != splitId || index + 1 >= n.weights.size) return@map n
        // The pair's combined share stays fixed; only the boundary between them moves.
        val span = n.weights[index] + n.weights[index + 1]
        // With [0.5, 0.5] and delta 0.45 the result is [0.9, 0.1]. Neither child drops below
        // MIN_SHARE, or below half the span when the pair holds less than twice that.
        val min = minOf(MIN_SHARE, span / 2f)
        val a = (n.weights[index] + delta).coerceIn(min, span - min)
        val w = n.weights.toMutableList().also { it[index] = a; it[index + 1] = span - a }
        n.copy(weights = w)
    })

    /**
     * These keys must match the ones decode reads.
     */
    fun encode(): String = JsonObject(
        mapOf("root" to encode(root), "focused" to JsonPrimitive(focused), "next" to JsonPrimitive(nextId)),
    ).toString()

    companion object {
        fun single(chat: String): ChatPanes = ChatPanes(PaneLeaf(0, chat), focused = 0, nextId = 1)

        /** Hard ceiling on open viewports. */
        const val MAX = 8

        /** Smallest share a divider can squeeze one child down to. */
        private const val MIN_SHARE = 0.1f

        /** Recursive structural map: [f] runs bottom-up, so it sees already-mapped children. */
        private fun map(node: PaneNode, f: (PaneNode) -> PaneNode): PaneNode =
            when (node) {
                is PaneLeaf -> f(node)
                is PaneSplit -> f(node.copy(children = node.children.map { map(it, f) }))
            }

        private fun encode(node: PaneNode): JsonElement = when (node) {
            is PaneLeaf -> JsonObject(mapOf("id" to JsonPrimitive(node.id), "chat" to JsonPrimitive(node.chat)))
            is PaneSplit -> JsonObject(mapOf(
                "id" to JsonPrimitive(node.id),
                "vertical" to JsonPrimitive(node.vertical),
                "children" to JsonArray(node.children.map { encode(it) }),
                "weights" to JsonArray(node.weights.map { JsonPrimitive(it) }),
            ))
        }

        /** Restore a layout written by [encode]; null when [text] is null or cannot be restored. */
        fun decode(text: String?): ChatPanes? {
            if (text == null) return null
            // Any cast or !! failure on malformed input becomes null through getOrNull.
            return runCatching {
                val o = HJson.parseToJsonElement(text) as kotlinx.serialization.json.JsonObject
                val root = decodeNode(o["root"]!!) ?: return null
                // A missing focused or next key throws, so decode returns null. A non-integer
                // value falls back to the default.
                val focused = (o["focused"] as JsonPrimitive).intOrNull ?: 0
                val next = (o["next"] as JsonPrimitive).intOrNull ?: 1
                val panes = ChatPanes(root, focused, next)
                // A stored focus that names no leaf is repaired rather than rejected.
                if (panes.leaf(focused) != null) panes else panes.copy(focused = panes.leaves.first().id)
            }.getOrNull()
        }

        private fun decodeNode(e: JsonElement): PaneNode? {
            val o = e as? kotlinx.serialization.json.JsonObject ?: return null
            val id = (o["id"] as? JsonPrimitive)?.intOrNull ?: return null
            val chat = (o["chat"] as? JsonPrimitive)?.content
            // A "chat" field makes the node a leaf whatever else it holds.
            if (chat != null) return PaneLeaf(id, chat)
            val kids = (o["children"] as? JsonArray)?.mapNotNull(::decodeNode) ?: return null
            val weights = (o["weights"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.floatOrNull } ?: return null
            // Undecodable children are dropped. A split left with fewer than two children, or with
            // a weight count that no longer matches, collapses to its one child or to null.
            // Weights are kept as read, not renormalised.
            if (kids.size < 2 || kids.size != weights.size) return kids.singleOrNull()
            // A missing or non-boolean vertical flag reads as false, the Left/Right axis.
            return PaneSplit(id, (o["vertical"] as? JsonPrimitive)?.booleanOrNull ?: false, kids, weights)
        }
    }
}
