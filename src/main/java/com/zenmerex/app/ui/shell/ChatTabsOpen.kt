package com.zenmerex.app.ui.shell

/**
 * Opening [chat] into a pane: switch to another tab where it lives already,
 * or put it into [tabId]'s [paneId].
 *
 * When switching to another tab, the [tabId] tab closes if it has only one
 * pane.
 */
object ChatTabsOpen {

    fun open(tabs: ChatTabs, tabId: Int, paneId: Int, chat: String): ChatTabs {
        // Only other tabs count, and the first match wins.
        val elsewhere = tabs.tabs.firstOrNull { tab ->
            tab.id != tabId && tab.panes.leaves.any { it.chat == chat }
        }
        if (elsewhere == null) {
            return tabs
                .updateTab(tabId) { it.withChat(paneId, chat) }
                .select(tabId)
        }
        // close is only null for the last tab, but a matching other tab exists. The select below
        // overrides any neighbor focus.
        val emptied = tabs.tabs.firstOrNull { it.id == tabId }
            ?.takeIf { it.panes.leaves.size == 1 }
            ?.let { tabs.close(tabId) ?: return tabs }
            ?: tabs
        return emptied.select(elsewhere.id)
    }
}
