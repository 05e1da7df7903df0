package com.zenmerex.app.ui.shell

/**
 * One tab: a full pane layout. Single-pane chat tabs are just a layout with
 * one leaf.
 */
data class ChatTab(
    val id: Int,
    val panes: ChatPanes,
) {
    /** True when no pane in this tab holds a page. */
    val chatsOnly: Boolean get() = panes.leaves.none { TabPages.isPage(it.chat) }
}
