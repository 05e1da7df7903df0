package com.zenmerex.app.ui.shell

/** A tab in flight between windows, held in an in-process slot. */
internal object TabDrag {
    class Dragged(
        val token: String,
        val window: Any,
        val tab: ChatTab,
        private val release: () -> Unit,
    ) {
        @Volatile
        var taken = false
            private set

        /** Marks the tab taken and releases it from its source window when another window takes it. */
        fun take(by: Any): ChatTab {
            taken = true
            // A drop back on its own window keeps the tab there. Only another window releases it.
            if (by !== window) release()
            return tab
        }
    }

    @Volatile
    var current: Dragged? = null

    private var counter = 0

    /**
     * A new drag replaces any earlier one in the single slot.
     */
    fun start(window: Any, tab: ChatTab, release: () -> Unit): Dragged =
        Dragged("t${++counter}-${System.nanoTime()}", window, tab, release).also { current = it }

    /**
     * A token from a replaced drag finds null.
     */
    fun find(token: String): Dragged? = current?.takeIf { it.token == token }
}
