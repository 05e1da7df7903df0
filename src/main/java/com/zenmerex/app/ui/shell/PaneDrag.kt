package com.zenmerex.app.ui.shell

/**
 * Cross-tree drag token: the dragged pane leaf is published here so that any
 * grid can look it up by token. The global counter makes the token unique
 * in this process.
 */
object PaneDrag {
    @Volatile var current: Dragged? = null
    private var counter = 0

    class Dragged(
        val token: String,
        val grid: Any,
        val leaf: PaneLeaf,
        private val release: () -> Unit,
    ) {
        @Volatile var taken = false
            private set
        /**
         * release runs only on the first take; later calls hand back the same leaf without
         * releasing again.
         */
        fun take(): PaneLeaf = if (!taken) {
            taken = true
            release()
            leaf
        } else {
            leaf
        }
        /**
         * Marks the drag as taken without calling release, so a later take never releases.
         */
        fun keep() { taken = true }
    }

    fun start(grid: Any, leaf: PaneLeaf, release: () -> Unit): Dragged {
        // Token is the counter plus the current time, e.g. "p3-" followed by the nanoTime value.
        val t = Dragged("p${++counter}-${System.nanoTime()}", grid, leaf, release)
        return t.also { current = it }
    }

    /**
     * Only the most recent drag is found; starting another drag replaces current.
     */
    fun find(token: String): Dragged? = current?.takeIf { it.token == token }
}
