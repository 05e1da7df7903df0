package com.zenmerex.app.ui.shell

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The split panes of the wide layout: splitting, closing, moving, grafting a tab, resizing, saving. */
class ChatPanesTest {
    private fun chats(p: ChatPanes) = p.leaves.map { it.chat }

    @Test
    fun splitOnOneAxisStaysFlatAndClosingGivesTheShareBack() {
        val two = ChatPanes.single("a").split(0, DropSide.Right, "b")
        assertEquals(listOf("a", "b"), chats(two))
        assertEquals("b", two.focusedLeaf.chat)
        val three = two.split(0, DropSide.Right, "c")
        assertEquals(listOf("a", "c", "b"), chats(three))
        assertEquals(listOf(0.25f, 0.25f, 0.5f), (three.root as PaneSplit).weights)
        val closed = three.close(three.focused)
        assertEquals(listOf("a", "b"), chats(closed))
        assertEquals(1f, (closed.root as PaneSplit).weights.sum(), 1e-6f)
        assertEquals("a", closed.focusedLeaf.chat)
        // The last pane never closes; a divider never squeezes a pane below a tenth.
        assertEquals(ChatPanes.single("a"), ChatPanes.single("a").close(0))
        assertEquals(0.1f, (two.resize(two.root.id, 0, 0.8f).root as PaneSplit).weights[1], 1e-6f)
    }

    @Test
    fun theDividerBetweenTwoThinPanesStillDrags() {
        var p = ChatPanes.single("a")
        repeat(4) { p = p.split(p.focused, DropSide.Right, "$it") }
        // The last two panes hold an eighth together, under two tenths: each keeps half of it.
        val w = (p.resize(p.root.id, 3, 0.05f).root as PaneSplit).weights
        assertEquals(listOf(0.0625f, 0.0625f), w.takeLast(2))
    }

    @Test
    fun theCapReplacesInsteadOfSplittingAndGraftsPastItAreRefused() {
        var p = ChatPanes.single("0")
        for (i in 1 until ChatPanes.MAX) p = p.split(p.focused, DropSide.Bottom, "$i")
        assertEquals(ChatPanes.MAX, p.leaves.size)
        val full = p.split(p.focused, DropSide.Left, "x")
        assertEquals(ChatPanes.MAX, full.leaves.size)
        assertEquals("x", full.focusedLeaf.chat)
        assertNull(p.graft(p.focused, DropSide.Left, ChatPanes.single("y")))
        // Center swaps the two chats; a grafted tab gets fresh ids and keeps its focus.
        val two = ChatPanes.single("a").split(0, DropSide.Right, "b")
        assertEquals(listOf("b", "a"), chats(two.move(0, two.focused, DropSide.Center)))
        val other = ChatPanes.single("c").split(0, DropSide.Top, "d")
        val grafted = two.graft(0, DropSide.Center, other)!!
        assertEquals(listOf("d", "c", "b"), chats(grafted))
        assertEquals("d", grafted.focusedLeaf.chat)
        assertEquals(grafted.leaves.size, grafted.leaves.map { it.id }.toSet().size)
    }

    @Test
    fun aSavedLayoutComesBackAndBrokenTextGivesNothing() {
        val p = ChatPanes.single("a").split(0, DropSide.Bottom, "b").split(0, DropSide.Right, "c")
        assertEquals(p, ChatPanes.decode(p.encode()))
        val lostFocus = p.copy(focused = 99).encode()
        assertEquals(p.leaves.first().id, ChatPanes.decode(lostFocus)!!.focused)
        assertNull(ChatPanes.decode("{\"root\":1}"))
        assertNull(ChatPanes.decode(null))
    }
}
